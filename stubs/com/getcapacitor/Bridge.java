// Stand-in for Capacitor's Android runtime, which is not served in a form that builds here.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Carries calls from the web layer to the plugins by name, and plugin events back. */
public class Bridge {

    /** The web layer's side of plugin events. */
    public interface EventListener {
        void onEvent(String pluginName, String eventName, JSObject data);
    }

    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private EventListener eventListener;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> type : pluginClasses) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.load(this);
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("无法创建插件 " + type.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    void notifyListeners(String pluginName, String eventName, JSObject data) {
        if (eventListener != null) {
            eventListener.onEvent(pluginName, eventName, data);
        }
    }

    /** Runs the plugin's @PluginMethod method of that name with the call; rejects an unknown one. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("未知插件 " + pluginName);
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(plugin, call);
                } catch (ReflectiveOperationException e) {
                    call.reject("插件方法出错: " + e.getCause(), e);
                }
                return;
            }
        }
        call.reject("未知方法 " + pluginName + "." + methodName);
    }
}
