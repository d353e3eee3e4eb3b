/*
 * Hosts the app in the bridge activity, registering both plugins before super.onCreate builds the
 * bridge from the registered list.
 */
package com.welbetec.todo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(ReminderAlarmPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
