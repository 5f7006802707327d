package com.welteza.deviceinfo.Fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

/**
 * Shows battery details from ACTION_BATTERY_CHANGED broadcasts. The receiver is registered in
 * onViewCreated and unregistered in onDestroyView.
 */
@Keep
public final class Fragment4BatteryInfo extends Fragment {
    private ImageView batteryImage;

    private TextView batteryHealth;
    private TextView batteryLevel;
    private TextView batterySource;
    private TextView batteryStatus;
    private TextView batteryTemp;
    private TextView batteryType;
    private TextView batteryVoltage;
    private TextView maxChargingVoltage;
    private TextView txtProgress;

    private Context activityContext;

    /**
     * A single instance is kept so unregisterReceiver is handed the same object that was
     * registered.
     */
    private final BatteryChangeReceiver batteryreceiver = new BatteryChangeReceiver();

    /**
     * Codes follow BatteryManager.BATTERY_STATUS_*. Anything else, including the default 0, shows
     * "Unknown".
     */
    private final String getStatusString(int i) {
        if (i == 2) {
            return "Charging";
        }
        if (i == 3) {
            return "Discharging";
        }
        if (i == 4) {
            return "Not Charging";
        }
        return i != 5 ? "Unknown" : "Full";
    }

    /**
     * Codes follow BatteryManager.BATTERY_HEALTH_*. Unmatched values such as 7 or the default 0
     * show "Unknown".
     */
    private final String getHealthString(int i) {
        if (i == 2) {
            return "Good";
        }
        if (i == 3) {
            return "Over Heat";
        }
        if (i == 4) {
            return "Dead";
        }
        if (i != 5) {
            return i != 6 ? "Unknown" : "Failure";
        }
        return "Over Voltage";
    }

    /**
     * Wireless (4), unplugged (0) and a missing extra (-1) all show "Unknown".
     */
    private final String getPlugTypeString(int i) {
        if (i == 1) {
            return "AC";
        }
        if (i == 2) {
            return "USB";
        }
        return "Unknown";
    }

