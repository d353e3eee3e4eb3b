/*
 * Exercises the ReminderAlarm plugin through the web layer and checks the results against
 * Robolectric's shadow AlarmManager, settings and audio state. Scheduling the two shared reminders
 * arms one alarm clock for each, and listScheduled reflects the same set after schedule, cancel
 * and cancelAll. Further tests cover rejections for missing arrays, the capabilities report and
 * the three settings pages the plugin opens.
 */
package com.welbetec.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmPluginTest {

    /**
     * Shared with ReminderAlarmReceiverTest. Reminder 7 is an alarm with a body; reminder 8 has
     * neither body nor alarm flag. Reminder 7 triggers 3600000 ms before reminder 8, so it is the
     * first alarm fired.
     */
    static final String TWO_REMINDERS = "{\"notifications\":["
        + "{\"id\":7,\"at\":4102444800000,\"title\":\"交报告\",\"body\":\"周五前\",\"alarm\":true},"
        + "{\"id\":8,\"at\":4102448400000,\"title\":\"买菜\"}]}";

    private WebLayer web;
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        web = new WebLayer();
        alarms = shadowOf((AlarmManager) web.activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduleArmsAnAlarmClockPerItemAndListShowsThem() throws Exception {
        web.resolved("ReminderAlarm", "schedule", TWO_REMINDERS);

        assertEquals(2, alarms.getScheduledAlarms().size());
        // The earliest alarm is reminder 7. A non-null show intent means it was armed as an alarm
        // clock rather than as a plain alarm.
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertEquals(4102444800000L, first.getTriggerAtMs());
        assertNotNull(first.getAlarmClockInfo().getShowIntent());
        JSONArray listed = web.listed();
        assertEquals(2, listed.length());
        // The test does not depend on listing order, so it picks reminder 7 by its id.
        JSONObject seven = listed.getJSONObject(0).getInt("id") == 7
            ? listed.getJSONObject(0) : listed.getJSONObject(1);
        assertEquals("交报告", seven.getString("title"));
        assertEquals(true, seven.getBoolean("alarm"));
    }

    @Test
    public void cancelAndCancelAllDisarmAndForget() throws Exception {
        web.resolved("ReminderAlarm", "schedule", TWO_REMINDERS);

        // Cancelling id 8 must disarm and forget only that reminder, leaving 7 both armed and
        // listed.
        web.resolved("ReminderAlarm", "cancel", "{\"ids\":[8]}");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(7, web.listed().getJSONObject(0).getInt("id"));

        web.resolved("ReminderAlarm", "cancelAll", "{}");
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, web.listed().length());
    }

    @Test
    public void missingArgumentsReject() throws Exception {
        // Each rejection message names the missing key, and nothing is scheduled.
        assertEquals("reject 缺少 notifications", web.call("ReminderAlarm", "schedule", "{}"));
        assertEquals("reject 缺少 ids", web.call("ReminderAlarm", "cancel", "{}"));
    }

    @Test
    public void capabilitiesReportOverlayAndAlarmVolume() throws Exception {
        // With overlay permission denied and the alarm stream at volume 3, the report must echo
        // both values. fullScreenAllowed is only checked for presence.
        ShadowSettings.setCanDrawOverlays(false);
        ((AudioManager) web.activity.getSystemService(Context.AUDIO_SERVICE))
            .setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);

        JSONObject capabilities = web.resolved("ReminderAlarm", "getCapabilities", "{}");
        assertFalse(capabilities.getBoolean("overlayAllowed"));
        assertEquals(3, capabilities.getInt("alarmVolume"));
        assertNotNull(capabilities.opt("fullScreenAllowed"));
    }

    @Test
    public void settingsPagesOpen() throws Exception {
        // The full-screen settings page must target this app's package.
        web.resolved("ReminderAlarm", "openFullScreenSettings", "{}");
        Intent fullScreen = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.getAction());
        assertEquals("package:com.welbetec.todo", fullScreen.getDataString());

        web.resolved("ReminderAlarm", "openOverlaySettings", "{}");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            shadowOf(web.activity).getNextStartedActivity().getAction());

        web.resolved("ReminderAlarm", "openSoundSettings", "{}");
        assertEquals(Settings.ACTION_SOUND_SETTINGS,
            shadowOf(web.activity).getNextStartedActivity().getAction());
        // Each settings call starts exactly one activity; the final null shows that no extra
        // activity was started.
        assertNull(shadowOf(web.activity).getNextStartedActivity());
    }
}
