/*
 * Stand-in for an ELM327 adapter plugged into a car (a device, not rebuilt here). Each instance is one
 * adapter with its own settings (echo, linefeeds, protocol); its answers are computed from the Car's
 * state, which several adapters may share. Bytes go in by write(); a carriage return ends a command
 * and queues its reply, which ends with the ">" prompt. listen() serves adapters over TCP (Wi-Fi);
 * ElmShadows wires them to Robolectric's Bluetooth socket and USB connection.
 */
package com.peldelor.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Elm327 {

    /** The vehicle: what its engine computer holds and measures. */
    public static final class Car {
        public volatile boolean keyOn = true;
        /** The protocol number (as in ATSP) the car speaks: 3 is ISO 9141-2. */
        public int protocol = 3;
        public String vin = "1J4GL48K05W616532";
        public String calid = "56044561AC";
        public String cvn = "4F2A9C1E";
        /** Volts with the engine running, and the battery's own at rest with the key off. */
        public double volts = 14.2;
        public double restingVolts = 12.3;
        public final List<String> stored = new ArrayList<>(List.of("P0456"));
        public final List<String> pending = new ArrayList<>(List.of("P0171"));
        public final List<String> permanent = new ArrayList<>(List.of("P0456"));
        /** Mode 01 values in their units, by PID. */
        public final Map<Integer, Double> live = new LinkedHashMap<>();
        /** The code that stored the freeze frame, and the mode 01 values at that moment. */
        public String freezeDtc = "P0456";
        public final Map<Integer, Double> freeze = new HashMap<>();
        /** PID 0101 bytes B-D: continuous monitors, non-continuous supported, non-continuous incomplete. */
        public int continuous = 0x07;
        public int nonContinuousSupported = 0xE5;
        public int nonContinuousIncomplete = 0x01;
        /** Mode 06 results by test id: rows of {component id, value, min, max}. */
        public final Map<Integer, int[][]> mode6 = new HashMap<>();

        public Car() {
            double[][] values = {
                    {0x04, 23.1}, {0x05, 88}, {0x06, 3.1}, {0x07, 16.4}, {0x08, -1.6}, {0x09, 4.7},
                    {0x0B, 34}, {0x0C, 762}, {0x0D, 0}, {0x10, 4.21}, {0x11, 14.5}, {0x14, 0.45},
                    {0x21, 58}, {0x31, 412}, {0x4D, 35}};
            for (double[] v : values) live.put((int) v[0], v[1]);
            double[][] frozen = {{0x04, 41.2}, {0x05, 91}, {0x06, 9.4}, {0x07, 14.1}, {0x0C, 2150}, {0x0D, 72}, {0x11, 22}};
            for (double[] v : frozen) freeze.put((int) v[0], v[1]);
            mode6.put(0x01, new int[][]{{0x11, 0x2D, 0x14, 0x50}});
            mode6.put(0x21, new int[][]{{0x01, 0x38, 0x00, 0x64}});
            mode6.put(0x3C, new int[][]{{0x01, 0x58, 0x00, 0x40}});
        }

        /** Mode 04: codes, freeze frame, MIL and since-clear counters go; monitors start over. */
        synchronized void clear() {
            stored.clear();
            pending.clear();
            freezeDtc = null;
            freeze.clear();
            mode6.clear();
            nonContinuousIncomplete = nonContinuousSupported;
            for (int pid : new int[]{0x21, 0x31, 0x4D}) live.put(pid, 0.0);
        }
    }

    private static final String[] PROTOCOLS = {"AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
            "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)",
            "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)"};

    private final Car car;
    private final StringBuilder line = new StringBuilder();
    private final LinkedBlockingQueue<Byte> replies = new LinkedBlockingQueue<>();
    private boolean echo = true;
    private boolean linefeeds;
    private int protocol;
    private boolean found;
    private volatile boolean closed;

    public Elm327(Car car) {
        this.car = car;
    }

    /** Bytes from the app; each carriage return ends a command and queues its reply. */
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (closed) throw new IOException("Adapter link closed");
        for (int i = off; i < off + len; i++) {
            char c = (char) (b[i] & 0xff);
            if (c == '\r') {
                String reply = respond(line.toString().trim());
                line.setLength(0);
                for (byte x : reply.getBytes(StandardCharsets.US_ASCII)) replies.add(x);
            } else if (c != '\n') {
                line.append(c);
            }
        }
    }

    /** Waits up to timeoutMs for the first reply byte, then takes what has arrived; 0 when none came. */
    public int read(byte[] buf, int off, int len, int timeoutMs) throws IOException {
        if (closed) throw new IOException("Adapter link closed");
        try {
            Byte first = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (first == null) return 0;
            buf[off] = first;
            int n = 1;
            for (Byte b; n < len && (b = replies.poll()) != null; n++) buf[off + n] = b;
            return n;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void close() {
        closed = true;
    }

    /** The adapter as a stream pair, as a serial socket gives it. */
    public InputStream inputStream() {
        return new InputStream() {
            @Override public int available() {
                return replies.size();
            }

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                int n = 0;
                while (n == 0 && !closed) n = Elm327.this.read(b, off, len, 100);
                return n == 0 ? -1 : n;
            }
        };
    }

    public OutputStream outputStream() {
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                Elm327.this.write(new byte[]{(byte) b}, 0, 1);
            }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                Elm327.this.write(b, off, len);
            }
        };
    }

    /** Serves a new adapter on the car to each TCP client on 127.0.0.1:port, as a Wi-Fi adapter does. */
    public static ServerSocket listen(Car car, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(new Elm327(car), s), "elm327-wifi-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "elm327-wifi");
        t.setDaemon(true);
        t.start();
        return server;
    }

    private static void serve(Elm327 elm, Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0; ) {
                elm.write(buf, 0, n);
                for (int m; (m = elm.read(buf, 0, buf.length, 0)) > 0; ) out.write(buf, 0, m);
                out.flush();
            }
        } catch (IOException ignored) {
            // the app closed the link
        }
    }

    /** The reply to one command, with echo, line ends and the prompt. */
    String respond(String command) {
        String cmd = command.toUpperCase(Locale.US).replace(" ", "");
        String body = cmd.isEmpty() ? "" : cmd.startsWith("AT") ? at(cmd.substring(2)) : obd(cmd);
        String eol = linefeeds ? "\r\n" : "\r";
        String out = (echo ? command + eol : "") + body.replace("\r", eol);
        return out + (body.isEmpty() ? "" : eol + eol) + ">";
    }

    private String at(String c) {
        if (c.equals("Z")) {
            echo = true;
            linefeeds = false;
            protocol = 0;
            found = false;
            return "\rELM327 v1.5";
        }
        if (c.equals("I")) return "ELM327 v1.5";
        if (c.equals("E0") || c.equals("E1")) echo = c.endsWith("1");
        else if (c.equals("L0") || c.equals("L1")) linefeeds = c.endsWith("1");
        else if (c.matches("SP[0-9]")) {
            protocol = c.charAt(2) - '0';
            found = false;
        } else if (c.equals("DP")) {
            if (protocol != 0) return PROTOCOLS[protocol];
            return found ? "AUTO, " + PROTOCOLS[car.protocol] : "AUTO";
        } else if (c.equals("RV")) {
            return String.format(Locale.US, "%.1fV", car.keyOn ? car.volts : car.restingVolts);
        } else if (!c.equals("H0")) {
            return "?";
        }
        return "OK";
    }

    private String obd(String cmd) {
        if (!cmd.matches("([0-9A-F]{2})+")) return "?";
        boolean searching = protocol == 0 && !found;
        if (!car.keyOn || (protocol != 0 && protocol != car.protocol)) {
            return (searching ? "SEARCHING...\r" : "") + "UNABLE TO CONNECT";
        }
        found = true;
        String data;
        synchronized (car) {
            data = ecu(cmd);
        }
        return (searching ? "SEARCHING...\r" : "") + (data != null ? data : "NO DATA");
    }

    /** The engine computer's answer in ISO 9141-2 form, or null when it has none. */
    private String ecu(String cmd) {
        int mode = Integer.parseInt(cmd.substring(0, 2), 16);
        int pid = cmd.length() >= 4 ? Integer.parseInt(cmd.substring(2, 4), 16) : -1;
        switch (mode) {
            case 0x01: {
                byte[] v = pid01(pid, car.live);
                return v == null ? null : hex(0x41, pid) + " " + hex(v);
            }
            case 0x02: {
                if (car.freezeDtc == null) return null;
                if (pid == 0x02) return hex(0x42, 0x02) + " " + hex(dtc(car.freezeDtc));
                byte[] v = car.freeze.containsKey(pid) ? pid01(pid, car.freeze) : null;
                return v == null ? null : hex(0x42, pid) + " " + hex(v);
            }
            case 0x03: return codes(0x43, car.stored);
            case 0x04:
                car.clear();
                return "44";
            case 0x06: {
                int[][] tests = car.mode6.get(pid);
                if (tests == null) return null;
                List<String> lines = new ArrayList<>();
                for (int[] t : tests) lines.add(hex(0x46, pid, t[0], t[1] >> 8, t[1] & 0xff, t[2], t[3]));
                return String.join("\r", lines);
            }
            case 0x07: return codes(0x47, car.pending);
            case 0x09: {
                if (pid == 0x02) return info(0x02, car.vin, 20);
                if (pid == 0x04) return info(0x04, car.calid, 16);
                if (pid == 0x06) return hex(0x49, 0x06, 0x01) + " " + hex(unhex(car.cvn));
                return null;
            }
            case 0x0A: return codes(0x4A, car.permanent);
            default: return null; // mode 08 (actuator tests) and the rest: a basic ECU has none
        }
    }

    /** A mode 01 value as the ECU encodes it, or null for a PID the car lacks. */
    private byte[] pid01(int pid, Map<Integer, Double> values) {
        if (pid == 0x00 || pid == 0x20 || pid == 0x40) return supported(pid);
        if (pid == 0x01) {
            int a = (car.stored.isEmpty() ? 0 : 0x80) | car.stored.size();
            return bytes(a, car.continuous, car.nonContinuousSupported, car.nonContinuousIncomplete);
        }
        if (pid == 0x42) return word(Math.round(car.volts * 1000));
        Double v = values.get(pid);
        if (v == null) return null;
        switch (pid) {
            case 0x04: case 0x11: return bytes((int) Math.round(v * 255 / 100));
            case 0x05: return bytes((int) Math.round(v + 40));
            case 0x06: case 0x07: case 0x08: case 0x09: return bytes((int) Math.round(v * 128 / 100 + 128));
            case 0x0C: return word(Math.round(v * 4));
            case 0x10: return word(Math.round(v * 100));
            case 0x14: return bytes((int) Math.round(v * 200), 0xFF);
            case 0x21: case 0x31: case 0x4D: return word(Math.round(v));
            default: return bytes((int) Math.round(v));
        }
    }

    /** The support bitmap for PIDs base+1 .. base+32. */
    private byte[] supported(int base) {
        TreeSet<Integer> pids = new TreeSet<>(car.live.keySet());
        pids.add(0x01);
        pids.add(0x42);
        long mask = 0;
        for (int p : pids) {
            if (p > base && p <= base + 32) mask |= 1L << (32 - (p - base));
        }
        if (pids.last() > base + 32) mask |= 1; // the next range's bitmap is supported too
        return bytes((int) (mask >> 24), (int) (mask >> 16), (int) (mask >> 8), (int) mask);
    }

    /** Up to three codes per line, padded with 00 00, each line led by the mode's echo. */
    private static String codes(int echo, List<String> list) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i == 0 || i < list.size(); i += 3) {
            StringBuilder sb = new StringBuilder(hex(echo));
            for (int j = i; j < i + 3; j++) sb.append(' ').append(hex(j < list.size() ? dtc(list.get(j)) : bytes(0, 0)));
            lines.add(sb.toString());
        }
        return String.join("\r", lines);
    }

    private static byte[] dtc(String code) {
        int letter = "PCBU".indexOf(code.charAt(0));
        int first = letter << 6 | Integer.parseInt(code.substring(1, 3), 16);
        return bytes(first, Integer.parseInt(code.substring(3, 5), 16));
    }

    /** Mode 09 text in numbered 4-byte messages, zero-padded in front to its length. */
    private static String info(int pid, String text, int length) {
        byte[] padded = new byte[length];
        byte[] raw = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(raw, 0, padded, length - raw.length, raw.length);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < length; i += 4) {
            byte[] part = new byte[4];
            System.arraycopy(padded, i, part, 0, 4);
            lines.add(hex(0x49, pid, i / 4 + 1) + " " + hex(part));
        }
        return String.join("\r", lines);
    }

    private static byte[] word(long v) {
        return bytes((int) (v >> 8), (int) v);
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String hex(int... v) {
        return hex(bytes(v));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", x & 0xff));
        return sb.toString();
    }
}
