/*
 * These tests drive ChatEngine through ElmRig with phrases typed as a user would, one test per
 * chat tool. They check the reply text, the session object and the first tool_results card against
 * the values the Elm327.Car answers with. Most tests call connect first, which links over Wi-Fi
 * and fails at once unless the session reports bus_ok. The rest check what the engine answers with
 * no link or no adapter. Each test starts with a new car and ends with a disconnect from ElmRig,
 * so codes cleared or gauges changed in one test do not carry over.
 */
package com.peldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Each chat tool, typed as a user would, against the ELM327 stand-in over Wi-Fi. */
public class ChatToolsTest extends ElmRig {

    /**
     * Every card checked here is the first entry of tool_results. An output without tool_results
     * makes optJSONArray return null, and this call then throws NullPointerException.
     */
    private JSONObject card(JSONObject out) {
        return out.optJSONArray("tool_results").optJSONObject(0);
    }

    private void connect() {
        JSONObject out = say("connect wifi");
        // The whole output is the assertion message, so a failed link shows the engine's reply and
        // session.
        assertTrue(out.toString(), out.optJSONObject("session").optBoolean("bus_ok"));
    }

    @Test
    public void connectWifiLinksOnTheDefaultAdapterAndPlainConnectFindsItToo() {
        // The reply names the adapter's label followed by the protocol name. A plain connect
        // afterwards lands on the same port.
        assertTrue(reply("connect wifi").startsWith("I'm linked — wifi://127.0.0.1:35070 · AUTO, ISO 9141-2"));
        JSONObject out = say("connect");
        assertEquals("wifi://127.0.0.1:35070", out.optJSONObject("session").optString("port"));
    }

    @Test
    public void keyOffLinksTheAdapterButTheCarIsSilentUntilKeyOn() {
        // With the key off, the link is still kept: the session is connected but bus_ok is false.
        car.keyOn = false;
        JSONObject out = say("connect wifi");
        assertTrue(out.optString("reply").startsWith("Adapter linked on wifi://127.0.0.1:35070 but the car isn't talking yet"));
        assertEquals("connected", out.optJSONObject("session").optString("status"));
        assertFalse(out.optJSONObject("session").optBoolean("bus_ok"));
        // While the car is silent, read codes reports no codes rather than an error.
        assertEquals("No trouble codes stored.", reply("read codes"));
        assertEquals("Readiness: no monitor status from the ECU (0101) — key ON, then try again.", reply("readiness"));
        car.keyOn = true;
        // Turning the key on mid-session is enough, and no reconnect is sent before codes are
        // read.
        assertEquals("Found 2 active code(s).", reply("read codes"));
    }

    @Test
    public void toolsBeforeConnectingAnswerNotConnected() {
        JSONObject out = say("read codes");
        assertEquals("not_connected", out.optString("intent"));
        assertTrue(out.optJSONObject("error").optBoolean("recoverable"));
        assertEquals("Not connected — say connect first.", out.optString("reply"));
    }

    @Test
    public void readCodesListsStoredPendingAndPermanent() {
        connect();
        // stored_lines pairs each code with its description, while pending and permanent hold bare
        // codes only.
        JSONObject data = card(say("read codes")).optJSONObject("data");
        assertEquals("[\"P0456 EVAP very small leak\"]", data.optJSONArray("stored_lines").toString());
        assertEquals("[\"P0171\"]", data.optJSONArray("pending").toString());
        assertEquals("[\"P0456\"]", data.optJSONArray("permanent").toString());
    }

    @Test
    public void clearCodesNeedsConfirmThenReallyClears() {
        connect();
        JSONObject gate = say("clear codes");
        assertTrue(gate.optString("reply").contains("say **confirm clear codes**"));
        // The first clear codes is only a gate. The car still holds its one stored code until the
        // confirm phrase.
        assertEquals(1, car.stored.size());
        assertEquals("Trouble codes cleared. MIL may stay on until a drive cycle completes.", reply("confirm clear codes"));
        assertEquals("No trouble codes stored.", reply("read codes"));
        // After a clear, distance since clear drops to 0 and five monitors read incomplete,
        // against only Catalyst before the clear.
        assertTrue(reply("since clear").contains("Distance since clear: 0 km"));
        assertEquals("Readiness: 5 monitor(s) still incomplete.", reply("readiness"));
    }

