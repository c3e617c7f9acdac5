/*
 * Holds one process-wide OBD session: the open ELM327 transport, the vehicle chosen from user text
 * or read from the car, the latest trouble codes and readiness result, and an in-memory CSV data
 * log. connect picks a WiFi, Bluetooth or USB transport from a target string, or probes for one,
 * runs BusSearch.initialize, and only then stores the transport. Most diagnostic calls pass
 * requireAdapter and delegate to ObdDiagnostics. Some calls share cached state: readCodes fills
 * lastCodes for guidedTest, readiness caches lastReadiness for driveCycleCoach, and liveSnapshot
 * appends rows while a log is running. The CSV file is written only on export.
 */
package com.peldelor.app.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Singleton OBD session. */
public final class ObdSession {

    /**
     * Created lazily by get, which is synchronized, so concurrent first callers still share one
     * session.
     */
    private static ObdSession instance;
    private final Context appContext;

    /**
     * Set only after a successful initialize in connect and cleared by disconnectQuiet; when it is
     * null or closed, requireAdapter treats the session as offline.
     */
    private ElmTransport adapter;
    /**
     * "generic" means no specific profile. Only Jeep Liberty text selects another profile, and
     * driveCycleCoach receives this value.
     */
    private String vehicleProfile = "generic";
    private String vehicleLabel = "";
    /**
     * Stays empty until user text contains a 17-character VIN or vehicleIdentity reads a non-empty
     * one; disconnecting does not clear it.
     */
    private String vin = "";
    private String port = "";
    private String protocol = "";
    /**
     * False when the adapter link is up but BusSearch did not confirm that the vehicle answers.
     */
    private boolean busOk;
    /**
     * Log lines of the latest connect attempt, cleared at its start and echoed in both the success
     * and the fail replies.
     */
    private final List<String> connectMessages = new ArrayList<>();
    /**
     * Stored codes followed by pending codes from the latest readCodes, kept across disconnects
     * for guidedTest.
     */
    private final List<String> lastCodes = new ArrayList<>();
    /**
     * Null until readiness() first succeeds; driveCycleCoach falls back to it when offline.
     */
    private JSONObject lastReadiness;

    private boolean logging;
    private File logFile;
    /**
     * First element is the CSV header, so sample counts elsewhere are size minus one.
     */
    private final List<String> logRows = new ArrayList<>();
    /**
     * Used only for the elapsed seconds in the status reply.
     */
    private long logStartedAt;

    private ObdSession(Context ctx) {
        // Keeps the application context, which lives as long as this singleton; it serves USB
        // access and the log directories.
        this.appContext = ctx.getApplicationContext();
    }

    public static synchronized ObdSession get(Context ctx) {
        if (instance == null) instance = new ObdSession(ctx);
        return instance;
    }

    /**
     * Reports "offline" when the adapter is null or closed. awaiting_vehicle needs a generic
     * profile and no VIN, so a typed label alone still leaves it true, unlike vehicleIsSet.
     */
    public JSONObject snapshot() {
        JSONObject s = new JSONObject();
        try {
            s.put("status", adapter != null && adapter.isOpen() ? "connected" : "offline");
            s.put("bus_ok", busOk);
            s.put("protocol", protocol != null ? protocol : "");
            s.put("port", port != null ? port : "");
            s.put("vehicle_profile", vehicleProfile);
            s.put("vehicle_label", vehicleLabel);
            s.put("vin", vin);
            boolean awaiting = "generic".equals(vehicleProfile) && (vin == null || vin.isEmpty());
            s.put("awaiting_vehicle", awaiting);
            s.put("logging", logging);
        } catch (Exception ignored) {}
        return s;
    }

    /**
     * A non-generic profile always counts as set. A generic one counts once a VIN or a label
     * exists, including the placeholder label from ensureVehicleForConnect.
     */
    public boolean vehicleIsSet() {
        if ("generic".equals(vehicleProfile)) {
            return (vin != null && !vin.isEmpty())
                || (vehicleLabel != null && !vehicleLabel.isEmpty());
        }
        return true;
    }

