/*
 * Registers a BatteryLevelReceiver on the activity held in context and unregisters it later. The
 * receiver reads context back to find its TextView, so context must be an Activity.
 */
package com.pellatia.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class BatteryReceiverRegistrar {
    /**
     * Package-private so that BatteryLevelReceiver can reach the activity.
     */
    Context context;
    private BroadcastReceiver batteryReceiver = null;

    public BatteryReceiverRegistrar(Context ctx) {
        context = ctx;
    }

    public final void register() {
        batteryReceiver = new BatteryLevelReceiver(this);
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        ((Activity) context).registerReceiver(batteryReceiver, batteryLevelFilter);
    }

    /**
     * Does nothing when no receiver is registered, and nulls the field so that a second call also
     * does nothing.
     */
    public final void unregister() {
        if (batteryReceiver != null) {
            ((Activity) context).unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }
}