    @Test
    public void liveDataAndStreamReadTheEngine() {
        connect();
        JSONArray gauges = card(say("live data")).optJSONArray("gauges");
        assertEquals("Engine RPM", gauges.optJSONObject(0).optString("label"));
        // Index 0 is RPM at 762, and index 6 reads 14.2, the same value the battery test reports,
        // so the gauge order is part of what is checked.
        assertEquals(762.0, gauges.optJSONObject(0).optDouble("value"), 0.01);
        assertEquals(14.2, gauges.optJSONObject(6).optDouble("value"), 0.01);
        // Changing the car's PID 0x0C value to 2400 shows that stream live reads the car again
        // instead of reusing the earlier card.
        car.live.put(0x0C, 2400.0);
        JSONObject stream = card(say("stream live"));
        assertTrue(stream.optBoolean("stream"));
        assertEquals(2400.0, stream.optJSONArray("gauges").optJSONObject(0).optDouble("value"), 0.01);
    }

    @Test
    public void readinessNamesTheIncompleteMonitor() {
        connect();
        JSONObject data = card(say("readiness")).optJSONObject("data");
        // The MIL is on with one DTC counted, matching the single stored code.
        assertTrue(data.optBoolean("mil_on"));
        assertEquals(1, data.optInt("dtc_count"));
        assertEquals("[\"Catalyst\"]", data.optJSONArray("incomplete").toString());
    }

    @Test
    public void freezeFrameAndDeltaCompareTheMomentTheCodeSet() {
        connect();
        String frame = reply("freeze frame");
        assertTrue(frame, frame.startsWith("Freeze frame for P0456:\nEngine RPM: 2150.0 rpm"));
        JSONObject rpm = card(say("freeze delta")).optJSONArray("deltas").optJSONObject(0);
        // Frame RPM is 2150 and live RPM is 762, so the delta is live minus frame: 762 - 2150 =
        // -1388.
        assertEquals(-1388.0, rpm.optDouble("delta"), 0.01);
    }

    @Test
    public void scanReportAndSmartScanGatherTheSections() {
        connect();
        String report = reply("scan report");
        // The report groups its sections under ## headings, and the readiness line here counts the
        // one Catalyst monitor.
        assertTrue(report.contains("## Codes\nFound 2 active code(s)."));
        assertTrue(report.contains("## Readiness\nReadiness: 1 monitor(s) still incomplete."));
        // Both phrases must produce the same scan, with the VIN, distance and battery lines.
        for (String ask : new String[]{"smart scan", "health check"}) {
            String scan = reply(ask);
            assertTrue(scan.contains("VIN: 1J4GL48K05W616532"));
            assertTrue(scan.contains("Distance since clear: 412 km"));
            assertTrue(scan.contains("Battery/charging: 14.20 V (charging_ok)"));
        }
    }

    @Test
    public void mode6ShowsPassAndFail() {
        connect();
        String text = reply("mode 6");
        // 45 lies within 20..80 and passes, while 88 is above the max of 64 and fails.
        assertTrue(text.contains("TID 01 CID 11: 45 (min 20 max 80) PASS"));
        assertTrue(text.contains("TID 3C CID 01: 88 (min 0 max 64) FAIL"));
    }

    @Test
    public void vinIsReadAndKept() {
        connect();
        JSONObject out = say("vin");
        // The VIN fills the first row of the card and is kept in the session. The reply also
        // carries the CALID line.
        assertEquals("[\"VIN\",\"1J4GL48K05W616532\"]", card(out).optJSONArray("rows").optJSONArray(0).toString());
        assertEquals("1J4GL48K05W616532", out.optJSONObject("session").optString("vin"));
        assertTrue(out.optString("reply"), out.optString("reply").contains("CALID: 56044561AC\n"));
        // vehicle identity is a second phrase for the same intent.
        assertEquals("vehicle_identity", say("vehicle identity").optString("intent"));
    }

    @Test
    public void batteryTestJudgesModuleVoltage() {
        connect();
        assertEquals("Battery/charging: 14.20 V (charging_ok). Charging system looks healthy.", reply("battery test"));
        // Dropping the car's voltage to 11.2 V turns the card's state to low.
        car.volts = 11.2;
        assertEquals("low", card(say("battery test")).optString("state"));
    }

    @Test
    public void fuelHealthFlagsTheLeanBank() {
        connect();
        JSONObject data = card(say("fuel health")).optJSONObject("data");
        assertEquals("lean", data.optString("assessment"));
        // ltft_b1 at 16.4 gives the lean assessment.
        assertEquals(16.4, data.optDouble("ltft_b1"), 0.01);
    }

    @Test
    public void driveCycleFocusesTheIncompleteMonitor() {
        connect();
        // The coach lists the one incomplete monitor first, then the cold start.
        assertTrue(reply("drive cycle").startsWith("Drive cycle coach:\n1. Focus incomplete: Catalyst\n2. Cold start"));
    }

