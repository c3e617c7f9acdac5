/*
 * Boots the Capacitor bridge with the FredChat plugin, asks for every missing runtime permission
 * at once, and starts the backend as ObdForegroundService or, if that throws, as the in-process
 * FredLocalServer. On Android 12 and later without BLUETOOTH_CONNECT, the start waits for the
 * permission result. The backendStarted flag keeps the launch path and the result callback from
 * starting the backend twice. An update check also begins on each onCreate.
 */
package com.peldelor.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "FredMain";
    private static final int PERM_REQUEST = 42;
    /**
     * Per-instance state, so it resets when the activity is recreated; FredLocalServer's own
     * static guard still blocks a second loopback server.
     */
    private boolean backendStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins must be registered before super.onCreate builds the bridge, or the web
        // layer cannot find FredChat.
        registerPlugin(FredChatPlugin.class);
        super.onCreate(savedInstanceState);
        requestObdPermissions();
        // Below Android 12 there is no runtime Bluetooth grant, so the backend starts at once; the
        // later permission callback then reaches startFredBackend and returns on the flag.
        if (!needsRuntimeBluetoothGrant()) {
            startFredBackend();
        }
        UpdateChecker.checkOnLaunch(this);
    }

    private boolean needsRuntimeBluetoothGrant() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        return ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
    }

    private void startFredBackend() {
        if (backendStarted) return;
        try {
            Intent svc = new Intent(this, ObdForegroundService.class);
            ContextCompat.startForegroundService(this, svc);
            backendStarted = true;
        } catch (Exception e) {
            // If starting the foreground service throws, the chat server still comes up inside the
            // activity's process, so the UI keeps a backend.
            Log.e(TAG, "FGS start failed, falling back to in-process server", e);
            try {
                FredLocalServer.start(this);
                backendStarted = true;
            } catch (Exception e2) {
                Log.e(TAG, "Local server failed", e2);
            }
        }
    }

    private void requestObdPermissions() {
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                needed.add(android.Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                needed.add(android.Manifest.permission.BLUETOOTH_SCAN);
            }
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                needed.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (!needed.isEmpty()) {
            // All missing permissions go in one request under PERM_REQUEST. When none are missing,
            // no callback arrives, and that is fine because needsRuntimeBluetoothGrant is then
            // false and the backend has already started.
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), PERM_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERM_REQUEST) return;
        // Example: on Android 12 the user denies Bluetooth but grants location; only the loopback
        // server starts, without the foreground service, and backendStarted is set so a later
        // grant callback returns early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                FredLocalServer.start(this);
                backendStarted = true;
            } catch (Exception e) {
                Log.e(TAG, "Loopback server failed without BT", e);
            }
            return;
        }
        startFredBackend();
    }

}
