/*
 * Stand-in for Capacitor's Plugin base class (Capacitor is the host program and is not served here).
 * Events a plugin emits go to the listeners the host added.
 */
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    private Bridge bridge;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    /** Called once the plugin is created. */
    public void load() {}

    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> l : listeners.getOrDefault(eventName, new ArrayList<>())) l.accept(data);
    }
}
