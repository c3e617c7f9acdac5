/*
 * Handles the result broadcast for this app's own USB permission action, logging whether access
 * was granted and showing a short toast on success or a long one on denial.
 */
package com.peldelor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * Receives USB permission results, logs them and tells the user via a toast.
 */
public class UsbPermissionReceiver extends BroadcastReceiver {
    private static final String TAG = "FredUsb";
    public static final String ACTION = "com.peldelor.app.USB_PERMISSION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and broadcasts with any other action are ignored.
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        // A broadcast without the extra counts as denied.
        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        Log.i(TAG, "USB permission granted=" + granted);
        if (granted) {
            android.widget.Toast.makeText(context.getApplicationContext(),
                "USB allowed — tap Connect USB", android.widget.Toast.LENGTH_SHORT).show();
        } else {
            android.widget.Toast.makeText(context.getApplicationContext(),
                "USB permission denied — can't use OTG adapter",
                android.widget.Toast.LENGTH_LONG).show();
        }
    }
}
