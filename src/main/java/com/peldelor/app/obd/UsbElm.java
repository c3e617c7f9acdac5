package com.peldelor.app.obd;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.peldelor.app.UsbPermissionReceiver;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * ELM327 adapter over USB OTG. The working baud is auto-detected on connect,
 * trying common values in order until ATZ gets a usable reply.
 */
public class UsbElm implements ElmTransport {
    private final Context context;
    private UsbSerialPort port;
    private String label = "usb://otg";

    public UsbElm(Context c) { this.context = c.getApplicationContext(); }

    // Bauds tried in order; the first that gets an ELM banner or any plausible
    // reply to ATZ is kept.
    private static final int[] BAUDS = { 115200, 38400, 57600, 9600 };

    public void open() throws Exception {
        UsbManager mgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mgr == null) throw new Exception("USB not available on this phone");
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mgr);
        if (drivers.isEmpty())
            throw new Exception("No USB OBD adapter found. Plug vLinker/ELM into this phone with an OTG cable, key ON, then tap Connect USB.");
        // Only the first detected serial driver is used, and only its first port below.
        UsbSerialDriver driver = drivers.get(0);
        UsbDevice dev = driver.getDevice();

        if (!mgr.hasPermission(dev)) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From API 31 a PendingIntent must declare whether it is mutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    new Intent(UsbPermissionReceiver.ACTION), flags);
            mgr.requestPermission(dev, pi);
            // The permission answer arrives later by broadcast, so open() stops here and the user
            // retries once access is granted.
            throw new Exception("USB permission needed — tap Allow on the system prompt, then tap Connect USB again.");
        }
        UsbDeviceConnection conn = mgr.openDevice(dev);
        if (conn == null) throw new Exception("Could not open USB device — unplug/replug and try Connect USB.");
        port = driver.getPorts().get(0);
        port.open(conn);

        // Try each baud: set params, settle, ATZ. Keep the first one that gets
        // an ELM identification or another plausible reply.
        Exception lastErr = null;
        for (int b : BAUDS) {
            try {
                port.setParameters(b, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                Thread.sleep(250);
                // Clears bytes left over from the previous baud attempt so they are not read as
                // the ATZ reply.
                drain();
                String r = sendQuiet("ATZ", 2.0f);
                if (r != null && r.toUpperCase().contains("ELM")) {
                    label = "usb://" + shortName(dev) + "@" + b;
                    return;
                }
                // a response that includes OK or the prompt is good enough, as is other plain text;
                // bytes read at the wrong baud come out as junk outside printable ASCII
                if (r != null && (r.contains("OK") || r.contains(">") || (r.length() > 2 && r.matches("[\\x20-\\x7E\\s]+")))) {
                    label = "usb://" + shortName(dev) + "@" + b;
                    return;
                }
            } catch (Exception e) {
                // A failure at one baud only moves on to the next.
                lastErr = e;
            }
        }
        // a probe that failed outright is reported (the caller closes the port)
        if (lastErr != null) throw lastErr;
        // fall back: leave the port configured at 115200
        port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        label = "usb://" + shortName(dev) + "@115200";
        Thread.sleep(200); drain();
    }

    private static String shortName(UsbDevice d) {
        String n = d.getDeviceName();
        // Gives the last path segment, e.g. "/dev/bus/usb/001/002" becomes "002", or the vendor id
        // when there is no name.
        if (n == null || n.isEmpty()) return "vid" + d.getVendorId();
        int i = n.lastIndexOf('/');
        return i >= 0 ? n.substring(i + 1) : n;
    }

    /**
     * Always spends about 200 ms discarding whatever arrives; it does not stop early on silence.
     */
    private void drain() throws Exception {
        if (port == null) return;
        byte[] buf = new byte[256];
        long end = System.currentTimeMillis() + 200;
        while (System.currentTimeMillis() < end) {
            int n = port.read(buf, 200);
            if (n <= 0) Thread.sleep(15);
        }
    }

    /**
     * Returns null instead of throwing, so a probe can simply move on.
     */
    private String sendQuiet(String c, float t) {
        try { return send(c, t); } catch (Exception e) { return null; }
    }

    @Override public String send(String cmd, float timeoutSec) throws Exception {
        drain();
        byte[] data = (cmd + "\r").getBytes(StandardCharsets.US_ASCII);
        port.write(data, 2000);
        // For example, 2.0f gives a 2000 ms deadline.
        long deadline = System.currentTimeMillis() + (long) (timeoutSec * 1000);
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[64];
        // Stops at 4096 characters even if no prompt has arrived.
        while (System.currentTimeMillis() < deadline && sb.length() < 4096) {
            int n = port.read(buf, 200);
            if (n <= 0) { Thread.sleep(15); continue; }
            sb.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
            // ">" is the ELM prompt and marks the end of a reply.
            if (sb.indexOf(">") >= 0) break;
        }
        return sb.toString().replace(">", "").trim();
    }

    @Override public void close() { try { if (port != null) port.close(); } catch (Exception ignore) {} port = null; }
    @Override public boolean isOpen() { return port != null; }
    @Override public String label() { return label; }
}
