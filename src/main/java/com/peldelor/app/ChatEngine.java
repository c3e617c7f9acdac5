/*
 * Routes a free-text chat message to one OBD action on a shared ObdSession and packages the
 * outcome as a JSON reply. handleMessage handles one message at a time under a private lock. It
 * lets the session pick up a vehicle from the text, then matchIntent picks an intent by testing an
 * ordered list of patterns, and the first match wins. Each handler calls one session method, turns
 * the result into a typed card, and wrap builds the common reply holding reply text, tool_results,
 * intent and a fresh session snapshot. Most handlers catch exceptions from the session and return
 * them as replies through errorReply. A single process-wide instance is created lazily by get.
 */
package com.peldelor.app;

import android.content.Context;

import com.peldelor.app.obd.ObdSession;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device OBD tools + chat router.
 */
public final class ChatEngine {

    /**
     * Progress callback for status lines such as "Reading trouble codes…". Handlers emit before
     * the session work starts. It may be null, and every call site here checks for null before
     * emitting.
     */
    public interface StatusEmitter {
        void emit(String status);
    }

    /**
     * Obtained once from ObdSession.get at construction. Every tool, card and snapshot in this
     * class reads from this one session.
     */
    private final ObdSession session;
    /**
     * Held for the whole of handleMessage so that two messages never drive the adapter at once.
     * health and the other public entry points do not take it.
     */
    private final Object lock = new Object();
    private static ChatEngine instance;

    /**
     * Synchronized so that concurrent first calls cannot build two engines. Only the Context from
     * the first call is used; later calls return the existing instance and ignore their argument.
     */
    public static synchronized ChatEngine get(Context ctx) {
        if (instance == null) instance = new ChatEngine(ctx);
        return instance;
    }

    private ChatEngine(Context ctx) {
        this.session = ObdSession.get(ctx);
    }

    /**
     * Starts from the session's own snapshot and then writes fixed service, version and plan
     * fields over it, so any snapshot key with the same name is replaced. An exception from put is
     * swallowed, and the partly filled snapshot is still returned.
     */
    public JSONObject health() {
        JSONObject h = session.snapshot();
        try {
            h.put("ok", true);
            h.put("service", "fred-android");
            h.put("version", "1.0.5-beta");
            h.put("version_code", 7);
            h.put("bypass_paywall", true);
            h.put("entitlement", "full");
            h.put("billing_enforced", false);
            h.put("entitled", true);
            h.put("plan", "beta_full");
        } catch (Exception ignored) {}
        return h;
    }

    /**
     * Public entry point for one chat turn. The lock serialises callers, so a long tool run such
     * as a scan blocks any other message until it returns.
     */
    public JSONObject handleMessage(String message, StatusEmitter emitter) {
        synchronized (lock) {
            return handleMessageLocked(message, emitter);
        }
    }

    private JSONObject handleMessageLocked(String message, StatusEmitter emitter) {
        // A null message is treated like blank text, so both get the idle prompt without touching
        // the session.
        String text = message != null ? message.trim() : "";
        if (text.isEmpty()) {
            return reply("Tell me the vehicle, then say connect or read codes.", null, "idle");
        }

        // Runs before intent matching on every non-empty message. A message that both names a
        // vehicle and asks for a tool sets the vehicle and runs the tool. The returned note is
        // only shown when no intent matches.
        String vehicleNote = session.setVehicleFromText(text);
        String intent = matchIntent(text);

        // No recognised command. If the text did set a vehicle, the reply confirms it and prompts
        // the next step; otherwise it lists the commands.
        if (intent == null) {
            if (vehicleNote != null) {
                return reply(vehicleNote + "\n\nPlug in adapter, key ON, say connect.", null, "set_vehicle");
            }
            return reply("Say connect, read codes, live data, mode 6, battery test, fuel health, drive cycle, smart scan, start/stop/export log, freeze delta, actuator (confirm purge…), guided test, readiness, since clear, pid map, body control, walkthrough, or demo.", null, "idle");
        }

        switch (intent) {
            case "walkthrough":
                return walkthroughPayload();
            case "demo":
                return demoPayload(emitter);
            case "connect":
                // Makes sure the session has a vehicle before connecting; handleConnect itself
                // does not check for one.
                session.ensureVehicleForConnect();
                return handleConnect(text, emitter);
            case "read_codes":
                return handleTool("read_codes", text, emitter);
            case "clear_codes":
                return handleTool("clear_codes", text, emitter);
            case "list_adapters":
                return handleListAdapters();
            case "live":
                return handleTool("live_snapshot", text, emitter);
            case "live_stream":
                return handleTool("live_stream", text, emitter);
            case "readiness":
                return handleTool("readiness", text, emitter);
            case "freeze_frame":
                return handleTool("freeze_frame", text, emitter);
            case "freeze_delta":
                return handleTool("freeze_delta", text, emitter);
            case "scan_report":
                return handleTool("scan_report", text, emitter);
            case "mode6":
                return handleTool("mode6", text, emitter);
            case "vehicle_identity":
                return handleTool("vehicle_identity", text, emitter);
            case "battery_test":
                return handleTool("battery_test", text, emitter);
            case "fuel_health":
                return handleTool("fuel_health", text, emitter);
            case "drive_cycle":
                return handleDriveCycle(emitter);
            case "data_log":
                return handleDataLog(text, emitter);
            case "smart_scan":
                return handleTool("smart_scan", text, emitter);
            case "health_check":
                return handleTool("health_check", text, emitter);
            case "since_clear":
                return handleTool("since_clear", text, emitter);
            case "pid_map":
                return handleTool("pid_map", text, emitter);
            case "body_control":
                return handleBodyControl(text, emitter);
            case "actuator":
                return handleActuator(text, emitter);
            case "guided_test":
                return handleGuidedTest(text, emitter);
            case "disconnect":
                // The session's disconnect text becomes the reply. This branch has no try block,
                // so an exception from disconnect leaves handleMessage instead of becoming an
                // error reply.
                return wrap(session.disconnect().optString("text"), new JSONArray().put(disconnectCard()), "disconnect");
            case "help":
                return reply("I'm Fred. Tap Connect Bluetooth, USB, or Wi‑Fi below — or just ask.\n"
                        + "• read codes · clear codes · live / stream live\n"
                        + "• freeze frame · freeze delta · mode 6 · scan report\n"
                        + "• battery test · fuel health · drive cycle · VIN/identity\n"
                        + "• smart scan / health check · start/stop/export log\n"
                        + "• confirm purge on/off/cycle · guided test · readiness\n"
                        + "• since clear · pid map · body control\n"
                        + "• list adapters · walkthrough · demo",
                        new JSONArray().put(helpCard()), "help");
            // Every value matchIntent can return has a case above, so this branch is reached only
            // if a new intent is added there without a matching case.
            default:
                return reply("Try connect, read codes, smart scan, or help.", null, "idle");
        }
    }

