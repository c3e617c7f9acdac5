/*
 * Checks the OBD decoding rules through a fake adapter that answers from the replies map, returns
 * NO DATA for everything else and records each command in sent. Each test fills replies with raw
 * ELM327 lines, calls one ObdDiagnostics or BusSearch entry point and compares the decoded JSON.
 * The hex strings are therefore worked examples of the DTC, PID, readiness and actuator formats.
 */
package com.peldelor.app.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the tools rest on: DTC and PID decoding, the bus search order, the Wi-Fi default. */
public class DecodingRulesTest {
    private final Map<String, String> replies = new HashMap<>();
    /**
     * The commands in the order the adapter received them; the bus search assertions check both
     * their order and membership.
     */
    private final List<String> sent = new ArrayList<>();

    /** An adapter that answers from the replies map and NO DATA to anything else. */
    private final ElmTransport adapter = new ElmTransport() {
        @Override public String send(String cmd, float timeoutSec) {
            sent.add(cmd);
            return replies.getOrDefault(cmd, "NO DATA");
        }
        @Override public void close() {}
        @Override public boolean isOpen() { return true; }
        @Override public String label() { return "test://"; }
    };

    @Test
    public void dtcsDecodeEveryLetterAndSkipPadding() throws Exception {
        // The top two bits of each code's first byte pick the letter in P, C, B, U order: 01 71
        // gives P0171, 41 23 has bits 01 and gives C0123, and 80 01 has bits 10 and gives B0001.
        replies.put("03", "43 01 71 41 23 80 01");
        // C1 has top bits 11, giving U0100; the trailing 00 00 pairs are padding and yield no
        // code.
        replies.put("07", "47 C1 00 00 00 00 00");
        replies.put("0A", "4A 00 00 00 00 00 00");
        JSONObject data = ObdDiagnostics.readCodes(adapter).getJSONObject("data");
        assertEquals("[\"P0171\",\"C0123\",\"B0001\"]", data.getJSONArray("stored").toString());
        assertEquals("U0100 Lost communication with ECM/PCM", data.getJSONArray("pending_lines").getString(0));
        assertEquals("[\"(none)\"]", data.getJSONArray("permanent_lines").toString());
    }

    @Test
    public void freezeFrameCodeFollowsItsFourDigitEcho() throws Exception {
        // The code bytes 01 71 follow the 42 02 echo of mode 2 PID 02, giving P0171.
        replies.put("0202", "42 02 01 71");
        // 0x1AF8 is 6904, and 6904 / 4 gives 1726 rpm.
        replies.put("020C", "42 0C 1A F8");
        JSONObject frame = ObdDiagnostics.freezeFrame(adapter);
        assertEquals("P0171", frame.getString("dtc"));
        assertEquals(1726.0, frame.getJSONArray("frames").getJSONObject(0).getDouble("value"), 0.001);
        // With every reply removed, each request gets NO DATA and the result falls back to its
        // message text.
        replies.clear();
        assertEquals("Freeze frame:\nNo freeze frame data (common if codes were cleared).", ObdDiagnostics.freezeFrame(adapter).getString("text"));
    }

