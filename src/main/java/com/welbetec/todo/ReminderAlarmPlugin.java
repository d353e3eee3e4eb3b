/*
 * Keeps reminders as alarm-clock alarms that deliver broadcasts to ReminderAlarmReceiver, mirrored
 * in one JSON object in SharedPreferences keyed by notification id. schedule, cancel and cancelAll
 * read that store, change it through scheduleOne or cancelOne, and write it back once. snooze does
 * the same for a single re-arm; it is static and takes a Context, so it needs no plugin instance.
 * Each alarm's PendingIntent uses the notification id as its request code, which is how
 * rescheduling replaces an alarm and how cancelOne finds it. The remaining methods report
 * permission state and open system settings pages.
 */
package com.welbetec.todo;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules reminders as alarm-clock alarms (AlarmManager.setAlarmClock) that
 * are delivered to ReminderAlarmReceiver, and keeps a record of them in
 * SharedPreferences so they can be listed and cancelled.
 */
@CapacitorPlugin(name = "ReminderAlarm")
public class ReminderAlarmPlugin extends Plugin {

    /**
     * Preferences file name, used by readStore and writeStore together with KEY_SCHEDULED.
     */
    static final String PREFS = "reminder-alarms";
    /** JSON object: notification id -> { id, at, title, body, alarm, snooze }. */
    static final String KEY_SCHEDULED = "scheduled";
    /**
     * 5 × 60 × 1000 = 300,000 ms, the delay snooze adds to the current time.
     */
    private static final long SNOOZE_MS = 5 * 60 * 1000L;

