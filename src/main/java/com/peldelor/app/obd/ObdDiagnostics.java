/*
 * Runs OBD-II diagnostic requests through an ElmTransport and turns each text reply into a
 * JSONObject that carries an ok flag, a readable text and, for most readers, structured data. Each
 * public reader sends its requests one after another with elm.send. It then hands the replies to
 * shared helpers: extractHexAfter and decodeDtcs flatten a reply into hex digit pairs and cut it
 * at the expected echo, while parsePid and parseTwoByte apply per-PID formulas. freezeDelta builds
 * on freezeFrame, and driveCycleCoach consumes the object readiness returns. The only state shared
 * between calls is the code description table, which is filled once in a static block.
 */
package com.peldelor.app.obd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OBD-II diagnostic readers + decoders for ELM327 adapters.
 */
public final class ObdDiagnostics {

    /**
     * Code description table keyed by five-character upper-case codes, the form decodeDtcs
     * produces. describe upper-cases a code before the lookup, and a code missing from the table
     * is shown without a description. Nothing in this class writes to the table after the static
     * block.
     */
    private static final Map<String, String> DTC_DESC = new HashMap<>();
    static {
        // Entries cover all four code families decodeDtcs can produce (P, C, B and U). Adding a
        // code here is enough for its description to appear in readCodes lines and as a generic
        // guidedTest title.
        DTC_DESC.put("P0100", "MAF circuit malfunction");
        DTC_DESC.put("P0101", "MAF range/performance");
        DTC_DESC.put("P0102", "MAF circuit low input");
        DTC_DESC.put("P0103", "MAF circuit high input");
        DTC_DESC.put("P0105", "MAP/baro circuit malfunction");
        DTC_DESC.put("P0106", "MAP/baro range/performance");
        DTC_DESC.put("P0107", "MAP/baro circuit low input");
        DTC_DESC.put("P0108", "MAP/baro circuit high input");
        DTC_DESC.put("P0110", "Intake air temp circuit malfunction");
        DTC_DESC.put("P0111", "Intake air temp range/performance");
        DTC_DESC.put("P0112", "Intake air temp — low input");
        DTC_DESC.put("P0113", "Intake air temp — high input");
        DTC_DESC.put("P0115", "Coolant temp circuit malfunction");
        DTC_DESC.put("P0116", "Coolant temp range/performance");
        DTC_DESC.put("P0117", "Coolant temp — low input");
        DTC_DESC.put("P0118", "Coolant temp — high input");
        DTC_DESC.put("P0120", "Throttle/pedal position sensor A malfunction");
        DTC_DESC.put("P0121", "Throttle/pedal position sensor A range/performance");
        DTC_DESC.put("P0122", "Throttle/pedal position sensor A low input");
        DTC_DESC.put("P0123", "Throttle/pedal position sensor A high input");
        DTC_DESC.put("P0125", "Insufficient coolant temp for closed loop");
        DTC_DESC.put("P0128", "Coolant thermostat below regulating temp");
        DTC_DESC.put("P0130", "O2 sensor circuit malfunction (B1S1)");
        DTC_DESC.put("P0131", "O2 sensor low voltage (B1S1)");
        DTC_DESC.put("P0132", "O2 sensor high voltage (B1S1)");
        DTC_DESC.put("P0133", "O2 sensor slow response (B1S1)");
        DTC_DESC.put("P0134", "O2 sensor no activity (B1S1)");
        DTC_DESC.put("P0135", "O2 sensor heater malfunction (B1S1)");
        DTC_DESC.put("P0136", "O2 sensor circuit malfunction (B1S2)");
        DTC_DESC.put("P0137", "O2 sensor low voltage (B1S2)");
        DTC_DESC.put("P0138", "O2 sensor high voltage (B1S2)");
        DTC_DESC.put("P0140", "O2 sensor no activity (B1S2)");
        DTC_DESC.put("P0141", "O2 sensor heater malfunction (B1S2)");
        DTC_DESC.put("P0150", "O2 sensor circuit malfunction (B2S1)");
        DTC_DESC.put("P0155", "O2 sensor heater malfunction (B2S1)");
        DTC_DESC.put("P0161", "O2 sensor heater malfunction (B2S2)");
        DTC_DESC.put("P0170", "Fuel trim malfunction (Bank 1)");
        DTC_DESC.put("P0171", "System too lean (Bank 1)");
        DTC_DESC.put("P0172", "System too rich (Bank 1)");
        DTC_DESC.put("P0174", "System too lean (Bank 2)");
        DTC_DESC.put("P0175", "System too rich (Bank 2)");
        DTC_DESC.put("P0201", "Injector circuit — cylinder 1");
        DTC_DESC.put("P0202", "Injector circuit — cylinder 2");
        DTC_DESC.put("P0203", "Injector circuit — cylinder 3");
        DTC_DESC.put("P0204", "Injector circuit — cylinder 4");
        DTC_DESC.put("P0300", "Random/multiple misfire");
        DTC_DESC.put("P0301", "Cylinder 1 misfire");
        DTC_DESC.put("P0302", "Cylinder 2 misfire");
        DTC_DESC.put("P0303", "Cylinder 3 misfire");
        DTC_DESC.put("P0304", "Cylinder 4 misfire");
        DTC_DESC.put("P0305", "Cylinder 5 misfire");
        DTC_DESC.put("P0306", "Cylinder 6 misfire");
        DTC_DESC.put("P0307", "Cylinder 7 misfire");
        DTC_DESC.put("P0308", "Cylinder 8 misfire");
        DTC_DESC.put("P0325", "Knock sensor 1 circuit malfunction");
        DTC_DESC.put("P0335", "Crankshaft position sensor A malfunction");
        DTC_DESC.put("P0340", "Camshaft position sensor malfunction");
        DTC_DESC.put("P0341", "Camshaft position sensor range/performance");
        DTC_DESC.put("P0351", "Ignition coil A circuit malfunction");
        DTC_DESC.put("P0352", "Ignition coil B circuit malfunction");
        DTC_DESC.put("P0353", "Ignition coil C circuit malfunction");
        DTC_DESC.put("P0354", "Ignition coil D circuit malfunction");
        DTC_DESC.put("P0400", "EGR flow malfunction");
        DTC_DESC.put("P0401", "EGR flow insufficient");
        DTC_DESC.put("P0402", "EGR flow excessive");
        DTC_DESC.put("P0404", "EGR position performance");
        DTC_DESC.put("P0420", "Catalyst efficiency below threshold (Bank 1)");
        DTC_DESC.put("P0430", "Catalyst efficiency below threshold (Bank 2)");
        DTC_DESC.put("P0440", "EVAP system malfunction");
        DTC_DESC.put("P0441", "EVAP incorrect purge flow");
        DTC_DESC.put("P0442", "EVAP small leak");
        DTC_DESC.put("P0443", "EVAP purge control valve circuit");
        DTC_DESC.put("P0446", "EVAP vent control circuit");
        DTC_DESC.put("P0455", "EVAP gross leak");
        DTC_DESC.put("P0456", "EVAP very small leak");
        DTC_DESC.put("P0457", "EVAP leak — fuel cap loose/off");
        DTC_DESC.put("P0460", "Fuel level sensor circuit malfunction");
        DTC_DESC.put("P0463", "Fuel level sensor high input");
        DTC_DESC.put("P0500", "Vehicle speed sensor malfunction");
        DTC_DESC.put("P0505", "Idle control system malfunction");
        DTC_DESC.put("P0506", "Idle RPM lower than expected");
        DTC_DESC.put("P0507", "Idle RPM higher than expected");
        DTC_DESC.put("P0520", "Oil pressure sensor circuit malfunction");
        DTC_DESC.put("P0562", "System voltage low");
        DTC_DESC.put("P0563", "System voltage high");
        DTC_DESC.put("P0600", "Serial communication link malfunction");
        DTC_DESC.put("P0601", "Internal control module memory checksum error");
        DTC_DESC.put("P0606", "ECM/PCM processor fault");
        DTC_DESC.put("P0700", "Transmission control system malfunction");
        DTC_DESC.put("P0705", "Transmission range sensor circuit malfunction");
        DTC_DESC.put("P0715", "Input/turbine speed sensor circuit malfunction");
        DTC_DESC.put("P0717", "Input/turbine speed sensor no signal");
        DTC_DESC.put("P0720", "Output speed sensor circuit malfunction");
        DTC_DESC.put("P0730", "Incorrect gear ratio");
        DTC_DESC.put("P0740", "Torque converter clutch circuit malfunction");
        DTC_DESC.put("P1000", "OBD systems not ready (Ford)");
        DTC_DESC.put("B0001", "Driver frontal stage 1 deployment control");
        DTC_DESC.put("B0028", "Right side airbag deployment control");
        DTC_DESC.put("C0035", "Left front wheel speed sensor circuit");
        DTC_DESC.put("C0040", "Right front wheel speed sensor circuit");
        DTC_DESC.put("C1234", "ABS wheel speed sensor fault");
        DTC_DESC.put("U0100", "Lost communication with ECM/PCM");
        DTC_DESC.put("U0101", "Lost communication with TCM");
        DTC_DESC.put("U0121", "Lost communication with ABS module");
        DTC_DESC.put("U0140", "Lost communication with body control module");
        DTC_DESC.put("U0155", "Lost communication with instrument cluster");
        DTC_DESC.put("U1000", "SCP (J1850) invalid or missing data");
    }

