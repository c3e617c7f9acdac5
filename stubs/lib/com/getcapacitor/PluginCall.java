/*
 * Stand-in for Capacitor's PluginCall (Capacitor is the host program and is not served here): the
 * call's data, and its result handed back to the caller.
 */
package com.getcapacitor;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class PluginCall {
    private final JSObject data;
    private final Consumer<JSObject> onResolve;
    private final BiConsumer<String, Exception> onReject;

    public PluginCall(JSObject data, Consumer<JSObject> onResolve, BiConsumer<String, Exception> onReject) {
        this.data = data;
        this.onResolve = onResolve;
        this.onReject = onReject;
    }

    public String getString(String name, String defaultValue) {
        return data.has(name) && !data.isNull(name) ? data.optString(name) : defaultValue;
    }

    public void resolve(JSObject result) {
        onResolve.accept(result);
    }

    public void reject(String message, Exception e) {
        onReject.accept(message, e);
    }
}
