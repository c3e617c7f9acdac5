/*
 * Stand-in for Capacitor's Bridge (Capacitor is the host program and is not served here). It creates
 * and loads the registered plugins, and does the web UI's part: finds a plugin by its
 * @CapacitorPlugin name and invokes one of its @PluginMethod methods by name.
 */
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Context context;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
        this.context = context;
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.setBridge(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + c.getName(), e);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** What a call from the web UI does: runs the plugin's method with the call. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) throws Exception {
        Plugin p = plugins.get(pluginName);
        if (p == null) throw new IllegalArgumentException("No plugin " + pluginName);
        Method m = p.getClass().getMethod(methodName, PluginCall.class);
        if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName + " is not a plugin method");
        m.invoke(p, call);
    }
}