    private JSONObject handleConnect(String text, StatusEmitter emitter) {
        String target = null;
        String tl = text.toLowerCase(Locale.US);
        // The " bt" substring test and the \bbt\b pattern both catch "bt" as a word, whether it
        // stands alone or at the start of the text.
        if (tl.contains("wifi") || tl.contains("wi-fi") || tl.contains("wi fi")) target = "wifi://";
        else if (tl.contains("bluetooth") || tl.contains(" bt") || tl.matches(".*\\bbt\\b.*") || tl.contains("vlinker") || tl.contains("v-link")) target = "bt://";
        else if (tl.contains("usb") || tl.contains("otg")) target = "usb://";

        if (emitter != null) {
            if ("bt://".equals(target)) emitter.emit("Bluetooth — finding your vLinker / OBD…");
            else if ("usb://".equals(target)) emitter.emit("USB OTG — looking for adapter…");
            else if ("wifi://".equals(target)) emitter.emit("Wi‑Fi ELM hotspot…");
            else emitter.emit("Searching adapters…");
        }

        // Hands the same callback to the session as a method reference, so status lines from
        // inside connect reach the caller. When there is no emitter, null is passed.
        JSONObject result = session.connect(target, emitter != null ? emitter::emit : null);
        JSONArray cards = new JSONArray().put(connectCard(result));
        String reply = result.optString("text", "Connect finished.");
        // Hints are added only on failure. A reply mentioning permission gets the "tap Connect
        // again" hint ahead of any transport hint. Wi-Fi and null targets get no extra hint.
        if (!result.optBoolean("ok", false)) {
            if (reply.toLowerCase(Locale.US).contains("permission")) {
                reply += "\n\nI'll wait — after you Allow, tap Connect again.";
            } else if ("bt://".equals(target)) {
                reply += "\n\nOr try Connect USB if your vLinker is plugged in with OTG.";
            } else if ("usb://".equals(target)) {
                reply += "\n\nOr pair the adapter in phone Bluetooth settings, then tap Connect Bluetooth.";
            }
        }
        return wrap(reply, cards, "connect");
    }

