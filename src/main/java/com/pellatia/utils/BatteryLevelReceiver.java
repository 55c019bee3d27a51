/*
 * Shows the battery charge percentage in the str_battery TextView of the owner's activity whenever
 * a battery-changed broadcast arrives. The owner's context must be an Activity.
 */
package com.pellatia.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.pellatia.wp.R;

final class BatteryLevelReceiver extends BroadcastReceiver {

    private BatteryReceiverRegistrar owner;

    BatteryLevelReceiver(BatteryReceiverRegistrar owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent i) {
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // If either extra is missing (-1) or the scale is zero, the raw level is shown, for
        // example "-1%".
        int batteryPercent = level;
        if (level >= 0 && scale > 0) {
            // For example, level 45 with scale 50 gives 4500 / 50 = 90%.
            batteryPercent = (level * 100) / scale;
        }

        TextView batteryLevelView = (TextView) ((Activity) owner.context).findViewById(R.id.str_battery);
        // Layouts without the view are skipped.
        if (batteryLevelView != null) {
            batteryLevelView.setText("Battery: " + batteryPercent + "%");
        }
    }
}
