/*
 * Stand-in for the host: the Android system and Capacitor's web UI, run under Robolectric. It starts
 * the ELM327 stand-in (TCP on 127.0.0.1, a bonded Bluetooth adapter, an attached USB adapter without
 * permission), builds MainActivity, answers the permission request as a user would, starts the
 * service the activity asked for, then sends each stdin line through the bridge to FredChat and
 * prints what comes back. Lines: any chat text; /health; /tap LABEL (a button of the showing
 * dialog); /key on|off (the car's ignition). Settings: -Dfred.deny=bluetooth, -Dfred.usb.allow=false,
 * -Dfred.bt=none, -Dfred.usb=none, -Dfred.usb.baud=N. Run with JUnitCore (see README).
 */
package com.peldelor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.Button;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.peldelor.app.FredLocalServer;
import com.peldelor.app.MainActivity;
import com.peldelor.app.ObdForegroundService;
import com.peldelor.app.obd.WifiElm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private Application app;
    private MainActivity activity;
    private UsbDevice usbDevice;
    private AlertDialog dialog;
    private int toasts;

    @Test
    public void run() throws Exception {
        // The Wi-Fi adapter stand-in is on this machine; never let the app reach for 192.168.0.10.
        if (System.getProperty("fred.wifi.host") == null) System.setProperty("fred.wifi.host", "127.0.0.1");
        Elm327.Car car = new Elm327.Car();
        ElmShadows.car = car;
        app = RuntimeEnvironment.getApplication();
        ServerSocket wifi = Elm327.listen(car, WifiElm.DEFAULT_PORT);
        say("ELM327 stand-in: Wi-Fi on 127.0.0.1:" + wifi.getLocalPort());
        pairBluetooth(!"none".equals(System.getProperty("fred.bt")));
        if (!"none".equals(System.getProperty("fred.usb"))) {
            ElmShadows.usbBaud = Integer.getInteger("fred.usb.baud", 115200);
            usbDevice = ElmShadows.usbSerialAdapter();
            shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice, false);
            say("USB: " + usbDevice.getProductName() + " attached at " + usbDevice.getDeviceName() + " (no permission yet)");
        }

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPermissions();
        Intent svc = shadowOf(app).getNextStartedService();
        ServiceController<ObdForegroundService> service = null;
        if (svc != null) {
            service = Robolectric.buildService(ObdForegroundService.class, svc).create().startCommand(0, 1);
            Notification n = shadowOf(service.get()).getLastForegroundNotification();
            say("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        } else {
            say("No service started; the chat server runs in-process.");
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("fred-update-check")) t.join(20000);
        }
        settle();
        say("Serving http://127.0.0.1:8765 (api/health, api/chat, api/demo, ws/chat) to callers sending X-Fred-Token: "
                + FredLocalServer.token() + " (or ?token= on ws/chat). Type a chat line, /health, /tap LABEL, /key on|off.");

        Bridge bridge = activity.getBridge();
        bridge.getPlugin("FredChat").addListener("status", data -> say("status: " + data.optString("text")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            say("> " + line);
            if (line.startsWith("/tap ")) tap(line.substring(5).trim());
            else if (line.startsWith("/key ")) car.keyOn = line.endsWith("on");
            else if (line.equals("/health")) call(bridge, "health", new JSObject());
            else call(bridge, "sendMessage", new JSObject().put("message", line));
            settle();
        }
        if (service != null) service.destroy();
        FredLocalServer.stopServer();
        wifi.close();
    }

    private void pairBluetooth(boolean withAdapter) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        List<String> names = new ArrayList<>(List.of("Pixel Buds"));
        if (withAdapter) names.add("vLinker MC-Android");
        for (String name : names) {
            BluetoothDevice d = ShadowBluetoothDevice.newInstance(name.startsWith("Pixel") ? "38:18:4C:11:22:33" : "00:1D:A5:68:98:8B");
            shadowOf(d).setName(name);
            // As on Android 12+, a device's name needs BLUETOOTH_CONNECT.
            shadowOf(d).setShouldThrowSecurityExceptions(true);
            bonded.add(d);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        say("Bluetooth bonded: " + String.join(", ", names));
    }

    /** Grants what the activity asked for, but Bluetooth under -Dfred.deny=bluetooth. */
    private void answerPermissions() {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        boolean denyBt = "bluetooth".equals(System.getProperty("fred.deny"));
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            boolean deny = denyBt && asked[i].startsWith("android.permission.BLUETOOTH");
            if (!deny) shadowOf(app).grantPermissions(asked[i]);
            results[i] = deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            say("Permission " + asked[i].replace("android.permission.", "") + (deny ? ": denied" : ": granted"));
        }
        // Reports the result under request code 42 whatever code the activity asked with, whereas
        // Android hands back the activity's own request code; each permission is granted or denied
        // here with no dialog shown.
        activity.onRequestPermissionsResult(42, asked, results);
    }

    private void call(Bridge bridge, String method, JSObject data) throws Exception {
        Object[] result = new Object[1];
        PluginCall pc = new PluginCall(data, r -> result[0] = r, (msg, e) -> result[0] = "rejected: " + msg);
        bridge.callPluginMethod("FredChat", method, pc);
        // A call that neither resolves nor rejects within 180 seconds ends the wait and prints
        // null, while in Capacitor the web page's promise would simply stay pending.
        long end = System.currentTimeMillis() + 180_000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        say(result[0] instanceof JSObject ? ((JSObject) result[0]).toString(2) : String.valueOf(result[0]));
    }

    /** Runs what is posted to the main thread, answers a USB prompt, prints new toasts and dialogs. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        PendingIntent prompt = ElmShadows.usbPrompt;
        if (prompt != null) {
            ElmShadows.usbPrompt = null;
            // A prompt raised during a chat call is answered only after that call returns, since
            // call() idles the looper without looking at usbPrompt; a real user could answer it
            // while the call waits.
            boolean allow = !"false".equals(System.getProperty("fred.usb.allow"));
            say("USB permission prompt for " + usbDevice.getProductName() + ": " + (allow ? "Allow" : "Deny"));
            UsbManager usb = app.getSystemService(UsbManager.class);
            if (allow) usb.grantPermission(usbDevice);
            prompt.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the latest toast's text is printed, so when several toasts appear between two
        // settles the earlier ones never show, unlike a screen where each appears in turn.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            StringBuilder buttons = new StringBuilder();
            for (Button b : buttons(latest)) buttons.append(" [").append(b.getText()).append("]");
            say("Dialog: " + shadowOf(latest).getTitle() + "\n" + shadowOf(latest).getMessage()
                    + "\nButtons:" + buttons + (shadowOf(latest).isCancelable() ? "" : " (can't be cancelled)"));
        }
    }

    private void tap(String label) {
        if (dialog == null || !dialog.isShowing()) {
            say("No dialog is showing.");
            return;
        }
        for (Button b : buttons(dialog)) {
            if (label.equalsIgnoreCase(b.getText().toString())) {
                shadowOf(app).clearNextStartedActivities();
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(app).getNextStartedActivity();
                say("Tapped " + b.getText() + (started != null ? "; started " + started.getAction() + " " + started.getData() : "")
                        + (dialog.isShowing() ? "" : "; dialog dismissed"));
                return;
            }
        }
        say("The dialog has no button " + label + ".");
    }

    /** The dialog's buttons that show, positive first. */
    private static List<Button> buttons(AlertDialog d) {
        List<Button> shown = new ArrayList<>();
        // Only positive and negative buttons are listed, so a neutral button that a user could tap
        // on a real dialog is out of reach of /tap.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == android.view.View.VISIBLE) shown.add(b);
        }
        return shown;
    }

    private static void say(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