    /**
     * Shared runner for tools that need no parsing beyond the tool name. It first makes sure a
     * vehicle is set, then emits a status, calls one session method and wraps its text with the
     * matching card. Any exception, including a JSONException from the gate object, goes to
     * errorReply with the fallback intent "error".
     */
    private JSONObject handleTool(String tool, String text, StatusEmitter emitter) {
        session.ensureVehicleForConnect();
        try {
            switch (tool) {
                case "read_codes": {
                    if (emitter != null) emitter.emit("Reading trouble codes…");
                    JSONObject r = session.readCodes();
                    return wrap(r.optString("text"), new JSONArray().put(dtcCard(r)), "read_codes");
                }
                case "live_snapshot": {
                    if (emitter != null) emitter.emit("Live snapshot…");
                    JSONObject r = session.liveSnapshot();
                    return wrap(r.optString("text"), new JSONArray().put(liveCard(r, false)), "live_snapshot");
                }
                case "live_stream": {
                    if (emitter != null) emitter.emit("Starting live stream…");
                    JSONObject r = session.liveStream();
                    return wrap(r.optString("text"), new JSONArray().put(liveCard(r, true)), "live_stream");
                }
                case "clear_codes": {
                    // Clearing is gated on the word "confirm" anywhere in the text. For example,
                    // "clear codes" returns the prompt card without calling the session, while
                    // "confirm clear codes" runs clearCodes.
                    boolean confirm = text != null && text.toLowerCase(Locale.US).contains("confirm");
                    if (!confirm) {
                        JSONObject gate = new JSONObject();
                        gate.put("ok", false);
                        gate.put("needs_confirm", true);
                        gate.put("text", "Clearing codes resets readiness monitors — say **confirm clear codes** when you're sure (key ON, engine OFF).");
                        return wrap(gate.optString("text"), new JSONArray().put(clearCard(gate)), "clear_codes");
                    }
                    if (emitter != null) emitter.emit("Clearing trouble codes…");
                    JSONObject r = session.clearCodes();
                    return wrap(r.optString("text"), new JSONArray().put(clearCard(r)), "clear_codes");
                }
                case "freeze_frame": {
                    if (emitter != null) emitter.emit("Reading freeze frame…");
                    JSONObject r = session.freezeFrame();
                    return wrap(r.optString("text"), new JSONArray().put(freezeCard(r)), "freeze_frame");
                }
                case "freeze_delta": {
                    if (emitter != null) emitter.emit("Comparing freeze vs live…");
                    JSONObject r = session.freezeDelta();
                    return wrap(r.optString("text"), new JSONArray().put(deltaCard(r)), "freeze_delta");
                }
                case "scan_report": {
                    if (emitter != null) emitter.emit("Building scan report…");
                    JSONObject r = session.scanReport();
                    return wrap(r.optString("text"), new JSONArray().put(reportCard(r)), "scan_report");
                }
                case "mode6": {
                    if (emitter != null) emitter.emit("Reading Mode 6…");
                    JSONObject r = session.mode6();
                    return wrap(r.optString("text"), new JSONArray().put(mode6Card(r)), "mode6");
                }
                case "vehicle_identity": {
                    if (emitter != null) emitter.emit("Reading VIN / CALID…");
                    JSONObject r = session.vehicleIdentity();
                    return wrap(r.optString("text"), new JSONArray().put(identityCard(r)), "vehicle_identity");
                }
                case "battery_test": {
                    if (emitter != null) emitter.emit("Checking battery voltage…");
                    JSONObject r = session.batteryTest();
                    return wrap(r.optString("text"), new JSONArray().put(batteryCard(r)), "battery_test");
                }
                case "fuel_health": {
                    if (emitter != null) emitter.emit("Checking fuel trims…");
                    JSONObject r = session.fuelHealth();
                    return wrap(r.optString("text"), new JSONArray().put(fuelCard(r)), "fuel_health");
                }
                case "smart_scan":
                case "health_check": {
                    if (emitter != null) emitter.emit("Running smart scan…");
                    // Smart scan and health check share the status text and the card. Only the
                    // session method differs, and the reply's intent echoes whichever tool was
                    // asked for.
                    JSONObject r = "health_check".equals(tool) ? session.healthCheck() : session.smartScan();
                    return wrap(r.optString("text"), new JSONArray().put(healthScanCard(r)), tool);
                }
                case "since_clear": {
                    if (emitter != null) emitter.emit("Checking since-clear data…");
                    JSONObject r = session.sinceClear();
                    return wrap(r.optString("text"), new JSONArray().put(sinceClearCard(r)), "since_clear");
                }
                case "pid_map": {
                    if (emitter != null) emitter.emit("Probing supported PIDs…");
                    JSONObject r = session.pidMap();
                    return wrap(r.optString("text"), new JSONArray().put(pidMapCard(r)), "pid_map");
                }
                // readiness is also the default, so any tool name without its own case runs the
                // readiness check.
                case "readiness":
                default: {
                    if (emitter != null) emitter.emit("Checking readiness…");
                    JSONObject r = session.readiness();
                    return wrap(r.optString("text"), new JSONArray().put(readinessCard(r)), "readiness");
                }
            }
        } catch (Exception e) {
            return errorReply(e, "error");
        }
    }

    /**
     * Unlike handleTool, this does not call ensureVehicleForConnect first. Exceptions are reported
     * under the drive_cycle intent unless the message says "not connected".
     */
    private JSONObject handleDriveCycle(StatusEmitter emitter) {
        try {
            if (emitter != null) emitter.emit("Building drive cycle coach…");
            JSONObject r = session.driveCycleCoach();
            return wrap(r.optString("text"), new JSONArray().put(driveCard(r)), "drive_cycle");
        } catch (Exception e) {
            return errorReply(e, "drive_cycle");
        }
    }

