// Stand-in for Capacitor's Android runtime, which is not served in a form that builds here.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

/** Base of a plugin: its host activity, and events to the web layer. */
public class Plugin {

    private Bridge bridge;

    void load(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(getClass().getAnnotation(CapacitorPlugin.class).name(), eventName, data);
    }
}