    /**
     * id and at are required per item, since getInt and getLong throw when they are absent; title
     * and body default to empty text and the flags to false. Reusing an id replaces that id's
     * alarm and store entry.
     */
    @PluginMethod
    public void schedule(PluginCall call) {
        try {
            JSArray notifications = call.getArray("notifications");
            if (notifications == null) {
                call.reject("缺少 notifications");
                return;
            }

            Context context = getContext();
            // Checked up front so a missing service rejects the call; scheduleOne checks again for
            // the snooze path.
            AlarmManager alarmManager = alarmManager(context);
            if (alarmManager == null) {
                call.reject("AlarmManager 不可用");
                return;
            }

            JSONObject store = readStore(context);
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject item = notifications.getJSONObject(i);
                scheduleOne(
                    context,
                    store,
                    item.getInt("id"),
                    item.optString("title", ""),
                    item.optString("body", ""),
                    item.getLong("at"),
                    item.optBoolean("alarm", false),
                    item.optBoolean("snooze", false)
                );
            }
            // The store is written once after the loop, so all entries land in a single apply.
            writeStore(context, store);

            call.resolve();
        } catch (Exception e) {
            call.reject("排提醒闹钟失败: " + e, e);
        }
    }

    /**
     * Removes each id from AlarmManager, the notification tray and the store; an unknown id does
     * nothing, since cancelOne finds no PendingIntent and remove ignores missing keys.
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        try {
            JSArray ids = call.getArray("ids");
            if (ids == null) {
                call.reject("缺少 ids");
                return;
            }

            Context context = getContext();
            JSONObject store = readStore(context);
            for (int i = 0; i < ids.length(); i++) {
                int id = ids.getInt(i);
                cancelOne(context, id);
                store.remove(String.valueOf(id));
            }
            writeStore(context, store);

            call.resolve();
        } catch (Exception e) {
            call.reject("取消提醒闹钟失败: " + e, e);
        }
    }

    /**
     * Only alarms recorded in the store are cancelled; keys are the string ids, parsed back to int
     * for cancelOne, and the store is then replaced by an empty object.
     */
    @PluginMethod
    public void cancelAll(PluginCall call) {
        try {
            Context context = getContext();
            JSONObject store = readStore(context);
            Iterator<String> keys = store.keys();
            while (keys.hasNext()) {
                cancelOne(context, Integer.parseInt(keys.next()));
            }
            writeStore(context, new JSONObject());
            call.resolve();
        } catch (Exception e) {
            call.reject("清空提醒闹钟失败: " + e, e);
        }
    }

    /** The reminders recorded in the store, excluding snooze re-arms. */
    @PluginMethod
    public void listScheduled(PluginCall call) {
        try {
            JSArray items = new JSArray();
            JSONObject store = readStore(getContext());
            Iterator<String> keys = store.keys();
            while (keys.hasNext()) {
                JSONObject stored = store.getJSONObject(keys.next());
                // Snooze re-arms are not reminders the user set.
                if (stored.optBoolean("snooze", false)) continue;
                JSObject item = new JSObject();
                item.put("id", stored.getInt("id"));
                item.put("at", stored.getLong("at"));
                item.put("alarm", stored.optBoolean("alarm", false));
                item.put("title", stored.optString("title", ""));
                item.put("body", stored.optString("body", ""));
                items.put(item);
            }
            JSObject ret = new JSObject();
            ret.put("notifications", items);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("读取已排提醒失败: " + e, e);
        }
    }

    // ---- capability + settings ----

    /** Report full-screen and overlay permission state and the alarm volume. */
    @PluginMethod
    public void getCapabilities(PluginCall call) {
        boolean fullScreenAllowed = true; // pre-Android 14 needs no special grant
        // From Android 14 the full-screen intent grant can be withheld, so it is queried; a
        // missing NotificationManager counts as not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
            fullScreenAllowed = nm != null && nm.canUseFullScreenIntent();
        }

        boolean overlayAllowed = true;
        // Before Android 6 (M) the overlay permission has no runtime check, so it is reported as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayAllowed = Settings.canDrawOverlays(getContext());
        }

        // -1 means the volume is unknown because AudioManager was unavailable; otherwise this is
        // the alarm stream's raw volume index, whose range depends on the device.
        int alarmVolume = -1;
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            alarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
        }

        JSObject ret = new JSObject();
        ret.put("fullScreenAllowed", fullScreenAllowed);
        ret.put("overlayAllowed", overlayAllowed);
        ret.put("alarmVolume", alarmVolume);
        call.resolve(ret);
    }

    /** Deep-link to the full-screen / lock-screen reminder permission page. */
    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        Context context = getContext();
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent = new Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + context.getPackageName())
                );
            } else {
                // Pre-14 has no dedicated toggle; show the app's notification settings.
                intent = appNotificationSettings(context);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // If the first intent cannot be started, the app's notification settings are tried;
            // the call is rejected only when that also fails.
            try {
                Intent fallback = appNotificationSettings(context);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
                call.resolve();
            } catch (Exception e2) {
                call.reject("打开全屏通知设置失败: " + e2);
            }
        }
    }

    /** Deep-link to the 悬浮窗 (display over other apps) permission page. */
    @PluginMethod
    public void openOverlaySettings(PluginCall call) {
        Context context = getContext();
        try {
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())
            );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // When the overlay page cannot be opened, the app details page is opened instead, and
            // the call still resolves.
            try {
                Intent fallback = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())
                );
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
                call.resolve();
            } catch (Exception e2) {
                call.reject("打开悬浮窗权限设置失败: " + e2);
            }
        }
    }

    /** Deep-link to the system sound settings page. */
    @PluginMethod
    public void openSoundSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("打开声音设置失败: " + e);
        }
    }

    /**
     * Opens the app's notification settings by naming the package in EXTRA_APP_PACKAGE rather than
     * through a package: URI.
     */
    private static Intent appNotificationSettings(Context context) {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }

    /**
     * Sets one alarm and records it in the given store, which the caller must then persist with
     * writeStore; if AlarmManager is missing it returns without storing anything.
     */
    static void scheduleOne(
        Context context,
        JSONObject store,
        int id,
        String title,
        String body,
        long at,
        boolean alarm,
        boolean isSnooze
    ) throws JSONException {
        AlarmManager alarmManager = alarmManager(context);
        if (alarmManager == null) return;

        Intent intent = new Intent(context, ReminderAlarmReceiver.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("at", at);
        intent.putExtra("alarm", alarm);
        intent.putExtra("snooze", isSnooze);

        // Using the id as request code with FLAG_UPDATE_CURRENT means scheduling id 7 twice leaves
        // one alarm carrying the latest extras and time; FLAG_IMMUTABLE states the mutability that
        // Android 12 and later require.
        PendingIntent pending = PendingIntent.getBroadcast(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // An alarm-clock alarm is shown to the user and fires on time even in Doze.
        alarmManager.setAlarmClock(
            new AlarmManager.AlarmClockInfo(at, showIntent(context)),
            pending
        );

        JSONObject entry = new JSONObject();
        entry.put("id", id);
        entry.put("at", at);
        entry.put("title", title);
        entry.put("body", body);
        entry.put("alarm", alarm);
        entry.put("snooze", isSnooze);
        // Keyed by the id as a string, the same key form that cancel and cancelAll use.
        store.put(String.valueOf(id), entry);
    }

    /**
     * Re-arms the same id as an alarm at now + 300,000 ms; because the id is reused, the new entry
     * overwrites that id's record and is marked snooze, so listScheduled hides it.
     */
    static void snooze(Context context, int id, String title, String body) throws JSONException {
        JSONObject store = readStore(context);
        scheduleOne(
            context, store, id, title, body,
            System.currentTimeMillis() + SNOOZE_MS,
            /* alarm = */ true, /* isSnooze = */ true
        );
        writeStore(context, store);
    }

    static void cancelOne(Context context, int id) {
        AlarmManager alarmManager = alarmManager(context);
        if (alarmManager == null) return;

        // The Intent has no extras, but PendingIntent matching ignores extras, so the same
        // component and request code find the alarm set by scheduleOne; FLAG_NO_CREATE returns
        // null rather than creating one when none exists.
        PendingIntent pending = PendingIntent.getBroadcast(
            context, id,
            new Intent(context, ReminderAlarmReceiver.class),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
        if (pending != null) {
            alarmManager.cancel(pending);
        }
        NotificationManager manager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Also removes a notification already shown under this id.
            manager.cancel(id);
        }
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Builds the intent that the system's alarm-clock entry opens, the app's launch activity; it
     * returns null when there is no launch intent, and scheduleOne passes that null on. Every
     * alarm shares request code 0 here.
     */
    static PendingIntent showIntent(Context context) {
        Intent launch = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return null;
        return PendingIntent.getActivity(
            context, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * A missing key yields "{}" and thus an empty object; malformed stored JSON throws
     * JSONException to the caller.
     */
    static JSONObject readStore(Context context) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new JSONObject(prefs.getString(KEY_SCHEDULED, "{}"));
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following readStore sees the new value.
     */
    static void writeStore(Context context, JSONObject store) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_SCHEDULED, store.toString()).apply();
    }
}