    /**
     * Needs a vehicle already set, or it asks for one. The action comes from the first keyword
     * group found, in order start, export, stop, with "status" as the fallback. For example, "stop
     * and export log" gives "export", because export is tested before stop.
     */
    private JSONObject handleDataLog(String text, StatusEmitter emitter) {
        if (!session.vehicleIsSet()) {
            return reply("What vehicle are we working on?", null, "vehicle_needed");
        }
        String tl = text.toLowerCase(Locale.US);
        String action = "status";
        if (tl.contains("start") || tl.contains("begin")) action = "start";
        else if (tl.contains("export") || tl.contains("save") || tl.contains("csv")) action = "export";
        else if (tl.contains("stop") || tl.contains("end")) action = "stop";
        try {
            if (emitter != null) emitter.emit("Data log " + action + "…");
            JSONObject r = session.dataLog(action);
            return wrap(r.optString("text"), new JSONArray().put(logCard(r)), "data_log");
        } catch (Exception e) {
            return errorReply(e, "data_log");
        }
    }

    /**
     * Needs a vehicle already set. The command is chosen by substring, testing "cycle" first, then
     * "off", then "on", with "purge on" as the default. For example, "confirm purge off" gives
     * "purge off". The confirm flag is passed to session.actuator unchanged, and the status line
     * differs with it.
     */
    private JSONObject handleActuator(String text, StatusEmitter emitter) {
        if (!session.vehicleIsSet()) return reply("What vehicle are we working on?", null, "vehicle_needed");
        String tl = text.toLowerCase(Locale.US);
        boolean confirm = tl.contains("confirm");
        String command = "purge on";
        if (tl.contains("cycle")) command = "purge cycle";
        else if (tl.contains("off")) command = "purge off";
        else if (tl.contains("on")) command = "purge on";
        try {
            if (emitter != null) emitter.emit(confirm ? "Sending actuator…" : "Actuator needs confirm…");
            JSONObject r = session.actuator(command, confirm);
            return wrap(r.optString("text"), new JSONArray().put(actuatorCard(r)), "actuator");
        } catch (Exception e) {
            return errorReply(e, "actuator");
        }
    }

    /**
     * The full text is passed through so the session can read a code or symptom from it. No
     * vehicle check is made here.
     */
    private JSONObject handleGuidedTest(String text, StatusEmitter emitter) {
        try {
            if (emitter != null) emitter.emit("Building guided test…");
            JSONObject r = session.guidedTest(text);
            return wrap(r.optString("text"), new JSONArray().put(guidedCard(r)), "guided_test");
        } catch (Exception e) {
            return errorReply(e, "guided_test");
        }
    }

    /**
     * Needs a vehicle already set. The full text is handed to the session, which decides whether
     * the request is supported; the card carries its "supported" flag.
     */
    private JSONObject handleBodyControl(String text, StatusEmitter emitter) {
        if (!session.vehicleIsSet()) return reply("What vehicle are we working on?", null, "vehicle_needed");
        try {
            if (emitter != null) emitter.emit("Checking body control support…");
            JSONObject r = session.bodyControl(text);
            return wrap(r.optString("text"), new JSONArray().put(bodyControlCard(r)), "body_control");
        } catch (Exception e) {
            return errorReply(e, "body_control");
        }
    }

    /**
     * No try block here; listAdapters is called directly, and its result feeds the adapters card.
     */
    private JSONObject handleListAdapters() {
        JSONObject r = session.listAdapters();
        return wrap(r.optString("text"), new JSONArray().put(adaptersCard(r)), "list_adapters");
    }

    /**
     * Builds a canned reply entirely from mock data. Status lines are emitted in order when an
     * emitter is given, and listed under demo_steps.
     */
    private JSONObject demoPayload(StatusEmitter emitter) {
        // One array drives both the live status emits and the demo_steps list in the reply, so the
        // two always match in content and order.
        String[] steps = {"Vehicle locked", "COM4 @ 115200", "Bus ISO9141-2", "Reading codes…", "Live snapshot…"};
        if (emitter != null) {
            for (String s : steps) {
                emitter.emit(s);
            }
        }
        JSONArray cards = new JSONArray();
        try {
            // Built separately because wrap fills "session" from the real session; this object
            // replaces it further down.
            JSONObject mockSession = new JSONObject();
            mockSession.put("status", "connected");
            mockSession.put("bus_ok", true);
            mockSession.put("protocol", "ISO9141-2 (Chrysler)");
            mockSession.put("port", "COM4");
            mockSession.put("vehicle_profile", "jeep_liberty_2006");
            mockSession.put("vehicle_label", "2002-2007 Jeep Liberty (KJ)");
            // connectCard reads Port and Protocol from the real session snapshot, not from
            // mockConnect, so those rows show whatever the live session holds.
            cards.put(connectCard(mockConnect()));
            cards.put(dtcCard(mockCodes()));
            cards.put(liveCard(mockLive(), false));
            cards.put(readinessCard(mockReady()));
            JSONObject out = wrap("Demo mode — mock Jeep Liberty. Say connect for your real adapter.", cards, "demo");
            // Overwrites the real snapshot that wrap put in, so the client sees the mock
            // connection state.
            out.put("session", mockSession);
            // The same steps, for clients that replay them (the WebSocket passes them on).
            out.put("demo_steps", new JSONArray(steps));
            return out;
        } catch (Exception e) {
            return reply("Demo failed.", null, "demo");
        }
    }

