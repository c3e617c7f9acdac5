/*
 * Runs a loopback-only HTTP and WebSocket server around the shared ChatEngine, with at most one
 * instance per process held in a static field. Every request first passes the token check in
 * serve; NanoWSD then routes upgrade requests to openWebSocket and the rest to serveHttp, where
 * three fixed routes map to engine.health or engine.handleMessage. Each new instance makes a new
 * token, so callers must read token() after every start. Errors come back with the same JSON body
 * shape for 401, 404 and 500.
 */
package com.peldelor.app;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Loopback chat + diagnostics: HTTP /api/* and WebSocket /ws/chat on 127.0.0.1:8765. Other apps
 * on the phone reach the same port, so only callers holding this run's token are served.
 */
public class FredLocalServer extends NanoWSD {

    private final ChatEngine engine;
    /**
     * A random UUID per instance; stopServer followed by start produces a new token, and the old
     * one stops working.
     */
    private final String token = UUID.randomUUID().toString();
    private static FredLocalServer running;

    public FredLocalServer(Context ctx) {
        super("127.0.0.1", 8765);
        this.engine = ChatEngine.get(ctx);
    }

    public static synchronized void start(Context ctx) throws IOException {
        // Repeated starts do nothing while an instance is running, so both MainActivity paths can
        // call this without binding the port twice.
        if (running != null) return;
        running = new FredLocalServer(ctx);
        running.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    }

    /** The token callers send as the X-Fred-Token header (or ?token= on the WebSocket), or null when stopped. */
    public static synchronized String token() {
        return running != null ? running.token : null;
    }

    public static synchronized void stopServer() {
        if (running != null) {
            running.stop();
            running = null;
        }
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        // NanoHTTPD stores header names in lower case, so this key matches any casing the client
        // sent; the query parameter is the path the class doc gives for WebSocket callers.
        String given = session.getHeaders().get("x-fred-token");
        if (given == null) given = session.getParms().get("token");
        // MessageDigest.isEqual compares the whole byte arrays rather than returning at the first
        // differing byte.
        if (given == null || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
            return jsonErrorResponse(NanoHTTPD.Response.Status.UNAUTHORIZED, "unauthorized", "Missing or wrong token.");
        }
        return super.serve(session);
    }

    @Override
    protected WebSocket openWebSocket(NanoHTTPD.IHTTPSession handshake) {
        if ("/ws/chat".equals(handshake.getUri())) {
            return new ChatWebSocket(handshake, engine);
        }
        return null;
    }

    @Override
    protected NanoHTTPD.Response serveHttp(NanoHTTPD.IHTTPSession session) {
        try {
            String uri = session.getUri();
            NanoHTTPD.Method method = session.getMethod();

            if (NanoHTTPD.Method.GET.equals(method) && "/api/health".equals(uri)) {
                return jsonResponse(engine.health());
            }

            if (NanoHTTPD.Method.POST.equals(method) && "/api/chat".equals(uri)) {
                Map<String, String> body = new HashMap<>();
                session.parseBody(body);
                String raw = body.get("postData");
                // A POST with no body is treated as {} and so reaches the engine with an empty
                // message.
                JSONObject req = raw != null ? new JSONObject(raw) : new JSONObject();
                String message = req.optString("message", "");
                // No status callback is passed; the single HTTP response holds only the returned
                // result.
                JSONObject out = engine.handleMessage(message, null);
                return jsonResponse(out);
            }

            if (NanoHTTPD.Method.GET.equals(method) && "/api/demo".equals(uri)) {
                return jsonResponse(engine.handleMessage("demo", null));
            }

            return jsonErrorResponse(NanoHTTPD.Response.Status.NOT_FOUND, "not_found", "Not found: " + uri);
        } catch (Exception e) {
            return jsonErrorResponse(
                    NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    "server_error",
                    e.getMessage() != null ? e.getMessage() : "Internal error"
            );
        }
    }

    static NanoHTTPD.Response jsonResponse(JSONObject obj) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", obj.toString());
    }

    static NanoHTTPD.Response jsonErrorResponse(NanoHTTPD.Response.IStatus status, String code, String message) {
        JSONObject body = new JSONObject();
        try {
            JSONObject err = new JSONObject();
            err.put("code", code);
            err.put("message", message);
            // recoverable is true only for the "not_connected" code, and the message is also
            // repeated under three top-level keys.
            err.put("recoverable", "not_connected".equals(code));
            body.put("ok", false);
            body.put("error", err);
            body.put("message", message);
            body.put("text", message);
        } catch (Exception ignored) {}
        return NanoHTTPD.newFixedLengthResponse(status, "application/json", body.toString());
    }
}
