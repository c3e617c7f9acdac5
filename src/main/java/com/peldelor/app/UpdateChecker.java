/*
 * Checks a remote version manifest on a background thread and, when its Android versionCode is
 * higher than the installed one, shows an update dialog on the main thread. fetchJson turns every
 * network or parse failure into null. checkOnLaunch stops silently on null, on a missing "android"
 * object or on a code that is not newer, so a failed check leaves the app as it was. The dialog's
 * Download button opens apkUrl with an ACTION_VIEW intent, and forceUpdate removes both the Later
 * button and dismissal by cancel.
 */
package com.peldelor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Dev/sideload update check. Fetches version.json and offers APK download.
 */
public final class UpdateChecker {

    private static final String TAG = "FredUpdate";
    private static final String VERSION_URL = "https://updates.example/version.json";

    private UpdateChecker() {}

    public static void checkOnLaunch(Activity activity) {
        new Thread(() -> {
            try {
                JSONObject manifest = fetchJson(VERSION_URL);
                if (manifest == null) return;
                JSONObject android = manifest.optJSONObject("android");
                if (android == null) return;
                int remoteCode = android.optInt("versionCode", 0);
                int localCode = localVersionCode(activity);
                // Example: remote 14 against installed 13 shows the dialog, while 13 against 13
                // does not; a manifest without versionCode reads as 0 and so shows nothing.
                if (remoteCode <= localCode) return;

                String version = android.optString("version", "new");
                String apkUrl = android.optString("apkUrl", "");
                String notes = android.optString("releaseNotes", "");
                boolean forceUpdate = android.optBoolean("forceUpdate", false);

                new Handler(Looper.getMainLooper()).post(() ->
                        showDialog(activity, version, apkUrl, notes, forceUpdate));
            } catch (Exception e) {
                Log.d(TAG, "Update check skipped: " + e.getMessage());
            }
        }, "fred-update-check").start();
    }

    private static JSONObject fetchJson(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 8000 ms, so a stalled server ends the thread after about 8 seconds
            // per phase instead of holding it open.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so the lines are joined with nothing between them before
            // parsing.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static int localVersionCode(Activity activity) {
        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            // On failure the local code reads as 0, so any manifest code of 1 or more then counts
            // as newer.
            return 0;
        }
    }

    private static void showDialog(Activity activity, String version, String apkUrl,
                                   String notes, boolean forceUpdate) {
        // The fetch can finish after the activity has begun closing; in that case the dialog is
        // skipped.
        if (activity.isFinishing()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("FRED " + version + " is ready.\n\n" + notes)
                .setCancelable(!forceUpdate);
        if (apkUrl != null && !apkUrl.isEmpty()) {
            b.setPositiveButton("Download", (d, w) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
                activity.startActivity(intent);
            });
        }
        if (!forceUpdate) {
            b.setNegativeButton("Later", null);
        }
        b.show();
    }
}
