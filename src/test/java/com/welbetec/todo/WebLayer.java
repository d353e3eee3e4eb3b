package com.welbetec.todo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the web layer: launches MainActivity as the launcher does, then calls the plugins through its bridge. */
class WebLayer {

    final MainActivity activity;
    /** Plugin events as they arrive on the main thread, one line each. */
    final List<String> events = new ArrayList<>();

    WebLayer() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        activity.getBridge().setEventListener(
            (plugin, event, data) -> events.add(plugin + " event " + event + " " + data));
    }

    /** Sends one call; its outcome, "resolve {...}" or "reject <message>", arrives in the reference. */
    AtomicReference<String> send(String plugin, String method, String options) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(
            new JSObject(options),
            (result, error) -> outcome.set(error == null ? "resolve " + result : "reject " + error)
        ));
        return outcome;
    }

    /** Idles the main looper, where plugin events arrive, until the outcome is in. */
    String await(AtomicReference<String> outcome) throws InterruptedException {
        while (outcome.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return outcome.get();
    }

    String call(String plugin, String method, String options) throws Exception {
        return await(send(plugin, method, options));
    }

    /** The result of a call that must resolve. */
    JSONObject resolved(String plugin, String method, String options) throws Exception {
        String outcome = call(plugin, method, options);
        assertTrue(outcome, outcome.startsWith("resolve "));
        return new JSONObject(outcome.substring("resolve ".length()));
    }

    /** The reminders that ReminderAlarm.listScheduled returns. */
    JSONArray listed() throws Exception {
        return resolved("ReminderAlarm", "listScheduled", "{}").getJSONArray("notifications");
    }
}