    /**
     * No instances: every entry point is static and receives the transport or earlier results as
     * arguments, so the class keeps no per-connection state.
     */
    private ObdDiagnostics() {}

    /**
     * Sends the clear request 04 once and judges success only from the reply text. A reply
     * containing ERROR, UNABLE or a question mark counts as a failure, and its trimmed text is
     * returned. Any other reply, an empty one included, counts as cleared.
     */
    public static JSONObject clearCodes(ElmTransport elm) throws Exception {
        String resp = elm.send("04", 8f);
        // Upper-casing first lets mixed-case adapter messages match the upper-case markers below.
        String up = resp.toUpperCase(Locale.US);
        boolean ok = !(up.contains("ERROR") || up.contains("UNABLE") || up.contains("?"));
        JSONObject out = new JSONObject();
        out.put("ok", ok);
        out.put("text", ok ? "Trouble codes cleared. MIL may stay on until a drive cycle completes."
                : "Clear failed: " + resp.trim());
        return out;
    }

    /**
     * Reads stored (03), pending (07) and permanent (0A) codes in that order, each decoded against
     * its own reply echo. A NO DATA or unreachable reply for one list therefore leaves only that
     * list empty. Every code also gets a display line from describe, e.g. P0171 becomes "P0171
     * System too lean (Bank 1)".
     */
    public static JSONObject readCodes(ElmTransport elm) throws Exception {
        List<String> stored = decodeDtcs(elm.send("03", 8f), "43");
        List<String> pending = decodeDtcs(elm.send("07", 8f), "47");
        List<String> permanent = decodeDtcs(elm.send("0A", 8f), "4A");
        JSONArray storedLines = new JSONArray();
        for (String c : stored) storedLines.put(describe(c));
        JSONArray pendingLines = new JSONArray();
        for (String c : pending) pendingLines.put(describe(c));
        JSONArray permanentLines = new JSONArray();
        for (String c : permanent) permanentLines.put(describe(c));

        JSONObject data = new JSONObject();
        data.put("stored", new JSONArray(stored));
        data.put("pending", new JSONArray(pending));
        data.put("permanent", new JSONArray(permanent));
        data.put("stored_lines", storedLines);
        // Pending and permanent display lists get a single "(none)" entry when empty, while
        // stored_lines stays an empty array. The plain code arrays above are never padded.
        data.put("pending_lines", pendingLines.length() > 0 ? pendingLines : new JSONArray().put("(none)"));
        data.put("permanent_lines", permanentLines.length() > 0 ? permanentLines : new JSONArray().put("(none)"));

        // Permanent codes are left out of the count: one stored and one pending code give "Found 2
        // active code(s)." however many permanent codes were read.
        int total = stored.size() + pending.size();
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("text", total > 0 ? "Found " + total + " active code(s)." : "No trouble codes stored.");
        out.put("data", data);
        return out;
    }

