// Stand-in for Capacitor's Android runtime, which is not served in a form that builds here.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The host activity: creates the bridge with the plugins registered before onCreate. */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        plugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, plugins);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