    /**
     * Fills in the placeholder label that connect later recognises to add its year/make/model tip.
     */
    public void ensureVehicleForConnect() {
        if (vehicleIsSet()) return;
        vehicleProfile = "generic";
        vehicleLabel = "Generic OBD-II";
    }

    public String getVehicleProfile() { return vehicleProfile; }

    /** Parse user vehicle text; returns a confirm prompt or null. */
    public String setVehicleFromText(String text) {
        String t = text.toLowerCase(Locale.US);
        if (t.contains("jeep") && t.contains("liberty")) {
            vehicleProfile = "jeep_liberty_2006";
            vehicleLabel = "2002-2007 Jeep Liberty (KJ)";
            // The Jeep path keeps any earlier VIN when the text holds none.
            Matcher vm = Pattern.compile("\\b([A-HJ-NPR-Z0-9]{17})\\b", Pattern.CASE_INSENSITIVE).matcher(text);
            if (vm.find()) vin = vm.group(1).toUpperCase(Locale.US);
            return "Got it — " + vehicleLabel + ". Tap Connect when your adapter is ready.";
        }
        Matcher vm = Pattern.compile("\\b([A-HJ-NPR-Z0-9]{17})\\b", Pattern.CASE_INSENSITIVE).matcher(text);
        if (vm.find()) {
            vin = vm.group(1).toUpperCase(Locale.US);
            vehicleProfile = "generic";
            // A matched VIN is always 17 characters long, so taking its first 8 cannot run past
            // the end.
            vehicleLabel = "Vehicle VIN " + vin.substring(0, 8) + "…";
            return "VIN saved. Tap Connect Bluetooth or Connect USB when ready.";
        }
        // Years 1980 to 2029 match. For example, "2012 honda civic lx" gives year 2012, make
        // "honda" and model "civic lx".
        Matcher ym = Pattern.compile(
            "\\b(19[8-9]\\d|20[0-2]\\d)\\s+([a-z][a-z0-9\\-]{1,20})(?:\\s+([a-z0-9][a-z0-9 \\-]{0,30}))?",
            Pattern.CASE_INSENSITIVE).matcher(text.trim());
        // Text that also names a command word, such as "2015 ford connect bluetooth", is left for
        // the command handler rather than read as a vehicle.
        if (ym.find() && !t.matches(".*\\b(connect|bluetooth|usb|wifi|codes|live)\\b.*")) {
            String year = ym.group(1);
            String make = capitalize(ym.group(2));
            // The optional model group may take up to 31 more characters, so trailing words become
            // part of the model.
            String model = ym.group(3) != null ? " " + capitalize(ym.group(3).trim()) : "";
            vehicleProfile = "generic";
            vehicleLabel = year + " " + make + model;
            return "Got it — " + vehicleLabel + ". Tap Connect Bluetooth, USB, or Wi‑Fi.";
        }
        return null;
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and lowercases the rest:
     * "civic lx" becomes "Civic Lx", "BMW" becomes "Bmw", and "f-150" becomes "F-150".
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return "";
        String[] parts = s.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) out.append(p.substring(1).toLowerCase(Locale.US));
        }
        return out.toString();
    }

    public JSONObject connect(String target, BusSearch.StatusCb onStatus) {
        disconnectQuiet();
        connectMessages.clear();
        ElmTransport transport = null;
        try {
            if (target == null || target.isEmpty()) target = autoTarget();
            if (target == null) {
                return fail("No adapters found. Join WiFi OBD hotspot, pair Bluetooth, or plug USB OTG.");
            }

            String tl = target.toLowerCase(Locale.US);
            // The WiFi test runs first, so a target containing both "wifi" and "usb" is treated as
            // WiFi.
            if (tl.startsWith("wifi://") || tl.contains("wifi") || tl.startsWith("192.168.")) {
                String host = WifiElm.DEFAULT_HOST;
                int wp = WifiElm.DEFAULT_PORT;
                if (tl.startsWith("wifi://") || tl.startsWith("192.168.")) {
                    String[] hp = target.substring(tl.startsWith("wifi://") ? 7 : 0).split(":");
                    host = hp[0];
                    if (hp.length > 1) wp = Integer.parseInt(hp[1]);
                }
                if (onStatus != null) onStatus.onStatus("WiFi ELM327 @ " + host + "…");
                WifiElm wifi = new WifiElm(host, wp);
                transport = wifi;
                // transport is assigned before open, so the catch block can close a link that
                // opened partly and then failed.
                wifi.open();
            } else if (tl.startsWith("bt://") || tl.contains("bluetooth") || tl.equals("bt")) {
                if (onStatus != null) onStatus.onStatus("Looking for Bluetooth OBD / vLinker…");
                BluetoothDevice dev;
                try {
                    // A bt:// target with an address (as listAdapters gives) names that bonded device.
                    dev = tl.length() > 5 && tl.startsWith("bt://")
                            ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice(target.substring(5).toUpperCase(Locale.US))
                            : BluetoothElm.findElmDevice();
                } catch (SecurityException e) {
                    // Missing Bluetooth permission surfaces from getRemoteDevice or findElmDevice
                    // as SecurityException and is reworded for the user.
                    throw new Exception("Bluetooth permission required — allow Nearby devices, then tap Connect Bluetooth.");
                }
                if (dev == null) {
                    // No device found: the reply carries BluetoothElm's paired-device hint as its
                    // text.
                    throw new Exception(BluetoothElm.listPairedHint());
                }
                if (onStatus != null) {
                    String n = dev.getName() != null ? dev.getName() : "adapter";
                    onStatus.onStatus("Connecting to " + n + "…");
                }
                BluetoothElm bt = new BluetoothElm(dev);
                transport = bt;
                bt.open();
            } else if (tl.startsWith("usb://") || tl.contains("usb")) {
                if (onStatus != null) onStatus.onStatus("USB OTG — looking for vLinker / ELM…");
                UsbElm elm = new UsbElm(appContext);
                transport = elm;
                elm.open();
            } else {
                // Unknown target: try WiFi, then Bluetooth, then USB.
                if (WifiElm.ping(WifiElm.DEFAULT_HOST, WifiElm.DEFAULT_PORT)) {
                    return connect(WifiElm.DEFAULT_TARGET, onStatus);
                }
                BluetoothDevice dev = BluetoothElm.findElmDevice();
                if (dev != null) return connect("bt://", onStatus);
                return connect("usb://", onStatus);
            }

            if (onStatus != null) onStatus.onStatus("Initializing ELM327…");
            // Session fields are set only after initialization returns, so a throw there leaves
            // adapter null and closes the link. A link whose bus check fails is still kept and
            // reported with ok true and bus_ok false.
            BusSearch.Result bus = BusSearch.initialize(transport, onStatus);
            // Only a successful initialize contributes log lines; on a throw the fail reply
            // carries the list as cleared at the start.
            connectMessages.addAll(bus.log);
            this.adapter = transport;
            this.port = transport.label();
            this.protocol = bus.protocolName;
            this.busOk = bus.ok;

            JSONObject ok = new JSONObject();
            ok.put("ok", true);
            ok.put("bus_ok", busOk);
            ok.put("messages", new JSONArray(connectMessages));
            String how = busOk
                ? "I'm linked — " + port + " · " + protocol + ". Ask me to read codes or stream live."
                : "Adapter linked on " + port + " but the car isn't talking yet. Key ON (engine off is fine), then try again or ask for codes.";
            // The tip appears only for the placeholder label set by ensureVehicleForConnect.
            if ("Generic OBD-II".equals(vehicleLabel)) {
                how += " Tip: tell me year/make/model anytime for better guidance.";
            }
            ok.put("text", how);
            return ok;
        } catch (Exception e) {
            // Closes only this attempt's transport; the previous adapter was already released by
            // disconnectQuiet.
            if (transport != null) transport.close();
            return fail(e.getMessage() != null ? e.getMessage() : "Connect failed");
        }
    }

    /**
     * Uses the same probe order as connect's unknown-target fallback and never returns null. USB
     * is the last resort and is not probed.
     */
    private String autoTarget() {
        if (WifiElm.ping(WifiElm.DEFAULT_HOST, WifiElm.DEFAULT_PORT)) return WifiElm.DEFAULT_TARGET;
        if (BluetoothElm.findElmDevice() != null) return "bt://";
        return "usb://";
    }

    public JSONObject disconnect() {
        disconnectQuiet();
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true);
            o.put("text", "Disconnected from adapter.");
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Close errors are swallowed so the fields are always reset. Vehicle identity, cached codes,
     * readiness and log rows survive.
     */
    private void disconnectQuiet() {
        try { if (adapter != null) adapter.close(); } catch (Exception ignored) {}
        adapter = null;
        port = "";
        protocol = "";
        busOk = false;
    }

    /**
     * lastCodes is cleared before parsing, so a result without a data object leaves it empty. A
     * parse error keeps the codes added so far, and duplicates between stored and pending are
     * kept.
     */
    public JSONObject readCodes() throws Exception {
        requireAdapter();
        JSONObject result = ObdDiagnostics.readCodes(adapter);
        lastCodes.clear();
        try {
            JSONObject data = result.optJSONObject("data");
            if (data != null) {
                JSONArray stored = data.optJSONArray("stored");
                JSONArray pending = data.optJSONArray("pending");
                if (stored != null) for (int i = 0; i < stored.length(); i++) lastCodes.add(stored.getString(i));
                if (pending != null) for (int i = 0; i < pending.length(); i++) lastCodes.add(pending.getString(i));
            }
        } catch (Exception ignored) {}
        return result;
    }

    public JSONObject liveSnapshot() throws Exception {
        requireAdapter();
        JSONObject r = ObdDiagnostics.liveSnapshot(adapter);
        // While logging, each snapshot adds one CSV row per item in its data array, so the log
        // grows only as often as callers poll.
        if (logging) appendLogRow(r.optJSONArray("data"));
        return r;
    }

    /**
     * Takes a single snapshot and marks it with stream and interval fields; it schedules no repeat
     * itself.
     */
    public JSONObject liveStream() throws Exception {
        JSONObject r = liveSnapshot();
        r.put("stream", true);
        r.put("interval_ms", 2000);
        r.put("text", "Live stream started (refresh ~every 2s).\n\n" + r.optString("text"));
        return r;
    }

    public JSONObject readiness() throws Exception {
        requireAdapter();
        lastReadiness = ObdDiagnostics.readiness(adapter);
        return lastReadiness;
    }

    /**
     * Delegates only, so lastCodes still holds the codes read before clearing until readCodes runs
     * again.
     */
    public JSONObject clearCodes() throws Exception {
        requireAdapter();
        return ObdDiagnostics.clearCodes(adapter);
    }

    public JSONObject freezeFrame() throws Exception {
        requireAdapter();
        return ObdDiagnostics.freezeFrame(adapter);
    }

    public JSONObject freezeDelta() throws Exception {
        requireAdapter();
        return ObdDiagnostics.freezeDelta(adapter);
    }

    public JSONObject mode6() throws Exception {
        requireAdapter();
        return ObdDiagnostics.mode6(adapter);
    }

    public JSONObject vehicleIdentity() throws Exception {
        requireAdapter();
        JSONObject r = ObdDiagnostics.vehicleIdentity(adapter);
        String v = r.optString("vin");
        // A read VIN replaces the stored one only when non-empty; the profile and label stay as
        // they were.
        if (v != null && !v.isEmpty()) vin = v;
        return r;
    }

    public JSONObject batteryTest() throws Exception {
        requireAdapter();
        return ObdDiagnostics.batteryTest(adapter);
    }

    public JSONObject fuelHealth() throws Exception {
        requireAdapter();
        return ObdDiagnostics.fuelHealth(adapter);
    }

    /**
     * Refreshes readiness when connected. If the refresh throws, or the session is offline, it
     * uses the cached result, which is null if readiness never succeeded.
     */
    public JSONObject driveCycleCoach() throws Exception {
        JSONObject ready = lastReadiness;
        if (adapter != null && adapter.isOpen()) {
            try { ready = readiness(); } catch (Exception ignored) {}
        }
        return ObdDiagnostics.driveCycleCoach(ready, vehicleProfile);
    }

    /**
     * Actions are case-insensitive: start, stop, export, and anything else (including null)
     * reports status. Only start needs a live connection.
     */
    public JSONObject dataLog(String action) throws Exception {
        String a = action != null ? action.toLowerCase(Locale.US) : "status";
        JSONObject out = new JSONObject();
        if ("start".equals(a)) {
            requireAdapter();
            // Falls back to the internal files directory when the external logs directory can't be
            // created.
            File dir = new File(appContext.getExternalFilesDir(null), "logs");
            if (!dir.exists() && !dir.mkdirs()) {
                dir = new File(appContext.getFilesDir(), "logs");
                dir.mkdirs();
            }
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // The file name comes from the start time, but nothing is written until export.
            // Starting again discards any rows not yet exported.
            logFile = new File(dir, "fred_log_" + stamp + ".csv");
            logRows.clear();
            logRows.add("timestamp,label,value,unit,cmd");
            logging = true;
            logStartedAt = System.currentTimeMillis();
            out.put("ok", true);
            out.put("logging", true);
            out.put("path", logFile.getAbsolutePath());
            out.put("text", "Data log started → " + logFile.getName() + ". Live snapshots will append rows.");
            return out;
        }
        if ("stop".equals(a)) {
            logging = false;
            out.put("ok", true);
            out.put("logging", false);
            // max(0, …) yields 0 before any start, when the list is empty. With the header plus 12
            // samples, size 13 reports 12 rows.
            out.put("rows", Math.max(0, logRows.size() - 1));
            out.put("path", logFile != null ? logFile.getAbsolutePath() : "");
            out.put("text", "Data log stopped (" + Math.max(0, logRows.size() - 1) + " samples). Say export log to save CSV.");
            return out;
        }
        if ("export".equals(a)) {
            if (logFile == null || logRows.isEmpty()) {
                out.put("ok", false);
                out.put("text", "No log to export — say start log first.");
                return out;
            }
            // Rewrites the whole file from memory each time. Rows are kept after export, so a
            // second export writes the same content again. An I/O error propagates to the caller.
            try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8)) {
                for (String row : logRows) {
                    w.write(row);
                    w.write("\n");
                }
            }
            // Export also ends logging, so later snapshots no longer add rows.
            logging = false;
            out.put("ok", true);
            out.put("path", logFile.getAbsolutePath());
            out.put("rows", Math.max(0, logRows.size() - 1));
            out.put("text", "Log exported: " + logFile.getAbsolutePath());
            return out;
        }
        out.put("ok", true);
        out.put("logging", logging);
        out.put("rows", Math.max(0, logRows.size() - 1));
        out.put("path", logFile != null ? logFile.getAbsolutePath() : "");
        // Elapsed seconds are computed only while logging and are 0 otherwise.
        long secs = logging ? (System.currentTimeMillis() - logStartedAt) / 1000L : 0;
        out.put("text", logging
            ? "Logging active (" + Math.max(0, logRows.size() - 1) + " samples, " + secs + "s)."
            : (logFile != null
                ? "Log idle — last file " + logFile.getName() + " (" + Math.max(0, logRows.size() - 1) + " samples)."
                : "No active data log. Say start log."));
        return out;
    }

    /** Full health check: identity → codes → since clear → readiness → live → battery → fuel. */
    public JSONObject smartScan() throws Exception {
        requireAdapter();
        StringBuilder sb = new StringBuilder();
        sb.append("# FRED smart scan / health check\n");
        // Prefers the readable label and falls back to the profile name when no label is set.
        sb.append("Vehicle: ").append(vehicleLabel.isEmpty() ? vehicleProfile : vehicleLabel).append("\n");
        sb.append("Port: ").append(port).append(" · ").append(protocol).append("\n\n");

        JSONObject identity = null;
        JSONObject codes = null;
        JSONObject sinceClear = null;
        JSONObject ready = null;
        JSONObject live = null;
        JSONObject battery = null;
        JSONObject fuel = null;

        try {
            identity = vehicleIdentity();
            sb.append("## Identity\n").append(identity.optString("text")).append("\n\n");
        } catch (Exception e) {
            sb.append("## Identity\n").append(e.getMessage()).append("\n\n");
        }
        try {
            codes = readCodes();
            sb.append("## Codes\n").append(codes.optString("text")).append("\n\n");
        } catch (Exception e) {
            sb.append("## Codes\n").append(e.getMessage()).append("\n\n");
        }
        try {
            sinceClear = sinceClear();
            sb.append("## Since clear\n").append(sinceClear.optString("text")).append("\n\n");
        } catch (Exception e) {
            sb.append("## Since clear\n").append(e.getMessage()).append("\n\n");
        }
        try {
            ready = readiness();
            sb.append("## Readiness\n").append(ready.optString("text")).append("\n\n");
        } catch (Exception e) {
            sb.append("## Readiness\n").append(e.getMessage()).append("\n\n");
        }
        try {
            live = liveSnapshot();
            sb.append("## Live\n").append(live.optString("text")).append("\n\n");
        } catch (Exception e) {
            sb.append("## Live\n").append(e.getMessage()).append("\n\n");
        }
        try {
            battery = batteryTest();
            sb.append("## Battery\n").append(battery.optString("text")).append("\n\n");
        } catch (Exception e) {
            sb.append("## Battery\n").append(e.getMessage()).append("\n\n");
        }
        try {
            fuel = fuelHealth();
            sb.append("## Fuel health\n").append(fuel.optString("text")).append("\n");
        } catch (Exception e) {
            sb.append("## Fuel health\n").append(e.getMessage()).append("\n");
        }

        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("text", sb.toString().trim());
        // A failed step leaves its variable null, and org.json's put with null removes the name,
        // so that key is absent.
        out.put("identity", identity);
        out.put("codes", codes);
        out.put("since_clear", sinceClear);
        out.put("readiness", ready);
        out.put("live", live);
        out.put("battery", battery);
        out.put("fuel", fuel);
        return out;
    }

    /** Alias for smartScan. */
    public JSONObject healthCheck() throws Exception {
        return smartScan();
    }

    public JSONObject sinceClear() throws Exception {
        requireAdapter();
        return ObdDiagnostics.sinceClear(adapter);
    }

    public JSONObject pidMap() throws Exception {
        requireAdapter();
        return ObdDiagnostics.pidMap(adapter);
    }

    public JSONObject bodyControl(String command) throws Exception {
        requireAdapter();
        return ObdDiagnostics.bodyControl(adapter, command);
    }

    public JSONObject actuator(String command, boolean confirmed) throws Exception {
        requireAdapter();
        return ObdDiagnostics.actuator(adapter, command, confirmed);
    }

    /**
     * A lighter report that reads codes, then live data, then readiness. It returns only the
     * combined text, without the section objects.
     */
    public JSONObject scanReport() throws Exception {
        requireAdapter();
        StringBuilder sb = new StringBuilder();
        sb.append("# FRED scan report\n");
        sb.append("Vehicle: ").append(vehicleLabel.isEmpty() ? vehicleProfile : vehicleLabel).append("\n");
        sb.append("Port: ").append(port).append(" · ").append(protocol).append("\n\n");
        try {
            JSONObject codes = readCodes();
            sb.append("## Codes\n").append(codes.optString("text")).append("\n\n");
        } catch (Exception e) {
            sb.append("## Codes\n").append(e.getMessage()).append("\n\n");
        }
        try {
            JSONObject live = liveSnapshot();
            sb.append("## Live\n").append(live.optString("text")).append("\n\n");
        } catch (Exception e) {
            sb.append("## Live\n").append(e.getMessage()).append("\n\n");
        }
        try {
            JSONObject ready = readiness();
            sb.append("## Readiness\n").append(ready.optString("text")).append("\n");
        } catch (Exception e) {
            sb.append("## Readiness\n").append(e.getMessage()).append("\n");
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("text", sb.toString().trim());
        return out;
    }

    public JSONObject guidedTest(String system) throws Exception {
        boolean connected = adapter != null && adapter.isOpen();
        // Passes a copy of lastCodes, so the callee cannot change the session's list. It works
        // offline, using the connected flag only to inform the guidance.
        return ObdDiagnostics.guidedTest(system, new ArrayList<>(lastCodes), connected);
    }

    public boolean isConnected() {
        return adapter != null && adapter.isOpen();
    }

    /** WiFi / Bluetooth bonded / USB adapter options. */
    public JSONObject listAdapters() {
        JSONArray adapters = new JSONArray();
        try {
            boolean wifiOk = WifiElm.ping(WifiElm.DEFAULT_HOST, WifiElm.DEFAULT_PORT);
            JSONObject wifi = new JSONObject();
            wifi.put("kind", "wifi");
            wifi.put("id", WifiElm.DEFAULT_TARGET);
            wifi.put("label", "WiFi ELM327 @ " + WifiElm.DEFAULT_HOST + ":" + WifiElm.DEFAULT_PORT);
            wifi.put("tag", "wifi");
            wifi.put("reachable", wifiOk);
            adapters.put(wifi);

            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt != null) {
                try {
                    for (BluetoothDevice d : bt.getBondedDevices()) {
                        JSONObject row = new JSONObject();
                        row.put("kind", "bluetooth");
                        row.put("id", "bt://" + d.getAddress());
                        String name = d.getName() != null ? d.getName() : d.getAddress();
                        row.put("label", "Bluetooth: " + name);
                        row.put("tag", "bt");
                        row.put("reachable", true);
                        adapters.put(row);
                    }
                } catch (SecurityException ignored) {}
            }

            JSONObject usb = new JSONObject();
            usb.put("kind", "usb");
            usb.put("id", "usb://");
            usb.put("label", "USB OTG (vLinker / ELM serial)");
            usb.put("tag", "usb");
            usb.put("reachable", JSONObject.NULL);
            adapters.put(usb);
        } catch (Exception e) {
            // partial list
        }
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            out.put("adapters", adapters);
            out.put("text", adapters.length() > 0
                ? "Found " + adapters.length() + " adapter option(s)."
                : "No adapters found — join WiFi hotspot, pair BT, or plug USB OTG.");
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Every row of one snapshot shares a single local timestamp at second resolution. A parse
     * error stops at that item but keeps the rows already added.
     */
    private void appendLogRow(JSONArray data) {
        if (data == null) return;
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = data.getJSONObject(i);
                logRows.add(String.format(Locale.US, "%s,%s,%s,%s,%s",
                    ts, csv(row.optString("label")), row.opt("value"), csv(row.optString("unit")), csv(row.optString("cmd"))));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Quotes a field holding a comma or double quote and doubles the inner quotes, so 5"x becomes
     * "5""x".
     */
    private static String csv(String s) {
        if (s == null) return "";
        if (s.contains(",") || s.contains("\"")) return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    private ElmTransport requireAdapter() throws Exception {
        // Checks isOpen as well as null, so a link that dropped after connect also counts as not
        // connected.
        if (adapter == null || !adapter.isOpen()) {
            throw new Exception("Not connected — say connect first.");
        }
        return adapter;
    }

    /**
     * Attaches connectMessages as gathered so far, so connect failures return whatever
     * initialization log exists.
     */
    private JSONObject fail(String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("text", msg);
            o.put("messages", new JSONArray(connectMessages));
        } catch (Exception ignored) {}
        return o;
    }
}