    /**
     * Does nothing without a context or bound image view. Level 20 or less, including 0, uses the
     * lowest image. Above 100, no branch matches and the image is left as it was. Drawable
     * failures are logged and swallowed.
     */
    private final void setBatteryImage(int i, boolean z, Context context) {
        Log.d("Battery Stats", i + " " + z);
        if (context == null) {
            return;
        }
        if (batteryImage == null) {
            return;
        }
        try {
            if (z) {
                if (i <= 20) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_20_charging));
                } else if (21 <= i && i <= 30) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_30_charging));
                } else if (31 <= i && i <= 50) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_50_charging));
                } else if (51 <= i && i <= 60) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_60_charging));
                } else if (61 <= i && i <= 80) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_80_charging));
                } else if (81 <= i && i <= 90) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_90_charging));
                } else if (91 <= i && i <= 100) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_100_charging));
                }
            } else {
                if (i <= 20) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_20_normal));
                } else if (21 <= i && i <= 30) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_30_normal));
                } else if (31 <= i && i <= 50) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_50_normal));
                } else if (51 <= i && i <= 60) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_60_normal));
                } else if (61 <= i && i <= 80) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_80_normal));
                } else if (81 <= i && i <= 90) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_90_normal));
                } else if (91 <= i && i <= 100) {
                    batteryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_100_normal));
                }
            }
        } catch (Exception e) {
            Log.d("Exception Handled", "Handled");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_4_battery_info, container, false);
    }

    /**
     * activityContext is set only when registration was attempted. An error from unregistering a
     * receiver that never got registered is caught here.
     */
    @Override
    public void onDestroyView() {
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
        // Views are bound before the receiver is registered because onReceive writes to them.
        batteryImage = view.findViewById(R.id.battery_Imageview);
        batteryLevel = view.findViewById(R.id.Battery_Level);
        batteryType = view.findViewById(R.id.Battery_Type);
        batterySource = view.findViewById(R.id.Power_Source);
        batteryTemp = view.findViewById(R.id.Battery_Temp);
        batteryVoltage = view.findViewById(R.id.Battery_Voltage);
        batteryStatus = view.findViewById(R.id.Battery_Status);
        batteryHealth = view.findViewById(R.id.Battery_Health);
        maxChargingVoltage = view.findViewById(R.id.Max_Charging_Current);

        txtProgress = view.findViewById(R.id.txtProgress_Battery);

        // Registers only while attached. The battery broadcast is sticky, so the current state is
        // delivered soon after registering, without waiting for a change.
        if (isAdded()) {
            activityContext = requireActivity();
            try {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Context context = activityContext;
                Intrinsics.checkNotNull(context);
                context.registerReceiver(batteryreceiver, intentFilter);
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
                // Defaults matter: a missing "present" takes the dash branch. A missing level or
                // scale (-1) fails the percent guard, leaving 0.
                boolean booleanExtra = intent.getBooleanExtra("present", false);
                String stringExtra = intent.getStringExtra("technology");
                int intExtra = intent.getIntExtra("plugged", -1);
                int intExtra2 = intent.getIntExtra("scale", -1);
                int intExtra3 = intent.getIntExtra("health", 0);
                int intExtra4 = intent.getIntExtra("status", 0);
                int intExtra5 = intent.getIntExtra("level", -1);
                int intExtra6 = intent.getIntExtra("max_charging_current", 0);
                int intExtra7 = intent.getIntExtra("voltage", 0);
                int intExtra8 = intent.getIntExtra("temperature", 0);
                if (booleanExtra) {
                    int i = 0;
                    // The guard avoids dividing by a zero or missing scale. Integer division
                    // truncates: level 3, scale 5 gives 60; level 45, scale 100 gives 45.
                    if (intExtra5 >= 0 && intExtra2 > 0) {
                        i = (intExtra5 * 100) / intExtra2;
                    }
                    TextView textView = batteryLevel;
                    if (textView != null) {
                        textView.setText(i + "%");
                    }

                    TextView textView2 = batteryType;
                    if (textView2 != null) {
                        textView2.setText(stringExtra);
                    }

                    TextView textView3 = batterySource;
                    if (textView3 != null) {
                        textView3.setText(getPlugTypeString(intExtra));
                    }

                    TextView textView4 = batteryVoltage;
                    if (textView4 != null) {
                        // The voltage extra is in millivolts: 3850 shows 3.85 V.
                        textView4.setText(" " + ((float) intExtra7 / (float) 1000) + " V");
                    }

                    TextView textView5 = batteryStatus;
                    if (textView5 != null) {
                        textView5.setText(getStatusString(intExtra4));
                    }

                    TextView textView6 = batteryHealth;
                    if (textView6 != null) {
                        textView6.setText(getHealthString(intExtra3));
                    }

                    TextView textView7 = maxChargingVoltage;
                    if (textView7 != null) {
                        // The extra is in microamperes: 2000000 shows 2.0 A.
                        textView7.setText(" " + ((float) intExtra6 / (float) 1000000) + " A");
                    }


                    // Only AC and USB count as plugged in, so a wireless source gets the normal
                    // image.
                    boolean a2 = Intrinsics.areEqual(getPlugTypeString(intExtra), "AC") || Intrinsics.areEqual(getPlugTypeString(intExtra), "USB");
                    setBatteryImage(i, a2, context);
                    // Temperature extra is in tenths of a degree Celsius
                    float i2 = (float) intExtra8;
                    float i3 = i2 / ((float) 10);
                    // Worked example: extra 315 gives 31.5 °C and 31.5 × 1.8 + 32 = 88.7 F.
                    float i4 = (i3 * 1.8f) + ((float) 32);

                    TextView textView8 = batteryTemp;
                    if (textView8 != null) {
                        textView8.setText(" " + i3 + "° C / " + i4 + " F");
                    }

                } else {
                    // With no battery present, every field shows "-". txtProgress is written only
                    // here, and the image is left unchanged.
                    TextView textView10 = txtProgress;
                    if (textView10 != null) {
                        textView10.setText("-");
                    }

                    TextView textView11 = batteryLevel;
                    if (textView11 != null) {
                        textView11.setText("-");
                    }

                    TextView textView12 = batteryType;
                    if (textView12 != null) {
                        textView12.setText("-");
                    }

                    TextView textView13 = batterySource;
                    if (textView13 != null) {
                        textView13.setText("-");
                    }

                    TextView textView14 = batteryTemp;
                    if (textView14 != null) {
                        textView14.setText("-");
                    }

                    TextView textView15 = batteryVoltage;
                    if (textView15 != null) {
                        textView15.setText("-");
                    }

                    TextView textView16 = batteryStatus;
                    if (textView16 != null) {
                        textView16.setText("-");
                    }

                    TextView textView17 = batteryHealth;
                    if (textView17 != null) {
                        textView17.setText("-");
                    }


                    TextView textView19 = maxChargingVoltage;
                    if (textView19 != null) {
                        textView19.setText("-");
                    }
                }
            } catch (Exception e) {
                // Any failure while reading extras or setting text is logged and the update is
                // skipped.
                Log.d("Exception  Handled", "Handled");
            }
        }
    }

}