    /**
     * Built by hand rather than through wrap, so the payload has no session or tool_results keys.
     * The steps array is always empty.
     */
    private JSONObject walkthroughPayload() {
        try {
            JSONObject w = new JSONObject();
            w.put("reply", "Mock walkthrough — bundled offline steps.");
            w.put("intro", "Mock walkthrough starting — sit back and watch the chat.");
            w.put("intent", "walkthrough");
            w.put("steps", new JSONArray());
            return w;
        } catch (Exception e) {
            return reply("Walkthrough unavailable.", null, "walkthrough");
        }
    }

    /**
     * Lower-cases and trims, then tests patterns in a fixed order where the first hit wins, so
     * order sets priority. For example, "disconnect" is tested before the connect pattern, which
     * would otherwise match it, and "stream live" hits live_stream before the plain live pattern.
     * "help" and "disconnect" are plain substring tests, so they win over any other words in the
     * message.
     */
    private String matchIntent(String message) {
        String m = message.toLowerCase(Locale.US).trim();
        if (Pattern.compile("\\b(walkthrough|walk thru|tour|show me how)\\b").matcher(m).find()) return "walkthrough";
        // "preview" counts only as the whole message; the other words match anywhere on word
        // boundaries.
        if (Pattern.compile("\\b(demo|mock session|sample data)\\b").matcher(m).find() || "preview".equals(m)) return "demo";
        if (m.contains("help")) return "help";
        if (m.contains("disconnect")) return "disconnect";
        if (Pattern.compile("\\b(body\\s*control|lock\\s+(the\\s+)?doors?|unlock\\s+(the\\s+)?doors?|roll\\s+(up|down)\\s+(the\\s+)?windows?|\\bbcm\\b|central\\s*locking)\\b").matcher(m).find()) return "body_control";
        if (Pattern.compile("\\b(pid\\s*map|list\\s+pids|supported\\s+pids|which\\s+pids|what\\s+pids)\\b").matcher(m).find()) return "pid_map";
        if (Pattern.compile("\\b(since\\s*clear|since\\s+(the\\s+)?(codes\\s+were\\s+)?clear(ed)?|time\\s+since\\s+clear|distance\\s+since\\s+clear)\\b").matcher(m).find()) return "since_clear";
        if (Pattern.compile("\\b(confirm\\s+purge|purge\\s+valve|actuator|command\\s+(on|off)|evap\\s+test)\\b").matcher(m).find()) return "actuator";
        if (Pattern.compile("\\b(start\\s+log|stop\\s+log|export\\s+log|data\\s*log|logging|save\\s+log|log\\s+status)\\b").matcher(m).find()) return "data_log";
        if (Pattern.compile("\\b(smart\\s*scan|pre-?purchase|full\\s*health)\\b").matcher(m).find()) return "smart_scan";
        if (Pattern.compile("\\b(health\\s*check|vehicle\\s*health)\\b").matcher(m).find()) return "health_check";
        if (Pattern.compile("\\b(freeze\\s*delta|compare\\s*freeze|freeze\\s*vs\\s*live)\\b").matcher(m).find()) return "freeze_delta";
        if (Pattern.compile("\\b(mode\\s*0?6|tid\\s*test|onboard\\s*test)\\b").matcher(m).find()) return "mode6";
        if (Pattern.compile("\\b(vin|calid|cvn|vehicle\\s*identity|who\\s*am\\s*i|identity)\\b").matcher(m).find()) return "vehicle_identity";
        if (Pattern.compile("\\b(battery\\s*test|charging\\s*system|alternator|battery\\s*voltage)\\b").matcher(m).find()) return "battery_test";
        if (Pattern.compile("\\b(fuel\\s*health|fuel\\s*trim|stft|ltft|too\\s*lean|too\\s*rich)\\b").matcher(m).find()) return "fuel_health";
        // Tested before readiness, so "complete monitors" coaches a drive cycle, while "monitors"
        // alone falls through to readiness.
        if (Pattern.compile("\\b(drive\\s*cycle|complete\\s*monitors|ready\\s*the\\s*monitors)\\b").matcher(m).find()) return "drive_cycle";
        if (Pattern.compile("\\b(freeze\\s*frame|mode\\s*0?2)\\b").matcher(m).find()) return "freeze_frame";
        if (Pattern.compile("\\b(scan\\s*report|full\\s*report|diagnostic\\s*report)\\b").matcher(m).find()) return "scan_report";
        if (Pattern.compile("\\b(guided\\s*test|figure out|walk me through|start guided)\\b").matcher(m).find()) return "guided_test";
        if (Pattern.compile("\\b(stream\\s*live|live\\s*stream|keep\\s*live|monitor\\s*live)\\b").matcher(m).find()) return "live_stream";
        if (Pattern.compile("\\b(readiness|monitors|im ready|smog)\\b").matcher(m).find()) return "readiness";
        if (Pattern.compile("\\b(live data|live snapshot|live pid|gauges|\\blive\\b)\\b").matcher(m).find()) return "live";
        // Runs before the generic "codes" test, so "erase codes" and "confirm clear" reach
        // clear_codes rather than read_codes.
        if (Pattern.compile("\\b(clear codes|erase codes|reset codes|delete codes|confirm clear)\\b").matcher(m).find()) return "clear_codes";
        if (Pattern.compile("\\b(read codes|trouble codes|dtc|check engine)\\b").matcher(m).find()) return "read_codes";
        // Catch-all for any mention of "codes" without "clear". For example, "show me the codes"
        // gives read_codes.
        if (m.contains("codes") && !m.contains("clear")) return "read_codes";
        if (Pattern.compile("\\b(list adapters|list ports|show adapters|find adapter)\\b").matcher(m).find()) return "list_adapters";
        // Connect comes last, so a transport word inside another command does not steal it: "read
        // codes over bluetooth" matches read_codes at the earlier test.
        if (Pattern.compile("\\b(connect|plug in|pair|hook up|bluetooth|\\bbt\\b|wifi|wi-?fi|usb|otg|vlinker)\\b").matcher(m).find()) return "connect";
        return null;
    }

