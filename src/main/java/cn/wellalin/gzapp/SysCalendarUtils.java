/*
 * Writes reminders into the system calendar through the Calendar content provider, inside a
 * calendar belonging to the app's own account. addCalendarEvent finds that calendar by account
 * name and type, creating it through the sync-adapter path when missing. It then inserts a
 * five-minute event and an alert reminder a whole number of days before it. deleteCalendarEvent
 * removes events by exact title. Failures come back as -1 or false, or are only logged, rather
 * than thrown; without calendar permissions the provider's exceptions end in these catch blocks.
 */
package cn.wellalin.gzapp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class SysCalendarUtils {
    /**
     * Raw provider URIs for the calendars, events and reminders tables.
     */
    private static String CALENDER_URL = "content://com.android.calendar/calendars";
    private static String CALENDER_EVENT_URL = "content://com.android.calendar/events";
    private static String CALENDER_REMINDER_URL = "content://com.android.calendar/reminders";

    /**
     * checkCalendarAccount looks the app's own calendar up by ACCOUNT_NAME and ACCOUNT_TYPE;
     * addCalendarAccount creates it with all of these.
     */
    private static String NAME = "gzapp";
    private static String ACCOUNT_NAME = "calendar@app.example";
    private static String ACCOUNT_TYPE = "cn.gz_wrold.gzapp";
    private static String DISPLAY_NAME = "GZ调音助理";

    /**
     * 通过account来检测是否存在账户 ，如果存在则返回账户id，否则返回-1
     */
    private static int checkCalendarAccount(Context context) {
        // -1 means no usable calendar; callers test for a negative id.
        int result = -1;
        try {
            // Only the app's own calendar is returned, so no other account's calendar is written to.
            Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDER_URL),
                    null,
                    CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                    new String[]{ACCOUNT_NAME, ACCOUNT_TYPE},
                    null);
            // A null cursor from the resolver is treated the same as finding no calendar.
            if (cursor == null) {
                return -1;
            }

            try {
                int count = cursor.getCount();
                //存在账户，取第一个账户的id返回
                if (count > 0) {
                    int idIndex = -1;
                    // 游标可移到首行时，重复获取 _id 列直到其存在
                    while (cursor.moveToFirst()) {
                        idIndex = cursor.getColumnIndex(CalendarContract.Calendars._ID);
                        if (idIndex >= 0) {
                            break;
                        }
                    }
                    result = idIndex < 0 ? -1 : cursor.getInt(idIndex);
                } else {
                    result = -1;
                }
            }catch (Throwable th){
                // On any throw the cursor is closed first, a failing close is attached as
                // suppressed, and the original is rethrown; Exceptions then reach the outer catch
                // and give -1, while Errors propagate.
                if (cursor != null) {
                    try { cursor.close(); } catch (Throwable th2) { th.addSuppressed(th2);}
                }
                throw th;
            }

            // Closed here on the normal path; the catch above covers the failing one.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * 添加日历账户，账户创建成功则返回账户id，否则返回-1
     */
    private static long addCalendarAccount(Context context) {
        long result = -1;
        try {
            TimeZone timeZone = TimeZone.getDefault();
            ContentValues value = new ContentValues();
            value.put(CalendarContract.Calendars.NAME, NAME);

            value.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
            value.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
            value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, DISPLAY_NAME);
            // Visible, owner-level and syncing in the device's current time zone, so the app may
            // write events into it and they show in calendar views.
            value.put(CalendarContract.Calendars.VISIBLE, 1);
            value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
            value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                    CalendarContract.Calendars.CAL_ACCESS_OWNER);
            value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
            value.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
            value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

            Uri calendarUri = Uri.parse(CALENDER_URL);
            // The provider accepts new calendars only from a sync adapter, which must name the
            // account in the URI; hence the caller flag and both account parameters.
            calendarUri = calendarUri.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .build();

            Uri insert = context.getContentResolver().insert(calendarUri, value);
            // The new row id is the last path segment of the returned URI; a null URI means the
            // insert was refused.
            result = insert != null ? ContentUris.parseId(insert) : -1;
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * 检测是否有日历账户，没有系统默认账户则创建一个账户，并返回账户id。创建账户失败则返回-1
     */
    private static int checkAndAddCalendarAccount(Context context) {
        int oldId = checkCalendarAccount(context);
        if (oldId >= 0) {
            return oldId;
        } else {
            // Reached when the lookup found nothing or failed.
            long addId = addCalendarAccount(context);
            if (addId >= 0) {
                // The id is re-read by query rather than taken from addId; it is the calendar just
                // created.
                return checkCalendarAccount(context);
            } else {
                return -1;
            }
        }
    }

    /**
     * 添加日历事件，设置结束时间为开始时间的 5 分钟后
     *
     * @param title            标题
     * @param description      内容
     * @param startTimeInMilli 开始时间
     * @param remindAdvance    提前提醒的天数
     * @return boolean  创建成功  true ,创建失败 false
     */
    public static boolean addCalendarEvent(Context context, String title, String description, long startTimeInMilli, int remindAdvance) {
        if (context == null) {
            return false;
        }
        try {
            int calId = checkAndAddCalendarAccount(context);//获取日历账户ID
            if (calId < 0) {//获取账户id小于0，表示创建日历失败
                return false;
            }

            //添加日历事件
            Calendar mCalendar = Calendar.getInstance();
            // start equals startTimeInMilli and end is 300,000 ms later, e.g. a start of 1,000,000
            // gives an end of 1,300,000.
            mCalendar.setTimeInMillis(startTimeInMilli);//设置开始时间
            long start = mCalendar.getTime().getTime();
            mCalendar.setTimeInMillis(start + 5 * 60 * 1000);//设置终止时间
            long end = mCalendar.getTime().getTime();

            ContentValues event = new ContentValues();
            event.put("title", title);
            event.put("description", description);

            event.put("calendar_id", calId);//插入账户 id
            event.put(CalendarContract.Events.DTSTART, start);
            event.put(CalendarContract.Events.DTEND, end);
            event.put(CalendarContract.Events.HAS_ALARM, 1);//设置有闹钟提醒
            // The event zone is fixed whatever device zone the calendar was created with; DTSTART
            // and DTEND remain absolute UTC milliseconds.
            event.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai");//时区
            // Inserted as an ordinary app write, without the sync-adapter flag, into the calendar
            // found above.
            Uri newEvent = context.getContentResolver().insert(Uri.parse(CALENDER_EVENT_URL), event);
            if (newEvent == null) {//添加日历事件失败直接返回
                return false;
            }

            //事件提醒的设定
            long id = ContentUris.parseId(newEvent);
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.EVENT_ID, id);

            // Days become minutes before DTSTART: remindAdvance 2 gives 2 × 1440 = 2880 minutes,
            // and 0 alerts at the start time.
            values.put(CalendarContract.Reminders.MINUTES, remindAdvance * 1440);// 提前多少天提醒

            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            Uri reminderUri = context.getContentResolver().insert(Uri.parse(CALENDER_REMINDER_URL), values);
            // True only when the reminder row was stored; if that insert fails, the event created
            // above is not removed.
            return reminderUri != null;
        } catch (Exception e) {
            // Provider errors, including a missing calendar permission, end here as false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除日历事件
     *
     * @param title 日历事件标题
     */
    public static void deleteCalendarEvent(Context context, String title) {
        if (context == null) {
            return;
        }
        try {
            // With no selection, rows from every calendar on the device come back, so an event
            // with a matching title in any calendar is deleted, not only in the app's own.
            Cursor eventCursor = context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL),
                    null,
                    null,
                    null,
                    null);
            if (eventCursor == null) {
                return;
            }
            try {
                //遍历所有事件，找到title跟需要查询的title一样的项
                if (eventCursor.getCount() > 0) {
                    for (eventCursor.moveToFirst(); !eventCursor.isAfterLast(); eventCursor.moveToNext()) {
                        int titleIndex = eventCursor.getColumnIndex(CalendarContract.Events.TITLE);
                        String eventTitle = titleIndex < 0 ? null : eventCursor.getString(titleIndex);
                        // A null or empty title matches nothing, so nothing is deleted; the
                        // comparison is exact and case-sensitive.
                        if (!TextUtils.isEmpty(title) && title.equals(eventTitle)) {
                            int idIndex = eventCursor.getColumnIndex(CalendarContract.Events._ID);
                            // A row without an _id column is skipped and the scan continues.
                            if (idIndex < 0) {
                                continue;
                            }
                            //取得id
                            int eventId = eventCursor.getInt(idIndex);
                            // The id is appended to the events URI so the delete targets just this
                            // row; further matching events are handled in later iterations.
                            Uri eventUri = ContentUris.withAppendedId(Uri.parse(CALENDER_EVENT_URL), eventId);
                            int rows = context.getContentResolver().delete(eventUri, null, null);
                            if (rows == -1) {
                                //事件删除失败
                                eventCursor.close();
                                return;
                            }
                        }
                    }
                }
            } catch (Throwable th){
                // Same close-then-rethrow handling as in checkCalendarAccount; Exceptions end in
                // the outer catch.
                if (eventCursor != null) {
                    try { eventCursor.close(); } catch (Throwable th2) { th.addSuppressed(th2);}
                }
                throw th;
            }
            if (eventCursor != null) {
                eventCursor.close();
            }


        } catch (Exception e) {
            // Failures are only logged, and the caller gets no result either way.
            e.printStackTrace();
        }
    }
}
