/*
 * Checks the alarm and calendar helpers of GZBridgeFullscreenActivity against Robolectric's alarm
 * manager and a calendar content provider. The alarm test schedules, fires and removes an alarm,
 * then follows its broadcast to the started activity and the native call. The calendar test
 * registers the provider, adds and deletes events, and reads the calendars, events and reminders
 * tables back through the query and count helpers.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.wellalin.gzapp.host.CalendarProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarm and the calendar. */
public class AlarmCalendarTest extends AppTestBase {

    @Test
    public void alarmKeepsOneAndItsBroadcastOpensTheAppAndReschedules() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first alarm is scheduled only to show that the second one replaces it, so a single
        // alarm is left, at 2000 ms.
        GZBridgeFullscreenActivity.scheduleAlarmAt(1000, "old", "x");
        GZBridgeFullscreenActivity.scheduleAlarmAt(2000, "tune", "{\"id\":7}");
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(2000, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        // Firing runs the alarm's broadcast; idle lets the main looper handle it before the
        // started activity is read.
        alarms.fireAlarm(alarm);
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GZBridgeFullscreenActivity.class.getName(), opened.getComponent().getClassName());
        // The receiver puts its own action in gzAction and passes type and extraInfo on unchanged.
        // The start needs FLAG_ACTIVITY_NEW_TASK because it is made from a receiver, not an
        // activity.
        assertEquals(AlarmReceiver.ACTION, opened.getStringExtra("gzAction"));
        assertEquals("tune", opened.getStringExtra("type"));
        assertEquals("{\"id\":7}", opened.getStringExtra("extraInfo"));
        assertNotEquals(0, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The native notice comes from another thread, so await polls the recorded calls until it
        // shows up.
        await(() -> calls().contains("onScheduleAlarmNotice(tune, {\"id\":7})"));

        GZBridgeFullscreenActivity.removeScheduleAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A broadcast with any other action starts nothing.
        new AlarmReceiver().onReceive(app, new Intent("other"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void calendarEventsAreAddedWithAReminderAndDeletedByTitle() {
        // With no calendar provider registered yet, no calendar is found, so adding fails and
        // returns false.
        assertFalse(GZBridgeFullscreenActivity.addCalendarEvent("u1", "tune", 1000, 2));
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        ContentValues foreign = new ContentValues();
        // This calendar belongs to another account and the event does not go into it. Instead a
        // second calendar is made, which gives two calendars and calendar_id 2 on the event.
        foreign.put("account_name", "someone@mail.example");
        foreign.put("account_type", "com.google");
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), foreign);
        assertTrue(GZBridgeFullscreenActivity.addCalendarEvent("u1", "tune", 1000, 2));
        assertTrue(GZBridgeFullscreenActivity.addCalendarEvent("u2", "other", 5000, 0));
        assertEquals(2, count("calendars"));
        try (Cursor events = query("events")) {
            events.moveToFirst();
            assertEquals(2, events.getInt(events.getColumnIndex("calendar_id")));
            assertEquals("u1", events.getString(events.getColumnIndex("title")));
            assertEquals("tune", events.getString(events.getColumnIndex("description")));
            // dtend is the start plus five minutes: 1000 + 300000 = 301000.
            assertEquals(301000, events.getLong(events.getColumnIndex("dtend")));
        }
        try (Cursor reminders = query("reminders")) {
            reminders.moveToFirst();
            // The last argument, 2, becomes a 2880-minute reminder, that is 2 × 1440 minutes.
            assertEquals(2880, reminders.getInt(reminders.getColumnIndex("minutes")));
        }

        // Deleting matches on the title, so only the u1 event goes and the u2 event stays.
        GZBridgeFullscreenActivity.deleteCalendarEvent("u1");
        try (Cursor events = query("events")) {
            assertEquals(1, events.getCount());
            events.moveToFirst();
            assertEquals("u2", events.getString(events.getColumnIndex("title")));
        }
    }

    /**
     * Reads a whole table of the calendar provider, with no projection, selection or sort order.
     */
    private Cursor query(String table) {
        return app.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, null, null, null);
    }

    private int count(String table) {
        try (Cursor c = query(table)) {
            return c.getCount();
        }
    }
}