    /**
     * Common reply shape: reply text, tool_results (an empty array when null is passed), intent,
     * and a session snapshot taken now, after the action ran, so it shows the new state.
     * Exceptions from put are swallowed, which can leave later keys missing.
     */
    private JSONObject wrap(String reply, JSONArray tools, String intent) {
        JSONObject o = new JSONObject();
        try {
            o.put("reply", reply);
            o.put("tool_results", tools != null ? tools : new JSONArray());
            o.put("intent", intent);
            o.put("session", session.snapshot());
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Same as wrap; used for text-only replies, which usually pass null for tools.
     */
    private JSONObject reply(String reply, JSONArray tools, String intent) {
        return wrap(reply, tools, intent);
    }

    /**
     * A null or empty message becomes "Unexpected tool error.". A message containing "not
     * connected" in any case sets the code to not_connected, forces that as the intent and marks
     * it recoverable. For example, "Adapter not connected" gives intent not_connected, while
     * "Timeout" gives code tool_error under the fallback intent. The error appears both as a card
     * and as a top-level "error" object.
     */
    private JSONObject errorReply(Exception e, String fallbackIntent) {
        String msg = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : "Unexpected tool error.";
        String code = msg.toLowerCase(Locale.US).contains("not connected") ? "not_connected" : "tool_error";
        JSONObject err = new JSONObject();
        try {
            err.put("ok", false);
            err.put("error", code);
            err.put("text", msg);
        } catch (Exception ignored) {}
        JSONObject out = wrap(msg, new JSONArray().put(errorCard(err)), "not_connected".equals(code) ? "not_connected" : fallbackIntent);
        try {
            JSONObject topErr = new JSONObject();
            topErr.put("code", code);
            topErr.put("message", msg);
            topErr.put("recoverable", "not_connected".equals(code));
            out.put("error", topErr);
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * ok comes from the connect result. Port and protocol come from the current session snapshot,
     * read twice, with "—" when missing. Rows are two-element [label, value] arrays built by row.
     */
    private JSONObject connectCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "connect");
            c.put("title", "Adapter connect");
            c.put("ok", result.optBoolean("ok"));
            JSONArray rows = new JSONArray();
            rows.put(row("Status", result.optString("text")));
            rows.put(row("Port", session.snapshot().optString("port", "—")));
            rows.put(row("Protocol", session.snapshot().optString("protocol", "—")));
            c.put("rows", rows);
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Passes the result's data object through unchanged for the client to render.
     */
    private JSONObject dtcCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "dtc");
            c.put("title", "Trouble codes");
            c.put("ok", result.optBoolean("ok"));
            c.put("data", result.optJSONObject("data"));
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Copies the data rows and builds a gauge for each, with a max scaled from the label. For
     * example, the mock "Engine RPM" row at 812 gets max 7000. If any row is not an object,
     * getJSONObject throws and the card returns without gauges. Stream settings are added when
     * streaming was requested or the result says so, with the interval defaulting to 2000 ms.
     */
    private JSONObject liveCard(JSONObject result, boolean stream) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "live");
            c.put("title", stream ? "Live data stream" : "Live snapshot");
            c.put("ok", result.optBoolean("ok"));
            JSONArray data = result.optJSONArray("data");
            c.put("data", data);
            JSONArray gauges = new JSONArray();
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject row = data.getJSONObject(i);
                    JSONObject g = new JSONObject();
                    String label = row.optString("label");
                    g.put("label", label);
                    g.put("value", row.opt("value"));
                    g.put("unit", row.optString("unit"));
                    g.put("max", gaugeMax(label));
                    gauges.put(g);
                }
            }
            c.put("gauges", gauges);
            if (stream || result.optBoolean("stream")) {
                c.put("stream", true);
                c.put("interval_ms", result.optInt("interval_ms", 2000));
            }
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * The first matching keyword wins, tested in order. For example, "Vehicle speed" gives 160,
     * "Coolant temp" gives 130, "Short term fuel trim" gives 40, and an unmatched label gives 100.
     */
    private double gaugeMax(String label) {
        String l = label.toLowerCase(Locale.US);
        if (l.contains("rpm")) return 7000;
        if (l.contains("speed")) return 160;
        if (l.contains("temp")) return 130;
        if (l.contains("load") || l.contains("throttle")) return 100;
        if (l.contains("voltage")) return 16;
        if (l.contains("trim")) return 40;
        return 100;
    }

    /**
     * The "Freeze DTC" row is added only when the result names a code. Each frame becomes a row
     * whose value is the raw value, a space and the unit, for example "45 km/h".
     */
    private JSONObject freezeCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "freeze");
            c.put("title", "Freeze frame");
            c.put("ok", result.optBoolean("ok"));
            c.put("dtc", result.optString("dtc"));
            JSONArray rows = new JSONArray();
            if (!result.optString("dtc").isEmpty()) rows.put(row("Freeze DTC", result.optString("dtc")));
            JSONArray frames = result.optJSONArray("frames");
            if (frames != null) {
                for (int i = 0; i < frames.length(); i++) {
                    JSONObject f = frames.getJSONObject(i);
                    rows.put(row(f.optString("label"), f.opt("value") + " " + f.optString("unit")));
                }
            }
            c.put("rows", rows);
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Copies the dtc, the deltas array and the summary text straight from the session result.
     */
    private JSONObject deltaCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "delta");
            c.put("title", "Freeze vs live");
            c.put("ok", result.optBoolean("ok"));
            c.put("dtc", result.optString("dtc"));
            c.put("deltas", result.optJSONArray("deltas"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject mode6Card(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "mode6");
            c.put("title", "Mode 6");
            c.put("ok", result.optBoolean("ok"));
            c.put("tests", result.optJSONArray("tests"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * VIN, CALID and CVN rows default to "—" when missing. The note row is appended only when the
     * result sets its VIN quirk flag.
     */
    private JSONObject identityCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "identity");
            c.put("title", "Vehicle identity");
            c.put("ok", result.optBoolean("ok"));
            JSONArray rows = new JSONArray();
            rows.put(row("VIN", result.optString("vin", "—")));
            rows.put(row("CALID", result.optString("calid", "—")));
            rows.put(row("CVN", result.optString("cvn", "—")));
            if (result.optBoolean("chrysler_vin_quirk")) rows.put(row("Note", "Chrysler FFFFFFFF VIN quirk"));
            c.put("rows", rows);
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * The state appears both as a top-level field and as a table row, next to the advice row.
     */
    private JSONObject batteryCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "battery");
            c.put("title", "Battery / charging");
            c.put("ok", result.optBoolean("ok"));
            c.put("state", result.optString("state"));
            c.put("text", result.optString("text"));
            JSONArray rows = new JSONArray();
            rows.put(row("State", result.optString("state")));
            rows.put(row("Advice", result.optString("advice")));
            c.put("rows", rows);
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject fuelCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "fuel");
            c.put("title", "Fuel health");
            c.put("ok", result.optBoolean("ok"));
            c.put("data", result.optJSONObject("data"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Carries the coach's steps and the list of incomplete monitors, both as given by the session.
     */
    private JSONObject driveCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "drive");
            c.put("title", "Drive cycle coach");
            c.put("ok", result.optBoolean("ok"));
            c.put("steps", result.optJSONArray("steps"));
            c.put("incomplete", result.optJSONArray("incomplete"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * logging and path reflect the session's log state after the requested action.
     */
    private JSONObject logCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "log");
            c.put("title", "Data log");
            c.put("ok", result.optBoolean("ok"));
            c.put("logging", result.optBoolean("logging"));
            c.put("path", result.optString("path"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * The title reads "Smart scan" for health checks too, since both tools share this card.
     */
    private JSONObject healthScanCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "health");
            c.put("title", "Smart scan");
            c.put("ok", result.optBoolean("ok"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject sinceClearCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "since_clear");
            c.put("title", "Since codes cleared");
            c.put("ok", result.optBoolean("ok"));
            c.put("data", result.optJSONObject("data"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * "supported" here is the session's array of PIDs, unlike bodyControlCard, where it is a
     * boolean.
     */
    private JSONObject pidMapCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "pid_map");
            c.put("title", "Supported PIDs");
            c.put("ok", result.optBoolean("ok"));
            c.put("supported", result.optJSONArray("supported"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject bodyControlCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "body_control");
            c.put("title", "Body control");
            c.put("ok", result.optBoolean("ok"));
            c.put("supported", result.optBoolean("supported"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Always ok false. The error field holds errorReply's code, either not_connected or
     * tool_error.
     */
    private JSONObject errorCard(JSONObject err) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "error");
            c.put("title", "Error");
            c.put("ok", false);
            c.put("error", err.optString("error"));
            c.put("text", err.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * needs_confirm comes from the session result, so the client can tell an unconfirmed request
     * from a completed one.
     */
    private JSONObject actuatorCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "actuator");
            c.put("title", "Actuator");
            c.put("ok", result.optBoolean("ok"));
            c.put("needs_confirm", result.optBoolean("needs_confirm"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject reportCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "report");
            c.put("title", "Scan report");
            c.put("ok", result.optBoolean("ok"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject guidedCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "guided");
            c.put("title", "Guided test");
            c.put("ok", result.optBoolean("ok"));
            c.put("code", result.optString("code"));
            c.put("steps", result.optJSONArray("steps"));
            c.put("text", result.optString("text"));
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject readinessCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "readiness");
            c.put("title", "Readiness");
            c.put("ok", result.optBoolean("ok"));
            c.put("data", result.optJSONObject("data"));
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Used both for the confirmation prompt and for the real clear result. Either way the single
     * row holds the result's text.
     */
    private JSONObject clearCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "clear");
            c.put("title", "Clear codes");
            c.put("ok", result.optBoolean("ok"));
            JSONArray rows = new JSONArray();
            rows.put(row("Result", result.optString("text")));
            c.put("rows", rows);
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Always marked ok. Each adapter becomes a row of label ("?" if missing) and tag plus a reach
     * mark. The mark is added only when "reachable" is present and not null: " ✓" for true, " ✗"
     * for false, and nothing when absent.
     */
    private JSONObject adaptersCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "adapters");
            c.put("title", "Available adapters");
            c.put("ok", true);
            JSONArray rows = new JSONArray();
            JSONArray list = result.optJSONArray("adapters");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject a = list.getJSONObject(i);
                    String reach = "";
                    if (!a.isNull("reachable")) reach = a.optBoolean("reachable") ? " ✓" : " ✗";
                    rows.put(row(a.optString("label", "?"), a.optString("tag", "") + reach));
                }
            }
            c.put("rows", rows);
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject disconnectCard() {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "disconnect");
            c.put("title", "Disconnected");
            c.put("ok", true);
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject helpCard() {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "help");
            c.put("title", "Commands");
            c.put("ok", true);
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Table row format shared by the cards: a two-element JSON array of key then value.
     */
    private JSONArray row(String k, String v) throws Exception {
        JSONArray r = new JSONArray();
        r.put(k);
        r.put(v);
        return r;
    }

    /**
     * Fixed result for the demo connect card. Its text is shown, but port and protocol still come
     * from the real session.
     */
    private JSONObject mockConnect() throws Exception {
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("text", "Connected on ISO9141-2 (Chrysler)");
        o.put("bus_ok", true);
        return o;
    }

    /**
     * Fixed demo codes: two stored codes with matching description lines and a single "(none)"
     * pending line.
     */
    private JSONObject mockCodes() throws Exception {
        JSONObject data = new JSONObject();
        data.put("stored", new JSONArray().put("P0404").put("P0113"));
        data.put("stored_lines", new JSONArray().put("P0404 EGR").put("P0113 IAT"));
        data.put("pending_lines", new JSONArray().put("(none)"));
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("data", data);
        return o;
    }

    /**
     * One fixed live row, which liveCard turns into a single gauge.
     */
    private JSONObject mockLive() throws Exception {
        JSONArray rows = new JSONArray();
        rows.put(liveRow("Engine RPM", 812, "rpm"));
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("data", rows);
        return o;
    }

    /**
     * Demo readiness holds only the mil_on flag, set true.
     */
    private JSONObject mockReady() throws Exception {
        JSONObject data = new JSONObject();
        data.put("mil_on", true);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("data", data);
        return o;
    }

    /**
     * Builds a row in the label/value/unit shape that liveCard reads.
     */
    private JSONObject liveRow(String label, double val, String unit) throws Exception {
        JSONObject r = new JSONObject();
        r.put("label", label);
        r.put("value", val);
        r.put("unit", unit);
        return r;
    }
}
