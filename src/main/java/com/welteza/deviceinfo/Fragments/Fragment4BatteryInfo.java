/*
 * Shows live battery details on a screen. onViewCreated looks up the views and, while the fragment
 * is added, registers an inner receiver for battery-changed broadcasts on the host activity;
 * onDestroyView unregisters it. Each broadcast's extras are read in onReceive, turned into display
 * strings by the mapping helpers, and written to whichever views were found. When no battery is
 * present, every text field shows a dash instead. setBatteryImage picks a drawable by percentage
 * band and charging state.
 */
package com.welteza.deviceinfo.Fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import com.welteza.deviceinfo.R;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;

@Keep
public final class Fragment4BatteryInfo extends Fragment {
    /**
     * Target for setBatteryImage; until onViewCreated sets it, that method returns early.
     */
    private ImageView batteryImage;

    private TextView batteryHealth;
    private TextView batteryLevel;
    private TextView batterySource;
    private TextView batteryStatus;
    private TextView batteryTemp;
    private TextView batteryType;
    private TextView batteryVoltage;
    private TextView maxChargingCurrent;
    /**
     * Written only in the no-battery branch, where it is set to a dash.
     */
    private TextView txtProgress;

    /**
     * Activity the receiver was registered on, kept so onDestroyView unregisters from the same
     * context. It stays null if the view was created while the fragment was not added, and then
     * unregistering is skipped.
     */
    private Context activityContext;

    /**
     * A single instance per fragment, so the object unregistered is the same one that was
     * registered.
     */
    private final BatteryChangeReceiver batteryreceiver = new BatteryChangeReceiver();