    public static JSONObject liveSnapshot(ElmTransport elm) throws Exception {
        // Each row holds the request, label, expected reply echo and unit. The request string also
        // selects the decoding formula in parsePid, so a new row yields values only if parsePid
        // has a branch for that request.
        String[][] pids = {
                {"010C", "Engine RPM", "410C", "rpm"},
                {"010D", "Vehicle speed", "410D", "km/h"},
                {"0105", "Coolant temp", "4105", "°C"},
                {"0104", "Engine load", "4104", "%"},
                {"0111", "Throttle position", "4111", "%"},
                {"0110", "MAF air flow", "4110", "g/s"},
                {"0142", "Module voltage", "4142", "V"},
                {"0106", "STFT Bank 1", "4106", "%"},
                {"0107", "LTFT Bank 1", "4107", "%"},
                {"010B", "MAP", "410B", "kPa"}
        };
        JSONArray rows = new JSONArray();
        for (String[] pid : pids) {
            // A PID that the ECU does not answer, or whose reply lacks the echo, is skipped rather
            // than failing the snapshot. For that reason ok is always true here, even when rows
            // ends up empty.
            String resp = elm.send(pid[0], 4f);
            Double val = parsePid(resp, pid[2], pid[0]);
            if (val == null) continue;
            JSONObject row = new JSONObject();
            row.put("label", pid[1]);
            row.put("value", val);
            row.put("unit", pid[3]);
            row.put("cmd", pid[0]);
            rows.put(row);
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("text", "Live snapshot");
        out.put("data", rows);
        return out;
    }

    /**
     * Decodes the four status bytes A to D of the 0101 reply. A holds the MIL flag and the stored
     * code count. B selects spark or compression ignition and carries three continuous monitors. C
     * and D carry eight non-continuous monitors as supported and not-complete bit masks. The
     * returned object feeds driveCycleCoach through data.incomplete.
     */
    public static JSONObject readiness(ElmTransport elm) throws Exception {
        String resp = elm.send("0101", 6f).toUpperCase(Locale.US);
        JSONObject data = new JSONObject();
        JSONArray monitors = new JSONArray();
        JSONArray incomplete = new JSONArray();
        boolean mil = false;
        int dtcCount = 0;
        String hex = extractHexAfter(resp, "4101");
        // At least eight hex digits, four bytes, must follow the 4101 echo. A shorter reply, a
        // NODATA reply or a missing echo skips decoding, leaving mil false and dtcCount 0.
        if (hex != null && hex.length() >= 8) {
            try {
                int a = Integer.parseInt(hex.substring(0, 2), 16);
                // Example: A = 0x83 gives mil true and dtcCount 3, and A = 0x00 gives MIL off with
                // no codes.
                mil = (a & 0x80) != 0;
                dtcCount = a & 0x7f;
                int b = Integer.parseInt(hex.substring(2, 4), 16);
                // Bit 3 of B clear selects the spark-ignition name lists, and set selects the
                // compression-ignition lists. With B = 0x07 the spark lists are used.
                boolean spark = (b & 0x08) == 0;
                String[] sparkNames = {"Misfire", "Fuel system", "Components", "Catalyst",
                        "Heated catalyst", "Evap system", "Secondary air", "O2 sensor",
                        "O2 heater", "EGR/VVT"};
                String[] dieselNames = {"Misfire", "Fuel system", "Components", "NMHC cat",
                        "NOx/SCR", "Boost pressure", "Exhaust gas sensor", "PM filter", "EGR/VVT"};
                String[] names = spark ? sparkNames : dieselNames;
                int c = hex.length() >= 6 ? Integer.parseInt(hex.substring(4, 6), 16) : 0;
                int d = hex.length() >= 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 0;
                // Continuous monitors: byte B bits 0-2 = supported, bits 4-6 = not complete
                for (int i = 0; i < 3 && i < names.length; i++) {
                    boolean supported = (b & (1 << i)) != 0;
                    // An unsupported monitor is reported as ready, so the ready flag must be read
                    // together with supported. Example: B = 0x17 makes Misfire supported but not
                    // complete, so Misfire lands in incomplete, while Fuel system and Components
                    // are ready.
                    boolean ready = (b & (1 << (i + 4))) == 0;
                    monitors.put(monitor(names[i], ready || !supported, supported));
                    if (supported && !ready) incomplete.put(names[i]);
                }
                // Non-continuous monitors: byte C = supported, byte D = not complete
                String[] nonContNames = spark ? new String[]{"Catalyst", "Heated catalyst", "Evap system", "Secondary air", "A/C refrigerant", "O2 sensor", "O2 heater", "EGR/VVT"}
                        : new String[]{"NMHC cat", "NOx/SCR", "—", "Boost pressure", "—", "Exhaust gas sensor", "PM filter", "EGR/VVT"};
                // Bit i of C and bit i of D both map to nonContNames[i]. With the spark list, C =
                // 0x01 and D = 0x01 mark Catalyst supported and incomplete, while C = 0x01 and D =
                // 0x00 mark it complete.
                for (int i = 0; i < 8; i++) {
                    boolean supported = (c & (1 << i)) != 0;
                    boolean ready = (d & (1 << i)) == 0;
                    String name = i < nonContNames.length ? nonContNames[i] : ("Monitor " + i);
                    // A "—" slot marks a reserved bit in the diesel list, and that bit is not
                    // reported at all.
                    if ("—".equals(name)) continue;
                    // Each supported non-continuous monitor adds one entry, and so does each
                    // unsupported one, unless its slot is reserved.
                    monitors.put(monitor(name, ready || !supported, supported));
                    if (supported && !ready) incomplete.put(name);
                }
            } catch (Exception ignored) {}
        }
        // When nothing could be decoded, seven generic monitors are listed as not supported, and
        // the result is not ok: the ECU gave no readiness to report.
        boolean decoded = monitors.length() > 0;
        if (!decoded) {
            for (String n : new String[]{"Misfire", "Fuel system", "Components", "Catalyst", "EGR system", "O2 sensor", "Evap system"}) {
                monitors.put(monitor(n, true, false));
            }
        }
        // mil_on and dtc_count keep their defaults of false and 0 when nothing was decoded, so
        // they are only meaningful when ok is true.
        data.put("mil_on", mil);
        data.put("dtc_count", dtcCount);
        data.put("monitors", monitors);
        data.put("incomplete", incomplete);

        JSONObject out = new JSONObject();
        out.put("ok", decoded);
        // Picks one of three outcomes: nothing decoded, every supported monitor complete, or a
        // count of incomplete monitors that includes continuous and non-continuous ones alike.
        out.put("text", !decoded
                ? "Readiness: no monitor status from the ECU (0101) — key ON, then try again."
                : incomplete.length() == 0
                ? "Readiness: all supported monitors complete."
                : "Readiness: " + incomplete.length() + " monitor(s) still incomplete.");
        out.put("data", data);
        return out;
    }

    /**
     * Asks 0202 for the code that set the freeze frame, then requests each freeze-frame PID in
     * mode 02. Each value is decoded with the formula of the matching mode 01 command in the last
     * column, because parsePid picks its formula by command and has no mode 02 branches. The same
     * column is kept as live_cmd so freezeDelta can request the live value.
     */
    public static JSONObject freezeFrame(ElmTransport elm) throws Exception {
        String firstDtc = null;
        // Only the first decoded code is kept, since the loop breaks on its first pass. firstDtc
        // stays null when the reply yields no codes, and the dtc key is then an empty string.
        for (String c : decodeDtcs(elm.send("0202", 6f), "4202")) {
            firstDtc = c;
            break;
        }
        String[][] pids = {
                {"020C", "Engine RPM", "420C", "rpm", "010C"},
                {"020D", "Vehicle speed", "420D", "km/h", "010D"},
                {"0205", "Coolant temp", "4205", "°C", "0105"},
                {"0204", "Engine load", "4204", "%", "0104"},
                {"0211", "Throttle position", "4211", "%", "0111"},
                {"0206", "STFT Bank 1", "4206", "%", "0106"},
                {"0207", "LTFT Bank 1", "4207", "%", "0107"}
        };
        JSONArray frames = new JSONArray();
        for (String[] pid : pids) {
            String resp = elm.send(pid[0], 4f);
            // pid[4] is passed as the command, so 020C is decoded as 010C: bytes 1A F8 after the
            // echo give (26 × 256 + 248) / 4 = 1726 rpm.
            Double val = parsePid(resp, pid[2], pid[4]);
            if (val == null) continue;
            JSONObject row = new JSONObject();
            row.put("pid", pid[0]);
            row.put("label", pid[1]);
            row.put("value", val);
            row.put("unit", pid[3]);
            row.put("live_cmd", pid[4]);
            frames.put(row);
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("dtc", firstDtc != null ? firstDtc : "");
        out.put("frames", frames);
        StringBuilder text = new StringBuilder("Freeze frame");
        // The " for P0xxx" part is added only when a code was decoded.
        if (firstDtc != null && !firstDtc.isEmpty()) text.append(" for ").append(firstDtc);
        text.append(":\n");
        if (frames.length() == 0) {
            text.append("No freeze frame data (common if codes were cleared).");
        } else {
            for (int i = 0; i < frames.length(); i++) {
                JSONObject f = frames.getJSONObject(i);
                text.append(f.optString("label")).append(": ").append(f.opt("value")).append(" ")
                        .append(f.optString("unit")).append("\n");
            }
        }
        // Trimming removes the newline written after the last row.
        out.put("text", text.toString().trim());
        return out;
    }

    /**
     * Runs a full freezeFrame first, so every mode 02 request finishes before any live request is
     * sent. It then requests each frame's live_cmd in mode 01 and reports live minus frozen. Rows
     * whose live read fails are dropped, and ok stays true even when nothing could be compared.
     */
    public static JSONObject freezeDelta(ElmTransport elm) throws Exception {
        JSONObject freeze = freezeFrame(elm);
        JSONArray frames = freeze.optJSONArray("frames");
        JSONArray deltas = new JSONArray();
        StringBuilder text = new StringBuilder("Freeze vs live:\n");
        if (frames == null || frames.length() == 0) {
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("dtc", freeze.optString("dtc"));
            out.put("deltas", deltas);
            out.put("text", "No freeze frame to compare — read codes first or the frame was cleared.");
            return out;
        }
        for (int i = 0; i < frames.length(); i++) {
            JSONObject f = frames.getJSONObject(i);
            String liveCmd = f.optString("live_cmd");
            if (liveCmd.isEmpty()) continue;
            // The live echo is built from the command by swapping the mode: 010C keeps "0C" and
            // becomes 410C.
            String echo = "41" + liveCmd.substring(2);
            String resp = elm.send(liveCmd, 4f);
            Double live = parsePid(resp, echo, liveCmd);
            if (live == null) continue;
            // A missing or non-numeric frozen value reads as NaN, and that row is skipped.
            double frozen = f.optDouble("value", Double.NaN);
            if (Double.isNaN(frozen)) continue;
            // The difference is rounded to one decimal. Live 85.0 °C against frozen 92.0 °C gives
            // -7.0. Live 50.2 % against frozen 47.1 % gives 3.1, which the text prints with a
            // leading plus sign.
            double delta = Math.round((live - frozen) * 10.0) / 10.0;
            JSONObject row = new JSONObject();
            row.put("label", f.optString("label"));
            row.put("freeze", frozen);
            row.put("live", live);
            row.put("delta", delta);
            row.put("unit", f.optString("unit"));
            deltas.put(row);
            text.append(f.optString("label")).append(": freeze ").append(frozen).append(" → live ").append(live)
                    .append(" (Δ ").append(delta > 0 ? "+" : "").append(delta).append(" ")
                    .append(f.optString("unit")).append(")\n");
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("dtc", freeze.optString("dtc"));
        out.put("deltas", deltas);
        // When frames existed but no row could be compared, a fixed sentence replaces the
        // header-only text.
        out.put("text", deltas.length() == 0 ? "Could not compare freeze frame to live PIDs." : text.toString().trim());
        return out;
    }

    /**
     * Queries a fixed list of test IDs with one request each, formed as 06 followed by the ID. It
     * skips replies that contain NO DATA, ERROR or UNABLE, or that are empty, and merges the
     * parsed results of all replies into one tests array. A test without a passed flag prints as
     * PASS, and the raw fallback entries print their min and max as null.
     */
    public static JSONObject mode6(ElmTransport elm) throws Exception {
        String[] tids = {"01", "02", "21", "31", "3C", "3D", "A2", "A3", "B2"};
        JSONArray tests = new JSONArray();
        StringBuilder text = new StringBuilder("Mode 6 test results:\n");
        for (String tid : tids) {
            String resp = elm.send("06" + tid, 5f);
            // Spaces are removed before matching so that a spaced NO DATA reply is caught as
            // NODATA, and a whitespace-only reply counts as empty.
            String up = resp.toUpperCase(Locale.US).replace(" ", "");
            if (up.contains("NODATA") || up.contains("ERROR") || up.contains("UNABLE") || up.isEmpty()) continue;
            List<JSONObject> parsed = parseMode6(resp, tid);
            for (JSONObject t : parsed) {
                tests.put(t);
                boolean passed = t.optBoolean("passed", true);
                text.append(String.format(Locale.US, "TID %s CID %s: %s (min %s max %s) %s\n",
                        t.optString("tid"), t.optString("cid"), t.opt("value"),
                        t.opt("min"), t.opt("max"), passed ? "PASS" : "FAIL"));
            }
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("tests", tests);
        out.put("text", tests.length() == 0
                ? "Mode 6 returned no data — common on older ISO9141 vehicles or when monitors haven't run."
                : text.toString().trim());
        return out;
    }

    // --- Vehicle identity --------------------------------------------------

    public static JSONObject vehicleIdentity(ElmTransport elm) throws Exception {
        // Sends three requests in order. The VIN (0902) and calibration ID (0904) are decoded as
        // printable ASCII, and the calibration verification number (0906) is kept as hex. Each
        // value is null when its echo is missing, and a null value is written as an empty string.
        String vin = decodeVin(elm.send("0902", 8f));
        String calid = decodeAsciiInfo(elm.send("0904", 8f), "4904");
        String cvn = decodeHexInfo(elm.send("0906", 6f), "4906");

        // A VIN made only of eight or more F characters is blanked and flagged, so the text
        // explains the reply instead of showing it as a VIN.
        boolean chryslerQuirk = vin != null && vin.matches("F{8,}");
        if (chryslerQuirk) vin = "";

        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("vin", vin != null ? vin : "");
        out.put("calid", calid != null ? calid : "");
        out.put("cvn", cvn != null ? cvn : "");
        out.put("chrysler_vin_quirk", chryslerQuirk);

        StringBuilder text = new StringBuilder("Vehicle identity:\n");
        if (chryslerQuirk) {
            text.append("VIN: (ECU returns FFFFFFFF — normal on many 2000s Chrysler/Jeep PCMs)\n");
        } else if (vin != null && !vin.isEmpty()) {
            text.append("VIN: ").append(vin).append("\n");
        } else {
            text.append("VIN: not reported\n");
        }
        // Empty and missing CALID or CVN values both print as n/a.
        text.append("CALID: ").append(calid != null && !calid.isEmpty() ? calid : "n/a").append("\n");
        text.append("CVN: ").append(cvn != null && !cvn.isEmpty() ? cvn : "n/a");
        out.put("text", text.toString());
        return out;
    }

    // --- Battery / charging ------------------------------------------------

    public static JSONObject batteryTest(ElmTransport elm) throws Exception {
        // Prefers the ECU module voltage from 0142, e.g. 37 5C gives 14172 / 1000 = 14.172 V. It
        // falls back to the adapter's own ATRV reading, and both raw readings are returned
        // whichever one was used.
        Double moduleV = parsePid(elm.send("0142", 4f), "4142", "0142");
        // ATRV is sent even when the module voltage was read, so atrv_raw always holds the
        // adapter's trimmed reply.
        String atrv = elm.send("ATRV", 3f).trim();
        Double adapterV = parseVoltageString(atrv);
        double v = moduleV != null ? moduleV : (adapterV != null ? adapterV : Double.NaN);

        String assessment;
        String advice;
        // Bands are tested in ascending order, each with a strict upper limit except the last.
        // 11.8 falls in resting_or_key_on, 12.6 in idle_borderline, 14.172 and exactly 15.0 in
        // charging_ok, and 15.1 in over_voltage.
        if (Double.isNaN(v)) {
            assessment = "unknown";
            advice = "Could not read module or adapter voltage.";
        } else if (v < 11.8) {
            assessment = "low";
            advice = "Battery looks low — charge/test before diagnosing weird codes.";
        } else if (v < 12.4) {
            assessment = "resting_or_key_on";
            advice = "Typical key-ON / resting range. Start the engine to check charging.";
        } else if (v < 13.2) {
            assessment = "idle_borderline";
            advice = "Borderline for running — confirm alternator output at idle (~13.5–14.7V).";
        } else if (v <= 15.0) {
            assessment = "charging_ok";
            advice = "Charging system looks healthy.";
        } else {
            assessment = "over_voltage";
            advice = "Voltage high — check regulator/alternator before leaving loads on.";
        }

        JSONObject out = new JSONObject();
        out.put("ok", !Double.isNaN(v));
        out.put("module_voltage", moduleV != null ? moduleV : JSONObject.NULL);
        out.put("adapter_voltage", adapterV != null ? adapterV : JSONObject.NULL);
        out.put("atrv_raw", atrv);
        out.put("state", assessment);
        out.put("advice", advice);
        // With no voltage there is no number to format, so the text is just the advice sentence.
        out.put("text", Double.isNaN(v) ? advice
                : String.format(Locale.US, "Battery/charging: %.2f V (%s). %s", v, assessment, advice));
        return out;
    }

    // --- Fuel health --------------------------------------------------------

    public static JSONObject fuelHealth(ElmTransport elm) throws Exception {
        // Sends five requests in a row: short and long term trims for both banks, then the bank 1
        // sensor 1 oxygen voltage. Each one that fails comes back null and is written as JSON
        // null.
        Double stftB1 = parsePid(elm.send("0106", 4f), "4106", "0106");
        Double ltftB1 = parsePid(elm.send("0107", 4f), "4107", "0107");
        Double stftB2 = parsePid(elm.send("0108", 4f), "4108", "0108");
        Double ltftB2 = parsePid(elm.send("0109", 4f), "4109", "0109");
        Double o2B1 = parsePid(elm.send("0114", 4f), "4114", "0114");

        String state = "healthy";
        List<String> notes = new ArrayList<>();
        // Only long term trims set the state, with a ±15 % limit. Bank 2 is checked after bank 1
        // and overwrites its state: LTFT B1 +18 % with LTFT B2 -17 % ends as rich, while both
        // notes are kept.
        if (ltftB1 != null && ltftB1 > 15) {
            state = "lean";
            notes.add("LTFT B1 high — vacuum leak, MAF, or fuel delivery.");
        } else if (ltftB1 != null && ltftB1 < -15) {
            state = "rich";
            notes.add("LTFT B1 low — rich condition (injector, fuel pressure, sensor).");
        }
        if (ltftB2 != null && ltftB2 > 15) {
            state = "lean";
            notes.add("LTFT B2 high — check Bank 2 intake/fuel.");
        } else if (ltftB2 != null && ltftB2 < -15) {
            state = "rich";
            notes.add("LTFT B2 low — Bank 2 rich.");
        }
        // A short term swing beyond 20 % either way only adds a note and leaves the state
        // unchanged.
        if (stftB1 != null && Math.abs(stftB1) > 20) {
            notes.add("STFT B1 swinging hard — watch while reproducing the symptom.");
        }
        if (notes.isEmpty()) notes.add("Fuel trims look reasonable.");

        JSONObject data = new JSONObject();
        data.put("stft_b1", stftB1 != null ? stftB1 : JSONObject.NULL);
        data.put("ltft_b1", ltftB1 != null ? ltftB1 : JSONObject.NULL);
        data.put("stft_b2", stftB2 != null ? stftB2 : JSONObject.NULL);
        data.put("ltft_b2", ltftB2 != null ? ltftB2 : JSONObject.NULL);
        data.put("o2_b1s1", o2B1 != null ? o2B1 : JSONObject.NULL);
        data.put("assessment", state);

        // Only the four trims appear in the text. The oxygen sensor value is reported only in
        // data.
        StringBuilder text = new StringBuilder("Fuel health: ").append(state).append("\n");
        if (stftB1 != null) text.append(String.format(Locale.US, "STFT B1: %.1f%%\n", stftB1));
        if (ltftB1 != null) text.append(String.format(Locale.US, "LTFT B1: %.1f%%\n", ltftB1));
        if (stftB2 != null) text.append(String.format(Locale.US, "STFT B2: %.1f%%\n", stftB2));
        if (ltftB2 != null) text.append(String.format(Locale.US, "LTFT B2: %.1f%%\n", ltftB2));
        for (String n : notes) text.append("• ").append(n).append("\n");

        JSONObject out = new JSONObject();
        // ok depends only on the bank 1 trims, so a vehicle that answers only the bank 2 PIDs
        // reports ok false.
        out.put("ok", stftB1 != null || ltftB1 != null);
        out.put("data", data);
        out.put("text", text.toString().trim());
        return out;
    }

    // --- Since clear --------------------------------------------------------

    public static JSONObject sinceClear(ElmTransport elm) throws Exception {
        // Each reading is the two-byte value A × 256 + B taken as is, e.g. 01 2C gives 300. The
        // keys carry km and minutes as units, and ok is true when at least one of the three PIDs
        // answered.
        Double distClear = parseTwoByte(elm.send("0131", 4f), "4131");
        Double timeMil = parseTwoByte(elm.send("014D", 4f), "414D");
        Double distMil = parseTwoByte(elm.send("0121", 4f), "4121");

        JSONObject data = new JSONObject();
        data.put("distance_since_clear_km", distClear != null ? distClear : JSONObject.NULL);
        data.put("mil_on_minutes", timeMil != null ? timeMil : JSONObject.NULL);
        data.put("distance_with_mil_km", distMil != null ? distMil : JSONObject.NULL);

        boolean any = distClear != null || timeMil != null || distMil != null;
        StringBuilder text = new StringBuilder("Since codes cleared:\n");
        if (distClear != null) text.append(String.format(Locale.US, "Distance since clear: %.0f km\n", distClear));
        if (timeMil != null) text.append(String.format(Locale.US, "MIL-on run time: %.0f min\n", timeMil));
        if (distMil != null) text.append(String.format(Locale.US, "Distance with MIL on: %.0f km\n", distMil));
        if (!any) text.append("ECU did not report distance/time-since-clear PIDs (0131/014D/0121) — not supported on this vehicle.");

        JSONObject out = new JSONObject();
        out.put("ok", any);
        out.put("data", data);
        out.put("text", text.toString().trim());
        return out;
    }

    // --- PID support map ----------------------------------------------------

    public static JSONObject pidMap(ElmTransport elm) throws Exception {
        // The four bytes after 4100 form a 32-bit mask whose most significant bit stands for PID
        // 01 and least significant bit for PID 20.
        String resp = elm.send("0100", 6f);
        String hex = extractHexAfter(resp.toUpperCase(Locale.US), "4100");
        JSONArray supported = new JSONArray();
        JSONObject out = new JSONObject();
        if (hex != null && hex.length() >= 8) {
            try {
                // The mask is parsed as a long so that a mask with the top bit set stays positive.
                // Example: BE 1F A8 13 starts with BE = 1011 1110, so the list begins 0101, 0103,
                // 0104, 0105, 0106, 0107.
                long mask = Long.parseLong(hex.substring(0, 8), 16);
                for (int i = 0; i < 32; i++) {
                    if ((mask & (1L << (31 - i))) != 0) {
                        supported.put(String.format(Locale.US, "01%02X", i + 1));
                    }
                }
            } catch (Exception ignored) {}
            // ok is true whenever at least four bytes followed the echo, even if the mask is all
            // zero. Only a missing echo, a NODATA reply or a short reply gives ok false.
            out.put("ok", true);
            out.put("supported", supported);
            // Only the first twelve PIDs are spelled out in the text, and joinFirst marks any
            // remainder with an ellipsis.
            out.put("text", supported.length() > 0
                    ? "ECU supports " + supported.length() + " PID(s) in Mode 01 range 01-20: " + joinFirst(supported, 12)
                    : "PID support probe returned no supported PIDs in range 01-20.");
            return out;
        }
        out.put("ok", false);
        out.put("supported", supported);
        out.put("text", "ECU did not respond to the PID support probe (Mode 01 PID 00) — "
                + "adapter may be idle or unsupported.");
        return out;
    }

    // --- Body control (notify-only) -----------------------------------------

    public static JSONObject bodyControl(ElmTransport elm, String command) throws Exception {
        // Never uses the transport. It always answers ok false and supported false, and echoes the
        // requested command (empty when null) so the caller can report what was refused.
        JSONObject out = new JSONObject();
        out.put("ok", false);
        out.put("supported", false);
        out.put("command", command != null ? command : "");
        out.put("text", "Body control (locks, windows, BCM) isn't available over generic OBD-II — "
                + "it needs vehicle-specific proprietary CAN frames a basic ELM327 adapter can't safely send. "
                + "Not supported on this adapter/vehicle combo.");
        return out;
    }

    /**
     * Joins at most n entries with commas and appends ", …" only when entries were left out. With
     * 15 entries and n = 12 it shows twelve plus the ellipsis; with exactly 12 there is no
     * ellipsis.
     */
    private static String joinFirst(JSONArray arr, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(arr.length(), n); i++) {
            if (i > 0) sb.append(", ");
            sb.append(arr.optString(i));
        }
        if (arr.length() > n) sb.append(", …");
        return sb.toString();
    }

    /**
     * Works on the reply with spaces removed but line breaks kept. It reads the first four
     * characters after the echo as bytes A and B, and returns null when the echo is missing, fewer
     * than four characters follow, or they are not hex.
     */
    private static Double parseTwoByte(String resp, String echo) {
        String s = resp.toUpperCase(Locale.US).replace(" ", "");
        int idx = s.indexOf(echo);
        if (idx < 0) return null;
        String hex = s.substring(idx + echo.length());
        if (hex.length() < 4) return null;
        try {
            return (double) (Integer.parseInt(hex.substring(0, 2), 16) * 256
                    + Integer.parseInt(hex.substring(2, 4), 16));
        } catch (Exception ignored) {
            return null;
        }
    }

    // --- Drive-cycle coach ---------------------------------------------------

    public static JSONObject driveCycleCoach(JSONObject readinessResult, String vehicleProfile) throws Exception {
        // Needs no adapter: it reads only data.incomplete from the object readiness returned. A
        // null result, missing data or a missing array leaves the incomplete list empty, and the
        // plain step list is used.
        JSONArray incomplete = new JSONArray();
        if (readinessResult != null) {
            JSONObject data = readinessResult.optJSONObject("data");
            if (data != null) {
                JSONArray inc = data.optJSONArray("incomplete");
                if (inc != null) incomplete = inc;
            }
        }
        JSONArray steps = new JSONArray();
        steps.put("Cold start after sitting 8+ hours (or overnight).");
        steps.put("Idle in Park/Neutral 2–3 minutes with A/C off.");
        steps.put("Steady cruise 45–55 mph for 5–10 minutes (highway if possible).");
        steps.put("Decelerate without braking where safe, then city stop-and-go 10 minutes.");
        steps.put("Avoid clearing codes mid-cycle — that resets monitors.");
        // The profile check is a case-insensitive substring match, and a match appends one extra
        // step after the general ones.
        if (vehicleProfile != null && vehicleProfile.toLowerCase(Locale.US).contains("jeep")) {
            steps.put("Jeep Liberty (KJ): EVAP often needs a full tank + several warm drives; catalyst wants steady cruise after coolant is hot.");
        }
        if (incomplete.length() > 0) {
            // Incomplete monitor names are joined into one line, e.g. "Focus incomplete: Catalyst,
            // Evap system".
            StringBuilder focus = new StringBuilder("Focus incomplete: ");
            for (int i = 0; i < incomplete.length(); i++) {
                if (i > 0) focus.append(", ");
                focus.append(incomplete.getString(i));
            }
            // The focus line goes first, ahead of the cold start.
            JSONArray focused = new JSONArray().put(focus.toString());
            for (int i = 0; i < steps.length(); i++) focused.put(steps.get(i));
            steps = focused;
        }
        StringBuilder text = new StringBuilder("Drive cycle coach:\n");
        for (int i = 0; i < steps.length(); i++) {
            // Numbering starts at 1 and counts the focus line when it is present.
            text.append(i + 1).append(". ").append(steps.getString(i)).append("\n");
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("incomplete", incomplete);
        out.put("steps", steps);
        out.put("text", text.toString().trim());
        return out;
    }

    // --- Actuator (guarded) --------------------------------------------------

    public static JSONObject actuator(ElmTransport elm, String command, boolean confirm) throws Exception {
        // Command text is matched as lower-case substrings. A null command becomes empty and falls
        // through to the purge-on branch.
        String cmd = command != null ? command.toLowerCase(Locale.US) : "";
        JSONObject out = new JSONObject();
        // Nothing is sent without confirm. The caller gets needs_confirm and the phrases to
        // repeat, and must call again with confirm true.
        if (!confirm) {
            out.put("ok", false);
            out.put("needs_confirm", true);
            out.put("text", "Actuator commands can move parts. Say \"confirm purge on\", "
                    + "\"confirm purge off\", or \"confirm purge cycle\" to proceed.");
            return out;
        }
        String elmCmd;
        String label;
        // "off" is tested before "cycle", so "confirm purge cycle off" sends 08. "cycle" and any
        // other text send the same 0801 request and differ only in the label returned.
        if (cmd.contains("off")) {
            elmCmd = "08";
            label = "purge off / Mode 08 stop attempt";
        } else if (cmd.contains("cycle")) {
            elmCmd = "0801";
            label = "purge cycle attempt";
        } else {
            elmCmd = "0801";
            label = "purge on attempt";
        }
        String resp = elm.send(elmCmd, 6f);
        String up = resp.toUpperCase(Locale.US).replace(" ", "");
        // Unlike clearCodes, NO DATA here also counts as unsupported; spaces are removed first.
        boolean unsupported = up.contains("NODATA") || up.contains("ERROR")
                || up.contains("UNABLE") || up.contains("?");
        // ok only reflects whether the reply text shows a rejection; it does not report whether
        // any part moved.
        out.put("ok", !unsupported);
        out.put("command", label);
        out.put("raw", resp.trim());
        out.put("text", unsupported
                ? "Mode 08 actuator not supported on this ECU/adapter (common on basic ELM327). "
                + "Use a bi-directional tool or listen/feel the purge valve manually."
                : "Actuator command sent (" + label + "). Listen for the purge click; "
                + "if nothing happens, the ECU ignored Mode 08.");
        return out;
    }

    // --- Guided test ---------------------------------------------------------

    public static JSONObject guidedTest(String codeHint, List<String> lastCodes, boolean connected) throws Exception {
        // Needs no adapter: the code comes from pickGuidedCode, and the steps come from fixed
        // prefix families. The connected flag only changes the heading line and is echoed back in
        // the result.
        String code = pickGuidedCode(codeHint, lastCodes);
        JSONObject out = new JSONObject();
        if (code == null) {
            out.put("ok", false);
            out.put("code", "");
            out.put("steps", new JSONArray());
            out.put("text", "Which code? Say guided test P0171, or read codes first.");
            return out;
        }
        JSONArray steps = new JSONArray();
        String title;
        // Families are chosen by prefix: P017x lean, P030x misfire, P042x and P043x catalyst,
        // P044x and P045x EVAP. Anything else gets generic steps titled by describe, e.g. P0340
        // gets the title "P0340 Camshaft position sensor malfunction".
        if (code.startsWith("P017")) {
            title = "Lean condition";
            steps.put("Check for vacuum leaks (intake boots, PCV, brake booster).");
            steps.put("Inspect MAF — dirty? unplugged? aftermarket filter?");
            steps.put("Watch short/long fuel trims with stream live.");
            steps.put("Confirm fuel pressure if trims stay high.");
        } else if (code.startsWith("P030")) {
            title = "Misfire";
            steps.put("Note which cylinder (or random).");
            steps.put("Swap coil/plug to see if misfire follows.");
            steps.put("Check injector pulse and compression if it stays.");
            steps.put("Watch RPM and load while reproducing.");
        } else if (code.startsWith("P042") || code.startsWith("P043")) {
            title = "Catalyst efficiency";
            steps.put("Confirm no exhaust leaks before the cat.");
            steps.put("Check upstream/downstream O2 activity.");
            steps.put("Fix misfires or lean codes first — they fake cat codes.");
            steps.put("Only replace cat after root cause is fixed.");
        } else if (code.startsWith("P044") || code.startsWith("P045")) {
            title = "EVAP leak";
            steps.put("Click the gas cap — reseat or replace if worn.");
            steps.put("Smoke-test EVAP lines if cap is good.");
            steps.put("Listen for purge valve stuck open.");
        } else {
            title = describe(code);
            steps.put("Look up service info for " + code + ".");
            steps.put("Inspect related connectors and vacuum/exhaust leaks.");
            steps.put("Say stream live while reproducing the symptom.");
            steps.put("Say freeze frame for conditions when it set.");
        }
        out.put("ok", true);
        out.put("code", code);
        out.put("title", title);
        out.put("steps", steps);
        out.put("connected", connected);
        StringBuilder text = new StringBuilder("Guided test — ").append(code).append(": ").append(title).append("\n");
        text.append(connected ? "(Connected checklist)\n\n" : "(Offline checklist)\n\n");
        for (int i = 0; i < steps.length(); i++) {
            text.append(i + 1).append(". ").append(steps.getString(i)).append("\n");
        }
        out.put("text", text.toString().trim());
        return out;
    }

    /**
     * Flattens the reply into hex pairs, cuts after the first "46" found, and reads fixed
     * 12-character records. Each record holds the test ID (1 byte), component ID (1 byte), value
     * (2 bytes), min (1 byte) and max (1 byte). defaultTid is used only for the raw fallback
     * entry.
     */
    private static List<JSONObject> parseMode6(String resp, String defaultTid) {
        List<JSONObject> out = new ArrayList<>();
        String joined = resp.replace("\r", " ").replace("\n", " ").toUpperCase(Locale.US);
        StringBuilder hex = new StringBuilder();
        Pattern p = Pattern.compile("[0-9A-F]{2}");
        Matcher m = p.matcher(joined);
        while (m.find()) hex.append(m.group());
        String s = hex.toString();
        int idx = s.indexOf("46");
        if (idx >= 0) s = s.substring(idx + 2);
        // Example record 010A012310F0: TID 01, CID 0A, value 0x0123 = 291, min 0x10 = 16, max 0xF0
        // = 240, so passed is true. Trailing characters shorter than a full record are ignored.
        for (int i = 0; i + 11 < s.length(); i += 12) {
            try {
                String tid = s.substring(i, i + 2);
                String cid = s.substring(i + 2, i + 4);
                int value = Integer.parseInt(s.substring(i + 4, i + 8), 16);
                int min = Integer.parseInt(s.substring(i + 8, i + 10), 16);
                int max = Integer.parseInt(s.substring(i + 10, i + 12), 16);
                // When max reads below min and at least 14 characters remain from the record
                // start, min is reread as two bytes and max as up to two bytes after it. The loop
                // still advances by 12 characters.
                if (i + 13 < s.length() && max < min) {
                    min = Integer.parseInt(s.substring(i + 8, i + 12), 16);
                    max = Integer.parseInt(s.substring(i + 12, Math.min(i + 16, s.length())), 16);
                }
                JSONObject t = new JSONObject();
                t.put("tid", tid.isEmpty() ? defaultTid : tid);
                t.put("cid", cid);
                t.put("value", value);
                t.put("min", min);
                t.put("max", max);
                t.put("passed", value >= min && value <= max);
                out.add(t);
            } catch (Exception ignored) {}
        }
        // A single raw entry is added only when no record was parsed, which with hex-only input
        // means 4 to 11 characters remained after the cut. Its value is that hex string, its
        // limits are null and passed is true.
        if (out.isEmpty() && s.length() >= 4) {
            try {
                JSONObject t = new JSONObject();
                t.put("tid", defaultTid);
                // The second byte of the remaining hex is used as the component ID.
                t.put("cid", s.length() >= 4 ? s.substring(2, 4) : "00");
                t.put("value", s);
                t.put("min", JSONObject.NULL);
                t.put("max", JSONObject.NULL);
                t.put("passed", true);
                t.put("raw", resp.trim());
                out.add(t);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Keeps only the characters a VIN may contain, digits and upper-case letters other than I, O
     * and Q, and returns the first 17. A shorter non-empty result is returned as it is, and an
     * empty one as null.
     */
    private static String decodeVin(String resp) {
        String ascii = decodeAsciiInfo(resp, "4902");
        if (ascii == null) return null;
        String cleaned = ascii.replaceAll("[^A-HJ-NPR-Z0-9]", "");
        if (cleaned.length() >= 17) return cleaned.substring(0, 17);
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * When an even number of hex characters longer than one byte follows the echo, a first byte
     * from 1 to 39 is treated as a count and dropped. Example: 49 02 01 31 47 31 leaves 01314731;
     * the 01 is dropped, and 31 47 31 decode to "1G1".
     */
    private static String decodeAsciiInfo(String resp, String echo) {
        String hex = extractHexAfter(resp.toUpperCase(Locale.US), echo);
        if (hex == null || hex.length() < 2) return null;
        if (hex.length() % 2 == 0 && hex.length() > 2) {
            try {
                int maybeCount = Integer.parseInt(hex.substring(0, 2), 16);
                if (maybeCount > 0 && maybeCount < 40) hex = hex.substring(2);
            } catch (Exception ignored) {}
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            // Each later line of a multi-line reply repeats the echo and its line number; skip both.
            if (hex.startsWith(echo, i)) { i += echo.length(); continue; }
            try {
                int v = Integer.parseInt(hex.substring(i, i + 2), 16);
                // Bytes outside printable ASCII 32 to 126, such as 00 padding, are dropped rather
                // than replaced.
                if (v >= 32 && v < 127) sb.append((char) v);
            } catch (Exception ignored) {}
        }
        // Trimming can leave an empty string. decodeVin turns that into null, and vehicleIdentity
        // prints an empty CALID as n/a.
        return sb.toString().trim();
    }

    /**
     * Keeps the data as hex text. A first byte from 1 to 8 is dropped as a count, and the rest is
     * cut to 16 characters, eight bytes. Example: 01 A1 B2 C3 D4 after the echo gives A1B2C3D4.
     */
    private static String decodeHexInfo(String resp, String echo) {
        String hex = extractHexAfter(resp.toUpperCase(Locale.US), echo);
        if (hex == null || hex.isEmpty()) return null;
        if (hex.length() > 2) {
            try {
                int maybeCount = Integer.parseInt(hex.substring(0, 2), 16);
                if (maybeCount > 0 && maybeCount <= 8) hex = hex.substring(2);
            } catch (Exception ignored) {}
        }
        return hex.length() > 16 ? hex.substring(0, 16) : hex;
    }

    /**
     * Turns line breaks into spaces and returns null for any reply containing the text NODATA. It
     * then concatenates every non-overlapping pair of adjacent hex-digit characters, so spaced and
     * unspaced replies flatten alike. The result is whatever follows the first echo match,
     * possibly empty, or null when the echo never appears.
     */
    private static String extractHexAfter(String resp, String echo) {
        String joined = resp.replace("\r", " ").replace("\n", " ").toUpperCase(Locale.US);
        if (joined.contains("NODATA")) return null;
        Pattern p = Pattern.compile("[0-9A-F]{2}");
        Matcher m = p.matcher(joined);
        StringBuilder hex = new StringBuilder();
        while (m.find()) hex.append(m.group());
        String s = hex.toString();
        String e = echo.replace(" ", "").toUpperCase(Locale.US);
        int idx = s.indexOf(e);
        if (idx < 0) return null;
        return s.substring(idx + e.length());
    }

    /**
     * Returns the first unsigned decimal number in the text, so "12.6V" gives 12.6. A null reply
     * or one with no digits gives null.
     */
    private static Double parseVoltageString(String atrv) {
        if (atrv == null) return null;
        Matcher m = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)").matcher(atrv);
        if (m.find()) {
            try {
                return Double.parseDouble(m.group(1));
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * A code in the hint wins: the first word-bounded P, C, B or U followed by four hex digits,
     * matched case-insensitively and returned upper-case, so "guided test p0171" gives P0171.
     * Otherwise the first earlier code in a family that guidedTest has specific steps for is
     * chosen, then simply the first earlier code. The result is null when neither source has a
     * code.
     */
    private static String pickGuidedCode(String hint, List<String> lastCodes) {
        if (hint != null && !hint.isEmpty()) {
            Matcher m = Pattern.compile("\\b([PCBU][0-9A-F]{4})\\b", Pattern.CASE_INSENSITIVE).matcher(hint);
            if (m.find()) return m.group(1).toUpperCase(Locale.US);
        }
        if (lastCodes != null) {
            for (String c : lastCodes) {
                String u = c.toUpperCase(Locale.US);
                if (u.startsWith("P017") || u.startsWith("P030") || u.startsWith("P042") || u.startsWith("P043")
                        || u.startsWith("P044") || u.startsWith("P045")) {
                    return u;
                }
            }
            if (!lastCodes.isEmpty()) return lastCodes.get(0).toUpperCase(Locale.US);
        }
        return null;
    }

    /**
     * Builds one monitor entry with name, ready and supported keys. readiness uses it for both
     * decoded and fallback monitors.
     */
    private static JSONObject monitor(String name, boolean ready, boolean supported) throws Exception {
        JSONObject m = new JSONObject();
        m.put("name", name);
        m.put("ready", ready);
        m.put("supported", supported);
        return m;
    }

    /**
     * Finds the echo in the reply with spaces removed and applies the formula chosen by cmd to the
     * bytes right after it. The result is null when the echo is absent, fewer than two characters
     * follow, the bytes are not hex, or cmd has no branch. A two-byte PID that gets only one byte
     * passes every branch by and also gives null.
     */
    private static Double parsePid(String resp, String echo, String cmd) {
        String s = resp.toUpperCase(Locale.US).replace(" ", "");
        String e = echo.toUpperCase(Locale.US);
        int idx = s.indexOf(e);
        if (idx < 0) return null;
        String hex = s.substring(idx + e.length());
        if (hex.length() < 2) return null;
        try {
            // RPM is (A × 256 + B) / 4, so 1A F8 gives 6904 / 4 = 1726.0.
            if ("010C".equals(cmd) && hex.length() >= 4) {
                return (Integer.parseInt(hex.substring(0, 2), 16) * 256 + Integer.parseInt(hex.substring(2, 4), 16)) / 4.0;
            }
            if ("010D".equals(cmd) || "010B".equals(cmd)) {
                return (double) Integer.parseInt(hex.substring(0, 2), 16);
            }
            // Temperature is A minus 40, so 7B = 123 gives 83 °C.
            if ("0105".equals(cmd) || "010F".equals(cmd)) {
                return (double) (Integer.parseInt(hex.substring(0, 2), 16) - 40);
            }
            // Percent is A × 100 / 255 rounded to one decimal, so 80 = 128 gives 50.2.
            if ("0104".equals(cmd) || "0111".equals(cmd)) {
                return Math.round(Integer.parseInt(hex.substring(0, 2), 16) * 1000.0 / 255.0) / 10.0;
            }
            // Fuel trim is (A − 128) × 100 / 128 rounded to one decimal, so 8A = 138 gives 7.8 and
            // 80 gives 0.0.
            if ("0106".equals(cmd) || "0107".equals(cmd) || "0108".equals(cmd) || "0109".equals(cmd)) {
                return Math.round((Integer.parseInt(hex.substring(0, 2), 16) - 128) * 1000.0 / 128.0) / 10.0;
            }
            // Air flow is (A × 256 + B) / 100 rounded to one decimal, so 01 F4 = 500 gives 5.0
            // g/s.
            if ("0110".equals(cmd) && hex.length() >= 4) {
                return Math.round((Integer.parseInt(hex.substring(0, 2), 16) * 256 + Integer.parseInt(hex.substring(2, 4), 16)) * 10.0 / 100.0) / 10.0;
            }
            // Voltage is (A × 256 + B) / 1000, so 37 5C = 14172 gives 14.172 V.
            if ("0142".equals(cmd) && hex.length() >= 4) {
                return (Integer.parseInt(hex.substring(0, 2), 16) * 256 + Integer.parseInt(hex.substring(2, 4), 16)) / 1000.0;
            }
            // Oxygen sensor voltage is A / 200 rounded to three decimals, reading only the first
            // byte, so 5A = 90 gives 0.45.
            if ("0114".equals(cmd) || "0115".equals(cmd)) {
                return Math.round(Integer.parseInt(hex.substring(0, 2), 16) * 1000.0 / 200.0) / 1000.0;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Flattens the adapter reply into one run of hex digit pairs and splits it into 2-byte DTCs.
     * It drops the echo match, and a reply with no echo (such as UNABLE TO CONNECT) or containing NODATA yields an empty list, never null.
     */
    private static List<String> decodeDtcs(String resp, String modeEcho) {
        List<String> codes = new ArrayList<>();
        String joined = resp.replace("\r", " ").replace("\n", " ").toUpperCase(Locale.US);
        if (joined.contains("NODATA")) return codes;
        Pattern p = Pattern.compile("[0-9A-F]{2}");
        Matcher m = p.matcher(joined);
        StringBuilder hex = new StringBuilder();
        while (m.find()) hex.append(m.group());
        String s = hex.toString();
        int idx = s.indexOf(modeEcho);
        if (idx < 0) return codes;
        s = s.substring(idx + modeEcho.length());
        // Each code takes four hex characters. Pairs of 00 bytes are padding and are skipped, and
        // a trailing fragment shorter than four characters is ignored.
        for (int i = 0; i + 3 < s.length(); i += 4) {
            String a = s.substring(i, i + 2);
            String b = s.substring(i + 2, i + 4);
            if ("00".equals(a) && "00".equals(b)) continue;
            try {
                int first = Integer.parseInt(a, 16);
                // The top two bits of the first byte pick the letter, bits 5 and 4 give the first
                // digit, and the low nibble gives the second digit. The second byte supplies the
                // last two digits. Example: 01 71 gives P0171, and 43 00 gives C0300.
                String letter = "PCBU".substring((first & 0xc0) >> 6, ((first & 0xc0) >> 6) + 1);
                codes.add(String.format(Locale.US, "%s%X%X%s", letter, (first & 0x30) >> 4, first & 0xf, b));
            } catch (Exception ignored) {}
        }
        return codes;
    }

    /**
     * Looks the code up upper-cased but returns it as given, followed by a space and the
     * description. An unknown code such as P1234 comes back unchanged.
     */
    private static String describe(String code) {
        String d = DTC_DESC.get(code.toUpperCase(Locale.US));
        return d != null ? (code + " " + d) : code;
    }
}
