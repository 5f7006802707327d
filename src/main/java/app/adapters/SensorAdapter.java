/*
 * Shows a list of Android Sensor objects in a RecyclerView, one card per sensor. The adapter keeps
 * the list it was given and reports its size as the row count. onCreateViewHolder inflates a card,
 * SensorViewHolder caches its seven text views, and onBindViewHolder fills them from the sensor at
 * that position. updateSensors replaces the list contents in place and asks the RecyclerView to
 * rebind every row.
 */
package app.adapters;

import android.content.Context;
import android.hardware.Sensor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.welteza.deviceinfo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SensorAdapter extends RecyclerView.Adapter<SensorAdapter.SensorViewHolder> {

    private final Context context;
    /**
     * This is the same list object passed to the constructor, not a copy, so updateSensors changes
     * the caller's list too and that list must support clear and addAll.
     */
    private final List<Sensor> sensors;

    public SensorAdapter(Context context, List<Sensor> sensorList) {
        // Fails at once if either argument is null, with the quoted string in the message, before
        // any field is set.
        Intrinsics.checkNotNullParameter(context, "context1");
        Intrinsics.checkNotNullParameter(sensorList, "stringList");
        this.context = context;
        this.sensors = sensorList;
    }

    @Override
    public SensorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Inflated with attachToRoot false because RecyclerView adds the item view to its parent
        // itself; attaching it here would add it twice.
        View view =
                LayoutInflater.from(this.context).inflate(R.layout.sensor_card_layout, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view2");
        return new SensorViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The row count follows the stored list, so it changes when updateSensors or the caller
        // edits that list.
        return this.sensors.size();
    }

    /**
     * A null argument is ignored and nothing is refreshed. An empty list empties the rows, and any
     * other list replaces them in its own order.
     */
    public final void updateSensors(List<Sensor> list) {
        if (list != null) {
            if (list.size() > 0) {
                this.sensors.clear();
                this.sensors.addAll(list);
            } else {
                this.sensors.clear();
            }
            // The whole list may have changed, so every row is rebound instead of reporting single
            // inserts or removals.
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up each text view of a sensor card once, so binding a recycled row does not search the
     * view tree again.
     */
    public static final class SensorViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView vendorView;
        private TextView versionView;
        private TextView intTypeView;
        private TextView powerView;
        private TextView resolutionView;
        private TextView maxRangeView;

        public SensorViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            // Each lookup is checked for null, so a layout missing any of these ids fails when the
            // holder is built rather than during binding. The card view is only checked, not kept.
            View cardRaw = view.findViewById(R.id.card_view_sensor);
            Intrinsics.checkNotNullExpressionValue(cardRaw, "view.findViewById(R.id.card_view_sensor)");
            CardView cardView = (CardView) cardRaw;
            View nameText = view.findViewById(R.id.sensor_Name_Text);
            Intrinsics.checkNotNullExpressionValue(nameText, "view.findViewById(R.id.sensor_Name_Text)");
            this.nameView = (TextView) nameText;
            View vendorText = view.findViewById(R.id.sensor_Vendor_Text);
            Intrinsics.checkNotNullExpressionValue(vendorText, "view.findViewById(R.id.sensor_Vendor_Text)");
            this.vendorView = (TextView) vendorText;
            View versionText = view.findViewById(R.id.sensor_Version_Text);
            Intrinsics.checkNotNullExpressionValue(versionText, "view.findViewById(R.id.sensor_Version_Text)");
            this.versionView = (TextView) versionText;
            View intTypeText = view.findViewById(R.id.sensor_IntType_Text);
            Intrinsics.checkNotNullExpressionValue(intTypeText, "view.findViewById(R.id.sensor_IntType_Text)");
            this.intTypeView = (TextView) intTypeText;
            View powerText = view.findViewById(R.id.sensor_Power_Text);
            Intrinsics.checkNotNullExpressionValue(powerText, "view.findViewById(R.id.sensor_Power_Text)");
            this.powerView = (TextView) powerText;
            View resolutionText = view.findViewById(R.id.sensor_Resolution_Text);
            Intrinsics.checkNotNullExpressionValue(resolutionText, "view.findViewById(R.id.sensor_Resolution_Text)");
            this.resolutionView = (TextView) resolutionText;
            View maxRangeText = view.findViewById(R.id.sensor_MaxRange_Text);
            Intrinsics.checkNotNullExpressionValue(maxRangeText, "view.findViewById(R.id.sensor_MaxRange_Text)");
            this.maxRangeView = (TextView) maxRangeText;
        }

        public final TextView getMaxRangeView() {
            return this.maxRangeView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getResolutionView() {
            return this.resolutionView;
        }

        public final TextView getIntTypeView() {
            return this.intTypeView;
        }

        public final TextView getPowerView() {
            return this.powerView;
        }

        public final TextView getVendorView() {
            return this.vendorView;
        }

        public final TextView getVersionView() {
            return this.versionView;
        }

    }

    @Override
    public void onBindViewHolder(SensorViewHolder viewHolder, final int position) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        // Every value comes from the sensor at this position. The name is shown bare, while each
        // of the other six values gets a label.
        String sensorName = this.sensors.get(position).getName();
        String sensorVendor = this.sensors.get(position).getVendor();
        // Numeric values become text through string concatenation, so a type of 1 becomes "1" and
        // a power of 0.5f becomes "0.5".
        String sensorVersion = "" + this.sensors.get(position).getVersion();
        String sensorType = "" + this.sensors.get(position).getType();
        String sensorPower = "" + this.sensors.get(position).getPower();
        String sensorResolution = "" + this.sensors.get(position).getResolution();
        String sensorMaxRange = "" + this.sensors.get(position).getMaximumRange();
        viewHolder.getNameView().setText(sensorName);
        TextView vendorView = viewHolder.getVendorView();
        // Arrays.copyOf only wraps the single value as the format's argument array, and %s inserts
        // the string unchanged after the "Vendor : " label.
        String sensorVendorStr = String.format("Vendor : %s", Arrays.copyOf(new Object[]{sensorVendor}, 1));
        Intrinsics.checkNotNullExpressionValue(sensorVendorStr, "java.lang.String.format(format, *args)");
        vendorView.setText(sensorVendorStr);
        TextView versionView = viewHolder.getVersionView();
        String sensorVersionStr = String.format("Version : %s", Arrays.copyOf(new Object[]{sensorVersion}, 1));
        Intrinsics.checkNotNullExpressionValue(sensorVersionStr, "java.lang.String.format(format, *args)");
        versionView.setText(sensorVersionStr);
        TextView tv_intType = viewHolder.getIntTypeView();
        String sensorTypeStr = String.format("Int Type : %s", Arrays.copyOf(new Object[]{sensorType}, 1));
        Intrinsics.checkNotNullExpressionValue(sensorTypeStr, "java.lang.String.format(format, *args)");
        tv_intType.setText(sensorTypeStr);
        TextView powerView = viewHolder.getPowerView();
        // The unit is appended before formatting, so a power of 0.5 reads "Power : 0.5 mA".
        String sensorPowerStr = String.format("Power : %s", Arrays.copyOf(new Object[]{sensorPower + " mA"}, 1));
        Intrinsics.checkNotNullExpressionValue(sensorPowerStr, "java.lang.String.format(format, *args)");
        powerView.setText(sensorPowerStr);
        TextView resolutionView = viewHolder.getResolutionView();
        String sensorResolutionStr = String.format("Resolution : %s", Arrays.copyOf(new Object[]{sensorResolution}, 1));
        Intrinsics.checkNotNullExpressionValue(sensorResolutionStr, "java.lang.String.format(format, *args)");
        resolutionView.setText(sensorResolutionStr);
        TextView maxRangeView = viewHolder.getMaxRangeView();
        String sensorMaxRangeStr = String.format("Max Range : %s", Arrays.copyOf(new Object[]{sensorMaxRange}, 1));
        Intrinsics.checkNotNullExpressionValue(sensorMaxRangeStr, "java.lang.String.format(format, *args)");
        maxRangeView.setText(sensorMaxRangeStr);
    }
}