    /**
     * Maps status codes to labels. Any value other than charging, discharging, not charging or
     * full, including the fallback 0 from onReceive, gives Unknown.
     */
    private final String getStatusString(int status) {
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            return "Charging";
        }
        if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            return "Discharging";
        }
        if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            return "Not Charging";
        }
        return status != BatteryManager.BATTERY_STATUS_FULL ? "Unknown" : "Full";
    }

    /**
     * Maps health codes to labels. Codes other than good, overheat, dead, over voltage and
     * unspecified failure, such as the fallback 0, give Unknown.
     */
    private final String getHealthString(int health) {
        if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
            return "Good";
        }
        if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
            return "Over Heat";
        }
        if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
            return "Dead";
        }
        if (health != BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
            return health != BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE ? "Unknown" : "Failure";
        }
        return "Over Voltage";
    }

    /**
     * Only AC and USB get a name. Any other value, such as wireless or the -1 fallback, gives
     * Unknown, which onReceive then treats as not plugged in.
     */
    private final String getPlugTypeString(int plugged) {
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            return "AC";
        }
        if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            return "USB";
        }
        return "Unknown";
    }

    /**
     * Chooses one of seven drawables by percentage band (up to 20, 21–30, 31–50, 51–60, 61–80,
     * 81–90, 91–100) from either the charging set or the normal set. For example, 45 while
     * charging selects battery_50_charging. A value above 100 matches no band and leaves the image
     * unchanged; a negative value falls in the lowest band.
     */
    private final void setBatteryImage(int level, boolean charging, Context context) {
        Log.d("Battery Stats", level + " " + charging);
        // The level is always logged, but drawing is skipped when there is no context or the image
        // view has not been looked up yet.
        if (context == null) {
            return;
        }
        if (batteryImage == null) {
            return;
        }
        try {
            if (charging) {
                if (level <= 20) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_20_charging));
                } else if (21 <= level && level <= 30) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_30_charging));
                } else if (31 <= level && level <= 50) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_50_charging));
                } else if (51 <= level && level <= 60) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_60_charging));
                } else if (61 <= level && level <= 80) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_80_charging));
                } else if (81 <= level && level <= 90) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_90_charging));
                } else if (91 <= level && level <= 100) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_100_charging));
                }
            } else {
                if (level <= 20) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_20_normal));
                } else if (21 <= level && level <= 30) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_30_normal));
                } else if (31 <= level && level <= 50) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_50_normal));
                } else if (51 <= level && level <= 60) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_60_normal));
                } else if (61 <= level && level <= 80) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_80_normal));
                } else if (81 <= level && level <= 90) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_90_normal));
                } else if (91 <= level && level <= 100) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_100_normal));
                }
            }
        } catch (Exception e) {
            // Drawable lookup failures are only logged, and the previous image stays.
            Log.d("Exception Handled", "Handled");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container. Views are looked up later, in
        // onViewCreated.
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_4_battery_info, container, false);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the views go away stops later broadcasts from writing to them.
        // Unregistering a receiver that was never registered throws, and the catch absorbs that.
        try {
            if (activityContext != null) {
                Intrinsics.checkNotNull(activityContext);
                activityContext.unregisterReceiver(batteryreceiver);
            }
        } catch (Exception e) {
            Log.d("Exception Handled", "Handled");
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        batteryImage = view.findViewById(R.id.battery_Imageview);
        batteryLevel = view.findViewById(R.id.Battery_Level);
        batteryType = view.findViewById(R.id.Battery_Type);
        batterySource = view.findViewById(R.id.Power_Source);
        batteryTemp = view.findViewById(R.id.Battery_Temp);
        batteryVoltage = view.findViewById(R.id.Battery_Voltage);
        batteryStatus = view.findViewById(R.id.Battery_Status);
        batteryHealth = view.findViewById(R.id.Battery_Health);
        maxChargingCurrent = view.findViewById(R.id.Max_Charging_Current);

        txtProgress = view.findViewById(R.id.txtProgress_Battery);

        // Registers only while attached, since requireActivity throws otherwise. Because
        // battery-changed is a sticky broadcast, the receiver gets the current state right after
        // registering, so the fields fill without waiting for a change.
        if (isAdded()) {
            activityContext = requireActivity();
            try {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intrinsics.checkNotNull(activityContext);
                activityContext.registerReceiver(batteryreceiver, intentFilter);
            } catch (Exception e) {
                Log.d("Exception Handled", "Handled");
            }
        }
    }

    public final class BatteryChangeReceiver extends BroadcastReceiver {
        @Override
        @SuppressLint({"SetTextI18n"})
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "con");
            Intrinsics.checkNotNullParameter(intent, "intent");
            try {
                // Fallback values are ones the code below treats as missing: a -1 level or scale
                // gives 0%, and a -1 plug type gives Unknown.
                boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // Read by a plain key string; when the extra is absent, the field shows 0.0 A.
                int maxCurrent = intent.getIntExtra("max_charging_current", 0);
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                if (present) {
                    int percent = 0;
                    // The percentage is computed only when both values are valid. For example,
                    // level 45 of scale 50 gives 4500 / 50 = 90%, and integer division truncates,
                    // so 2 of 3 gives 66%.
                    if (level >= 0 && scale > 0) {
                        percent = (level * 100) / scale;
                    }
                    if (batteryLevel != null) {
                        batteryLevel.setText(percent + "%");
                    }

                    if (batteryType != null) {
                        batteryType.setText(technology);
                    }

                    if (batterySource != null) {
                        batterySource.setText(getPlugTypeString(plugged));
                    }

                    if (batteryVoltage != null) {
                        // The voltage extra is in millivolts, so 4200 shows 4.2 V.
                        batteryVoltage.setText(" " + ((float) voltage / 1000) + " V");
                    }

                    if (batteryStatus != null) {
                        batteryStatus.setText(getStatusString(status));
                    }

                    if (batteryHealth != null) {
                        batteryHealth.setText(getHealthString(health));
                    }

                    if (maxChargingCurrent != null) {
                        // The extra is in microamperes: 2000000 shows 2.0 A.
                        maxChargingCurrent.setText(" " + ((float) maxCurrent / 1000000) + " A");
                    }


                    // Charging for the image comes from the plug type, not the status, so a
                    // plugged-in full battery still gets a charging icon.
                    boolean pluggedIn = Intrinsics.areEqual(getPlugTypeString(plugged), "AC") || Intrinsics.areEqual(getPlugTypeString(plugged), "USB");
                    setBatteryImage(percent, pluggedIn, context);
                    // Temperature extra is in tenths of a degree Celsius
                    float celsius = (float) temperature / 10;
                    // For example, 305 tenths gives 30.5 °C and about 86.9 F.
                    float fahrenheit = (celsius * 1.8f) + 32;

                    if (batteryTemp != null) {
                        batteryTemp.setText(" " + celsius + "° C / " + fahrenheit + " F");
                    }

                } else {
                    // With no battery, each text field shows a dash, and the image keeps whatever
                    // it last showed.
                    if (txtProgress != null) {
                        txtProgress.setText("-");
                    }

                    if (batteryLevel != null) {
                        batteryLevel.setText("-");
                    }

                    if (batteryType != null) {
                        batteryType.setText("-");
                    }

                    if (batterySource != null) {
                        batterySource.setText("-");
                    }

                    if (batteryTemp != null) {
                        batteryTemp.setText("-");
                    }

                    if (batteryVoltage != null) {
                        batteryVoltage.setText("-");
                    }

                    if (batteryStatus != null) {
                        batteryStatus.setText("-");
                    }

                    if (batteryHealth != null) {
                        batteryHealth.setText("-");
                    }


                    if (maxChargingCurrent != null) {
                        maxChargingCurrent.setText("-");
                    }
                }
            } catch (Exception e) {
                // Any failure while reading extras or setting views is only logged, which can
                // leave fields partly updated.
                Log.d("Exception  Handled", "Handled");
            }
        }
    }

}
