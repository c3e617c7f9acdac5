/*
 * These Robolectric tests boot MainActivity and check what follows at startup. The answer to the
 * permission request decides whether ObdForegroundService is started or the local server runs
 * inside the activity's process. The tests cover the service's notification and its health
 * endpoint, calls through the FredChat plugin bridge, and the update dialog. The update feed is a
 * loopback HttpServer, reached through an https handler that is installed once per JVM.
 */
package com.peldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app as Android starts it: activity, permissions, service, plugin, update check. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The handler installed by routeUpdatesTo reads this on every connection, so it is volatile.
     * Zero means the handler is not installed yet: URL.setURLStreamHandlerFactory may be set only
     * once per JVM and throws an Error on a second call.
     */
    private static volatile int feedPort;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Builds MainActivity and answers its permission request, refusing Bluetooth when asked. */
    private MainActivity start(boolean allowBluetooth) {
        // setup() runs create, start and resume, and the permission request read below is expected
        // to have been made by then.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // When allowBluetooth is false, any permission whose name contains BLUETOOTH is
            // refused and not granted on the shadow app. For example, BLUETOOTH_CONNECT gets
            // PERMISSION_DENIED while the other permissions are granted.
            boolean deny = !allowBluetooth && asked[i].contains("BLUETOOTH");
            if (!deny) shadowOf(app).grantPermissions(asked[i]);
            results[i] = deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        // The callback is invoked directly, with results lined up index for index with the
        // permissions asked, as the system does after its dialog.
        activity.onRequestPermissionsResult(42, asked, results);
        return activity;
    }

    @Test
    public void mainActivityStartsTheServiceWhichNotifiesAndServesHealth() throws Exception {
        start(true);
        // Robolectric only records startService calls. The intent is therefore taken here and the
        // service is created by hand to run its onCreate.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(ObdForegroundService.class.getName(), svc.getComponent().getClassName());
        ServiceController<ObdForegroundService> service = Robolectric.buildService(ObdForegroundService.class, svc).create();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("FRED is connected", n.extras.getString(Notification.EXTRA_TITLE));
        // get(0) relies on the channel made in onCreate being the only one registered.
        assertEquals("OBD link", shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotificationChannels().get(0).getName());
        // This request reaches the loopback server that the service's onCreate started.
        JSONObject health = new JSONObject(LocalServerTest.http("GET", "/api/health", null));
        assertEquals("1.0.5-beta", health.getString("version"));
        assertEquals(7, health.getInt("version_code"));
        // destroy runs onDestroy, which stops the server. The next request must then fail with
        // IOException, and any reply means the server outlived the service.
        service.destroy();
        try {
            LocalServerTest.http("GET", "/api/health", null);
            throw new AssertionError("server still up after the service stopped");
        } catch (IOException expected) {
        }
    }

    @Test
    public void bluetoothDeniedRunsTheServerInProcess() throws Exception {
        start(false);
        // No service intent is queued, yet the health endpoint answers, so the activity is
        // expected to run the server itself.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(LocalServerTest.http("GET", "/api/health", null).contains("\"service\":\"fred-android\""));
        // The server is stopped so it does not keep answering in later tests.
        FredLocalServer.stopServer();
    }

    @Test
    public void pluginSendMessageResolvesWithTheReplyAndEmitsStatus() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> statuses = new ArrayList<>();
        // Status events the plugin emits while handling the message are collected in order, and
        // the first one is checked below.
        activity.getBridge().getPlugin("FredChat").addListener("status", e -> statuses.add(e.optString("text")));
        JSObject reply = call(activity, "sendMessage", new JSObject().put("message", "demo"));
        assertEquals("Demo mode — mock Jeep Liberty. Say connect for your real adapter.", reply.getString("reply"));
        assertEquals("Vehicle locked", statuses.get(0));
        assertEquals("1.0.5-beta", call(activity, "health", new JSObject()).getString("version"));
    }

    private static JSObject call(MainActivity activity, String method, JSObject data) throws Exception {
        // The one-element array lets both lambdas store what the call returned: the resolved
        // object or the reject message.
        Object[] result = new Object[1];
        activity.getBridge().callPluginMethod("FredChat", method,
                new PluginCall(data, r -> result[0] = r, (msg, e) -> result[0] = msg));
        // This polls for up to 30 s and idles the main looper on each pass, because work queued
        // there does not run under Robolectric otherwise. If nothing arrived in time, null is
        // returned.
        for (long end = System.currentTimeMillis() + 30000; result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (JSObject) result[0];
    }

    @Test
    public void updateDialogOffersOnlyANewerVersion() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // redirect.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body sits in an array so the handler sees the swap made later in the test.
        // versionCode 8 is one above the 7 that the health check reports, so an update is offered.
        String[] json = {"{\"android\":{\"versionCode\":8,\"version\":\"1.0.6\",\"apkUrl\":\"https://updates.example/f.apk\",\"releaseNotes\":\"Fixes\"}}"};
        feed.createContext("/version.json", x -> {
            byte[] body = json[0].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        });
        feed.start();
        routeUpdatesTo(feed.getAddress().getPort());
        try {
            MainActivity activity = launchAndAwaitUpdateCheck();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Update available", shadowOf(dialog).getTitle());
            assertEquals("FRED 1.0.6 is ready.\n\nFixes", shadowOf(dialog).getMessage());
            // Earlier recorded activities are cleared so getNextStartedActivity returns the one
            // the positive button starts.
            shadowOf(app).clearNextStartedActivities();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://updates.example/f.apk", view.getDataString());

            ShadowAlertDialog.reset();
            // Lowering versionCode to 7, equal to the running app's code, must produce no dialog,
            // so only a strictly higher code is offered.
            json[0] = json[0].replace("\"versionCode\":8", "\"versionCode\":7");
            launchAndAwaitUpdateCheck();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            feed.stop(0);
        }
    }

    private MainActivity launchAndAwaitUpdateCheck() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update-check thread is joined by name, for up to 10 s each, so its result is posted
        // before the looper is idled. If no such thread exists, the loop does nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("fred-update-check")) t.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        return activity;
    }

    /** Sends https://updates.example/... to the local feed, as a hosts entry and trusted certificate would. */
    private static synchronized void routeUpdatesTo(int port) {
        // The factory is installed on the first call only. Later calls just change feedPort, which
        // the handler reads per connection.
        if (feedPort == 0) {
            // Returning null for every protocol but https leaves http on its default handler, so
            // the redirected connection built below is not caught by this handler again.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    // getFile keeps the path and query while the scheme, host and port change, so
                    // a request for /version.json goes to the same path on the loopback feed at
                    // feedPort over plain http.
                    return new URL("http", "127.0.0.1", feedPort, u.getFile()).openConnection();
                }
            });
        }
        feedPort = port;
    }
}
