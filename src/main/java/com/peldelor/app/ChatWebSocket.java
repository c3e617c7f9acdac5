/*
 * Serves one WebSocket chat connection: each incoming text frame is parsed as JSON, its "message"
 * is handed to the shared ChatEngine, and the result goes back as one "complete" frame. Progress
 * strings the engine reports through the callback go out as "status" frames first, so a client
 * sees one or more status frames and then a complete or error frame for each request.
 */
package com.peldelor.app;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;

import org.json.JSONObject;

public class ChatWebSocket extends NanoWSD.WebSocket {

    private final ChatEngine engine;

    public ChatWebSocket(NanoHTTPD.IHTTPSession handshake, ChatEngine engine) {
        super(handshake);
        this.engine = engine;
    }

    @Override
    protected void onOpen() {}

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {}

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame message) {
        try {
            JSONObject req = new JSONObject(message.getTextPayload());
            String text = req.optString("message", "");
            // A payload of {"message":" Demo "} trims to "demo" and gets the demo status; any
            // other text, including an empty one, gets the generic status.
            if ("demo".equalsIgnoreCase(text.trim())) sendStatus("Demo — Jeep Liberty");
            else sendStatus("Understanding request…");
            JSONObject out = engine.handleMessage(text, this::sendStatus);
            JSONObject complete = new JSONObject();
            complete.put("type", "complete");
            complete.put("reply", out.optString("reply"));
            // Android's org.json removes a key when put is given null, so a missing tool_results
            // or session is left out of the frame rather than sent as null.
            complete.put("tool_results", out.optJSONArray("tool_results"));
            complete.put("session", out.optJSONObject("session"));
            complete.put("intent", out.optString("intent"));
            if (out.has("demo_steps")) complete.put("demo_steps", out.optJSONArray("demo_steps"));
            send(complete.toString());
        } catch (Exception e) {
            try {
                JSONObject err = new JSONObject();
                err.put("type", "error");
                // Malformed JSON and engine failures both end here; nothing in this handler closes
                // the socket, and this error frame is the only reply.
                err.put("message", e.getMessage());
                send(err.toString());
            } catch (Exception ignored) {}
        }
    }

    private void sendStatus(String text) {
        try {
            JSONObject st = new JSONObject();
            st.put("type", "status");
            st.put("text", text);
            // Send failures are swallowed so that a closed socket never throws back into the
            // engine call that invoked this callback.
            send(st.toString());
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame pong) {}

    @Override
    protected void onException(IOException exception) {}
}
