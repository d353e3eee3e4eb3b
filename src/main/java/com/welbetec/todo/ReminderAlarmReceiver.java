/*
 * Handles two kinds of broadcast aimed at this receiver. A snooze action re-arms the reminder
 * through ReminderAlarmPlugin.snooze and then dismisses its notification. A fired reminder first
 * drops its entry from the plugin's JSON store, keyed by the id as a string, so a delivered
 * reminder no longer counts as scheduled; it then posts a notification under the reminder id.
 * Alarm reminders go to a high-importance channel with the alarm ringtone and carry a full-screen
 * intent and a snooze action that routes back to this same receiver.
 */
package com.welbetec.todo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the alarms armed by ReminderAlarmPlugin: posts the reminder as a
 * notification (an alarm one full-screen, with a snooze action), and handles
 * that snooze action by re-arming the reminder.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

    /**
     * Checked before anything else in onReceive, so a snooze tap is never handled as a delivery.
     */
    static final String ACTION_SNOOZE = "com.welbetec.todo.SNOOZE";
    /**
     * On Android O and later a channel's importance and sound are fixed once created, so alarm and
     * plain reminders need separate channel ids.
     */
    private static final String CHANNEL_ALARM = "reminder-alarm";
    private static final String CHANNEL_REMINDER = "reminder";
    private static final String TAG = "ReminderAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra reads as 0. The id serves as the notification id, the store key and
        // the snooze PendingIntent request code.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        NotificationManager manager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);

        // The cancel runs even when re-arming throws, so the notification is dismissed either way.
        if (ACTION_SNOOZE.equals(intent.getAction())) {
            try {
                ReminderAlarmPlugin.snooze(context, id, title, body);
            } catch (JSONException e) {
                Log.e(TAG, "稍后提醒失败", e);
            }
            manager.cancel(id);
            return;
        }

        // Delivered: the reminder is no longer scheduled.
        try {
            // A JSON failure here is only logged and the notification is still posted. Removing an
            // absent key changes nothing, so a repeated delivery rewrites the store unchanged.
            JSONObject store = ReminderAlarmPlugin.readStore(context);
            store.remove(String.valueOf(id));
            ReminderAlarmPlugin.writeStore(context, store);
        } catch (JSONException e) {
            Log.e(TAG, "清除提醒记录失败", e);
        }

        boolean alarm = intent.getBooleanExtra("alarm", false);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        AudioAttributes alarmAudio = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build();
        Notification.Builder builder;
        // Calling createNotificationChannel with an existing id leaves its importance and sound as
        // they were, so creating the channel on every delivery is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = alarm
                ? new NotificationChannel(CHANNEL_ALARM, "闹钟提醒", NotificationManager.IMPORTANCE_HIGH)
                : new NotificationChannel(CHANNEL_REMINDER, "待办提醒", NotificationManager.IMPORTANCE_DEFAULT);
            if (alarm) {
                channel.setSound(alarmSound, alarmAudio);
            }
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channel.getId());
        } else {
            builder = new Notification.Builder(context);
        }

        // Tapping the notification and, for alarms, the full-screen launch both use the plugin's
        // show intent.
        PendingIntent open = ReminderAlarmPlugin.showIntent(context);
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(open);
        if (alarm) {
            // The snooze intent carries id, title and body back because the snooze path needs all
            // three to re-arm. Using the id as request code keeps each reminder's snooze
            // PendingIntent distinct, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
            // one.
            Intent snooze = new Intent(context, ReminderAlarmReceiver.class)
                .setAction(ACTION_SNOOZE)
                .putExtra("id", id)
                .putExtra("title", title)
                .putExtra("body", body);
            PendingIntent snoozePending = PendingIntent.getBroadcast(
                context, id, snooze,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // setPriority and the builder's setSound only matter before Android O, where no
            // channel exists; on O and later the channel's settings apply instead.
            builder.setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(alarmSound, alarmAudio)
                .setFullScreenIntent(open, true)
                .addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, android.R.drawable.ic_lock_idle_alarm),
                    "5 分钟后再提醒",
                    snoozePending
                ).build());
        }
        // Posting under the reminder id replaces any notification already shown for the same
        // reminder, such as one from an earlier firing before a snooze.
        manager.notify(id, builder.build());
    }
}
