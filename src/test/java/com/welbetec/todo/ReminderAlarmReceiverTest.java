/*
 * Schedules the two shared reminders, then fires their alarms through the shadow AlarmManager so
 * ReminderAlarmReceiver runs as it would on a device. Delivering reminder 7 must post a
 * high-importance alarm notification with a full-screen intent and one snooze action, while
 * reminder 8 gets a plain one. Each delivery removes its reminder from listScheduled. Tapping
 * snooze must dismiss the notification and arm a new alarm about five minutes out.
 */
package com.welbetec.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmReceiverTest {

    private WebLayer web;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void scheduleTwo() throws Exception {
        web = new WebLayer();
        alarms = shadowOf((AlarmManager) web.activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf(
            (NotificationManager) web.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        web.resolved("ReminderAlarm", "schedule", ReminderAlarmPluginTest.TWO_REMINDERS);
    }

    /** Fires the next armed alarm as Android does, by sending its PendingIntent. */
    private void fireNext() {
        // Fires the earliest armed alarm, so successive calls deliver reminder 7 and then reminder
        // 8.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The broadcast is delivered on the main looper, which must be idled before the receiver's
        // effects can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deliveryPostsTheNotificationAndForgetsTheRecord() throws Exception {
        fireNext();
        Notification alarm = notifications.getNotification(7);
        assertEquals("交报告", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_ALARM, alarm.category);
        assertNotNull(alarm.fullScreenIntent);
        assertEquals(1, alarm.actions.length);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, web.activity
            .getSystemService(NotificationManager.class)
            .getNotificationChannel(alarm.getChannelId()).getImportance());
        assertEquals(8, web.listed().getJSONObject(0).getInt("id"));

        fireNext();
        Notification plain = notifications.getNotification(8);
        assertEquals("买菜", plain.extras.getString(Notification.EXTRA_TITLE));
        assertNull(plain.fullScreenIntent);
        assertNull(plain.actions);
        assertEquals(0, web.listed().length());
    }

    @Test
    public void snoozeReArmsFiveMinutesLaterAndClearsTheNotification() throws Exception {
        fireNext();
        // Taken just before the snooze tap, this gives a lower bound for the new trigger time.
        long before = System.currentTimeMillis();
        notifications.getNotification(7).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(notifications.getNotification(7));
        long snoozeAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // With 5 * 60 * 1000 = 300000 ms, the trigger must fall at least five minutes after the
        // tap and less than six, which leaves one minute for test run time.
        assertTrue(snoozeAt >= before + 5 * 60 * 1000L && snoozeAt < before + 6 * 60 * 1000L);
        // Snoozing reminder 7 leaves reminder 8 first in the list.
        assertEquals(8, web.listed().getJSONObject(0).getInt("id"));
    }
}