    @Test
    public void pidFormulasDecodeLiveValuesAndSkipSilentPids() throws Exception {
        replies.put("010C", "41 0C 1A F8");
        replies.put("0105", "41 05 7B");
        replies.put("0106", "41 06 70");
        replies.put("0110", "41 10 01 2C");
        replies.put("0142", "41 42 30 39");
        JSONArray rows = ObdDiagnostics.liveSnapshot(adapter).getJSONArray("data");
        assertEquals(5, rows.length());
        // These follow the order liveSnapshot reports rows in: 010C 6904/4 = 1726, 0105 123-40 =
        // 83, 0110 300/100 = 3.0, 0142 12345/1000 = 12.345, 0106 (112-128)*100/128 = -12.5. PIDs
        // left at NO DATA give no row.
        double[] expected = {1726.0, 83.0, 3.0, 12.345, -12.5};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], rows.getJSONObject(i).getDouble("value"), 0.0001);
    }

    @Test
    public void readinessSplitsSupportedFromIncompleteMonitors() throws Exception {
        // A=0x81 sets bit 7 (MIL on), and its low bits count one code. C=0x65 marks catalyst,
        // evap, O2 sensor and O2 heater supported. D=0x21 flags bits 0 and 5, catalyst and O2
        // sensor, as incomplete.
        replies.put("0101", "41 01 81 07 65 21");
        JSONObject data = ObdDiagnostics.readiness(adapter).getJSONObject("data");
        assertTrue(data.getBoolean("mil_on"));
        assertEquals(1, data.getInt("dtc_count"));
        assertEquals("[\"Catalyst\",\"O2 sensor\"]", data.getJSONArray("incomplete").toString());
        // A compression-ignition engine (byte B bit 3) names its own monitors, skipping reserved bits.
        replies.put("0101", "41 01 00 0F E1 20");
        JSONArray monitors = ObdDiagnostics.readiness(adapter).getJSONObject("data").getJSONArray("monitors");
        StringBuilder supported = new StringBuilder();
        for (int i = 0; i < monitors.length(); i++) {
            JSONObject m = monitors.getJSONObject(i);
            if (m.getBoolean("supported")) supported.append(m.getString("name")).append(m.getBoolean("ready") ? ";" : " (incomplete);");
        }
        // B=0x0F leaves bits 4-6 clear, so misfire, fuel and components are ready. C=0xE1 sets
        // bits 0, 5, 6 and 7. D=0x20 leaves only the exhaust gas sensor incomplete.
        assertEquals("Misfire;Fuel system;Components;NMHC cat;Exhaust gas sensor (incomplete);PM filter;EGR/VVT;", supported.toString());
    }

    @Test
    public void actuatorCountsNoDataAsUnsupported() throws Exception {
        // With no 0801 reply the adapter answers NO DATA, which must count as unsupported rather
        // than as success.
        JSONObject out = ObdDiagnostics.actuator(adapter, "purge on", true);
        assertFalse(out.getBoolean("ok"));
        replies.put("0801", "48 01 00");
        assertTrue(ObdDiagnostics.actuator(adapter, "purge on", true).getBoolean("ok"));
    }

    @Test
    public void busSearchTriesEachProtocolAfterAutoAndFallsBackToAuto() throws Exception {
        replies.put("ATDP", "SAE J1850 VPW");
        replies.put("0100", "UNABLE TO CONNECT");
        BusSearch.Result none = BusSearch.initialize(adapter, null);
        assertFalse(none.ok);
        // With 0100 refused on every protocol, the search ends by restoring automatic selection
        // with ATSP0, followed by one more command.
        assertEquals("ATSP0", sent.get(sent.size() - 2));
        assertTrue(sent.contains("ATSP9"));

        sent.clear();
        BusSearch.Result found = BusSearch.initialize(new ElmTransport() {
            @Override public String send(String cmd, float t) throws Exception {
                sent.add(cmd);
                // 0100 succeeds only once ATSP2 has been sent; every other command goes to the
                // shared adapter, so ATDP still answers SAE J1850 VPW.
                boolean vpw = sent.contains("ATSP2");
                return cmd.equals("0100") ? (vpw ? "41 00 BE 1F B8 10" : "UNABLE TO CONNECT") : adapter.send(cmd, t);
            }
            @Override public void close() {}
            @Override public boolean isOpen() { return true; }
            @Override public String label() { return "test://"; }
        }, null);
        assertTrue(found.ok);
        assertEquals("SAE J1850 VPW", found.protocolName);
        // The search stops at the first protocol that answers, so ATSP3 is never sent.
        assertFalse(sent.contains("ATSP3"));
        assertEquals("0100 → 41 00 BE 1F B8 10", found.log.get(found.log.size() - 2));
    }

    @Test
    public void emptyWifiHostFallsBackToTheDefaultAdapter() {
        // An empty host and port 0 select the default host and port.
        assertEquals("wifi://" + WifiElm.DEFAULT_HOST + ":" + WifiElm.DEFAULT_PORT, new WifiElm("", 0).label());
    }
}
