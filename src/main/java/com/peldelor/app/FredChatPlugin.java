/*
 * Exposes chat to the web layer as the Capacitor plugin "FredChat": health and sendMessage each
 * run ChatEngine work on a fresh background thread and hand the JSON result back to the PluginCall
 * on the main thread. While a message is handled, engine progress strings are broadcast to JS
 * listeners as "status" events. Both the events and the final resolve or reject are posted to the
 * same main-thread handler, so statuses arrive ahead of the answer.
 */
package com.peldelor.app;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Native FRED chat — Capacitor bridge (WebSocket-free).
 */
@CapacitorPlugin(name = "FredChat")
public class FredChatPlugin extends Plugin {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void health(PluginCall call) {
        new Thread(() -> {
            try {
                ChatEngine engine = ChatEngine.get(getContext());
                JSONObject h = engine.health();
                resolveOnMain(call, h);
            } catch (Exception e) {
                rejectOnMain(call, e);
            }
        }, "fred-chat-health").start();
    }

    @PluginMethod
    public void sendMessage(PluginCall call) {
        // Read on the calling thread before the worker starts; a call without "message" sends the
        // empty string.
        String text = call.getString("message", "");
        new Thread(() -> {
            try {
                ChatEngine engine = ChatEngine.get(getContext());
                JSONObject out = engine.handleMessage(text, this::emitStatus);
                resolveOnMain(call, out);
            } catch (Exception e) {
                rejectOnMain(call, e);
            }
        }, "fred-chat-send").start();
    }

    private void emitStatus(String message) {
        mainHandler.post(() -> {
            JSObject data = new JSObject();
            data.put("text", message);
            notifyListeners("status", data);
        });
    }

    /**
     * Converting to JSObject can fail on the payload, so it runs inside the posted task and
     * becomes a reject instead of leaving the call unanswered.
     */
    private void resolveOnMain(PluginCall call, JSONObject json) {
        mainHandler.post(() -> {
            try {
                call.resolve(JSObject.fromJSONObject(json));
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "FredChat: bad result payload", e);
            }
        });
    }

    private void rejectOnMain(PluginCall call, Exception e) {
        mainHandler.post(() -> call.reject(e.getMessage() != null ? e.getMessage() : "FredChat: unknown error", e));
    }
}
