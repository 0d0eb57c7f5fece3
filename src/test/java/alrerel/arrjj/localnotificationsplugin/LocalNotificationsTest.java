/*
 * Checks the local notification plugin end to end. Scheduling stores an entry and sets an
 * RTC_WAKEUP alarm whose PendingIntent carries the id in its "index" extra. Sending that
 * PendingIntent and idling the main looper posts the notification. Cancel, cancel-all and a
 * BOOT_COMPLETED broadcast each act on the stored entries and alarms. Before each test a wrapper
 * activity is set up, and the shadows of the notification and alarm services are kept for
 * inspection.
 */
package alrerel.arrjj.localnotificationsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cymeza.unityactivitywrapper.UnityPlayerActivityWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private Context context;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        // The activity serves as the Context for reading system services and shared preferences.
        context = Robolectric.setupActivity(UnityPlayerActivityWrapper.class);
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Finds the alarm whose saved intent holds the given id in its "index" extra. The default -1
     * never matches a real id, because ids start at 1. Returns null when no such alarm is set, as
     * after a cancel.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("index", -1) == id) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Sends the alarm's PendingIntent by hand, then idles the main looper so the receiver runs
     * before notifications are inspected. It throws NullPointerException if no alarm is set for
     * the id.
     */
    private void fire(int id) throws Exception {
        alarmOf(id).operation.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduledNotificationFiresAndShows() throws Exception {
        LocalNotificationManager.CreateNotificationChannel("Raids");
        long before = System.currentTimeMillis();
        // Ids start at 1 on an empty store. The last argument, 3, is the badge number and is read
        // back as Notification.number.
        int id = LocalNotificationManager.SheduleNotification("Raid", "Ships are ready", 60, "", "", 3);
        assertEquals(1, id);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(id);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must be 60 s after some moment between the reading of before and now, so the
        // bounds allow for the time the call itself took.
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);
        assertFalse(LocalNotificationManager.IsNotificationTriggered(id));

        fire(id);
        Notification shown = notifications.getNotification(id);
        assertEquals("Raid", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ships are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, shown.number);
        assertEquals("default_channel", shown.getChannelId());
        assertEquals("Raids", manager.getNotificationChannel("default_channel").getName().toString());
        assertTrue(LocalNotificationManager.IsNotificationTriggered(id));
        // Once a notification has fired its id is free again, so the next schedule reuses 1. Null
        // sound and icon are accepted.
        assertEquals(1, LocalNotificationManager.SheduleNotification("Next", "Again", 60, null, null, 0));
    }

    @Test
    public void unknownIconFallsBackToTheAppIconAndACustomSoundGetsItsChannel() throws Exception {
        LocalNotificationManager.CreateNotificationChannel("Raids");
        int id = LocalNotificationManager.SheduleNotification("Raid", "Horns", 60, "horn", "no_such_icon", 0);
        fire(id);
        Notification shown = notifications.getNotification(id);
        // An icon name that does not resolve falls back to the drawable named app_icon.
        assertEquals(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()),
                shown.getSmallIcon().getResId());
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        NotificationChannel channel = manager.getNotificationChannel(shown.getChannelId());
        // The sound is set on the channel the notification was posted to, as an android.resource
        // URI made of the package and raw/horn.
        assertEquals(Uri.parse("android.resource://com.cymeza.vikings/raw/horn"), channel.getSound());
        assertEquals("Raids", channel.getName().toString());
    }

    @Test
    public void channelTakesTheAppLabelWhenUnnamedAndIsRenamedLater() {
        LocalNotificationManager.CreateNotificationChannel("");
        // With an empty name the channel takes the application label. Creating it again with a
        // name renames the same default_channel.
        assertEquals("Vikings", manager.getNotificationChannel("default_channel").getName().toString());
        LocalNotificationManager.CreateNotificationChannel("Raids");
        assertEquals("Raids", manager.getNotificationChannel("default_channel").getName().toString());
    }

    @Test
    public void idsAreTheLowestFreeAndEmptyContentShowsNothing() throws Exception {
        assertEquals(1, LocalNotificationManager.SheduleNotification("a", "", 10, null, null, 0));
        assertEquals(2, LocalNotificationManager.SheduleNotification("b", "b", 10, null, null, 0));
        assertEquals(3, LocalNotificationManager.SheduleNotification("c", "c", 10, null, null, 0));
        // Cancelling 2 removes its alarm and frees the id, so the next schedule takes 2 rather
        // than 4: ids are the lowest unused, not a running counter.
        LocalNotificationManager.CancelNotification(2);
        assertNull(alarmOf(2));
        assertEquals(2, LocalNotificationManager.SheduleNotification("d", "d", 10, null, null, 0));

        // Entry 1 has an empty body, so firing it marks it triggered but posts no notification.
        fire(1);
        assertTrue(LocalNotificationManager.IsNotificationTriggered(1));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void cancelAllDropsEveryEntryAndClearsThoseShown() throws Exception {
        LocalNotificationManager.SheduleNotification("a", "a", 10, null, null, 0);
        LocalNotificationManager.SheduleNotification("b", "b", 10, null, null, 0);
        fire(1);
        assertEquals(1, notifications.size());

        // Cancel-all removes shown notifications, pending alarms and stored entries, so the
        // triggered state is gone and numbering restarts at 1.
        LocalNotificationManager.CancelAllNotifications();
        assertEquals(0, notifications.size());
        assertNull(alarmOf(2));
        assertFalse(LocalNotificationManager.IsNotificationTriggered(1));
        assertEquals(1, LocalNotificationManager.SheduleNotification("c", "c", 10, null, null, 0));
    }

    @Test
    public void rebootSetsFutureAlarmsAgainAndDropsPastOnes() throws Exception {
        LocalNotificationManager.SheduleNotification("past", "past", 10, null, null, 0);
        LocalNotificationManager.SheduleNotification("future", "future", 3600, null, null, 0);
        // Entries are stored as JSON strings in this preferences file, keyed by the id as text.
        SharedPreferences prefs = context.getSharedPreferences("notifications_preferences", Context.MODE_PRIVATE);
        // Sets entry 1's fireTime to 1 ms, long in the past, so boot handling must treat it as
        // expired.
        prefs.edit().putString("1", prefs.getString("1", "").replaceAll("\"fireTime\":\\d+", "\"fireTime\":1")).commit();
        // Clears every alarm, as a reboot would, so any alarm found afterwards was set by the boot
        // handling.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }

        // setPackage makes the broadcast explicit to this app so its boot receiver gets it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertNull(alarmOf(1));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // 3000_000 ms is 50 minutes. Entry 2 was due in 3600 s, so its new alarm must still lie
        // close to an hour ahead.
        assertTrue(alarmOf(2).getTriggerAtMs() > System.currentTimeMillis() + 3000_000);
        // The expired entry is deleted from storage, and no notification is shown for it.
        assertFalse(prefs.contains("1"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