    @Test
    public void dataLogRecordsLiveSnapshotsAndExportsCsv() throws Exception {
        connect();
        // Logging starts before live data, and that one live data pass leaves 10 samples in the
        // log.
        assertTrue(reply("start log").startsWith("Data log started → fred_log_"));
        say("live data");
        assertTrue(reply("log status").startsWith("Logging active (10 samples"));
        JSONObject export = card(say("export log"));
        // Export returns the CSV path. Each row carries timestamp, label, value, unit and the
        // command that read it.
        List<String> rows = Files.readAllLines(new File(export.optString("path")).toPath());
        assertEquals("timestamp,label,value,unit,cmd", rows.get(0));
        assertTrue(rows.get(1).endsWith(",Engine RPM,762.0,rpm,010C"));
        assertEquals("Data log stopped (10 samples). Say export log to save CSV.", reply("stop log"));
    }

    @Test
    public void pidMapListsWhatTheEcuSupports() {
        connect();
        JSONArray supported = card(say("pid map")).optJSONArray("supported");
        // The ECU reports 14 supported PIDs, the first 0101 and the last 0120.
        assertEquals(14, supported.length());
        assertEquals("0101", supported.optString(0));
        assertEquals("0120", supported.optString(13));
    }

    @Test
    public void bodyControlIsNotSupported() {
        connect();
        JSONObject out = card(say("body control"));
        assertFalse(out.optBoolean("supported"));
    }

    @Test
    public void actuatorNeedsConfirmAndTheEcuRefusesMode8() {
        connect();
        assertTrue(card(say("actuator")).optBoolean("needs_confirm"));
        // Confirming passes the gate, but the car refuses mode 08, so the reply says it is
        // unsupported.
        assertTrue(reply("confirm purge on").startsWith("Mode 08 actuator not supported on this ECU/adapter"));
    }

    @Test
    public void guidedTestPicksTheLastReadCode() {
        connect();
        say("read codes");
        // With no code given, guided test takes P0456 from the last read. After disconnect, an
        // explicit code gets the offline checklist.
        assertTrue(reply("guided test").startsWith("Guided test — P0456: EVAP leak\n(Connected checklist)"));
        say("disconnect");
        assertTrue(reply("guided test P0301").startsWith("Guided test — P0301: Misfire\n(Offline checklist)"));
    }

    @Test
    public void disconnectDropsTheLink() {
        connect();
        assertEquals("Disconnected from adapter.", reply("disconnect"));
        // After disconnect, tools answer not_connected again.
        assertEquals("not_connected", say("battery test").optString("intent"));
    }

    @Test
    public void listAdaptersShowsWifiReachable() {
        List<String> rows = new ArrayList<>();
        JSONArray list = card(say("list adapters")).optJSONArray("rows");
        for (int i = 0; i < list.length(); i++) rows.add(list.optJSONArray(i).toString());
        // The Wi-Fi adapter on the default port is listed first and marked reachable, and the last
        // row is the USB OTG entry.
        assertEquals("[\"WiFi ELM327 @ 127.0.0.1:35070\",\"wifi ✓\"]", rows.get(0));
        assertTrue(rows.toString(), rows.get(rows.size() - 1).contains("USB OTG"));
    }

    @Test
    public void vehicleIsSetByTextOrByVin() {
        JSONObject out = say("2005 Jeep Liberty");
        assertEquals("set_vehicle", out.optString("intent"));
        // The profile id is checked exactly as the engine set it. It is not built from the typed
        // text.
        assertEquals("jeep_liberty_2006", out.optJSONObject("session").optString("vehicle_profile"));
        // A bare VIN sets the vehicle, and the label shows only its first 8 characters followed by
        // an ellipsis.
        out = say("1J4GL48K05W616532");
        assertEquals("VIN saved. Tap Connect Bluetooth or Connect USB when ready.\n\nPlug in adapter, key ON, say connect.", out.optString("reply"));
        assertEquals("Vehicle VIN 1J4GL48K…", out.optJSONObject("session").optString("vehicle_label"));
        assertEquals("2012 Ford Focus", say("2012 ford focus").optJSONObject("session").optString("vehicle_label"));
    }

    @Test
    public void helpWalkthroughAndDemoNeedNoAdapter() {
        assertTrue(reply("help").startsWith("I'm Fred."));
        assertEquals("Mock walkthrough starting — sit back and watch the chat.", say("walkthrough").optString("intro"));
        JSONObject demo = say("demo");
        assertEquals("ISO9141-2 (Chrysler)", demo.optJSONObject("session").optString("protocol"));
        // Demo needs no adapter and returns four tool cards under the demo protocol.
        assertEquals(4, demo.optJSONArray("tool_results").length());
    }
}
