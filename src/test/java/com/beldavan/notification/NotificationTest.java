/*
 * Checks the Notification plug-in on Robolectric. Scheduling sets an alarm whose broadcast targets
 * the Notification class, firing that alarm posts a notification, and the cancel calls remove
 * alarms or posted notifications. Each test works through one Notification instance and a fresh
 * activity from setUp. It fires every pending alarm with fireAll and reads the results from the
 * shadow notification manager, keyed by the ID that was passed in.
 */
package com.beldavan.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;
    private final Notification notification = new Notification();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Fires each alarm at once, whatever its time, then idles the main looper so the broadcasts
     * are handled before anything is read.
     */
    private void fireAll() {
        while (alarms.peekNextScheduledAlarm() != null) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduleSetsAnRtcAlarmForTheReceiver() {
        // The first long, 1000, is expected as the notification's when, and the second, 5000, as
        // the alarm's trigger time.
        notification.setNotificationSchedule(7, "ticker", "title", "text", 1000L, 5000L);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC rather than RTC_WAKEUP, so the alarm does not wake a sleeping device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(5000L, alarm.getTriggerAtMs());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Notification.class.getName(), broadcast.getComponent().getClassName());
    }

    @Test
    public void theFiredAlarmPostsTheNotificationThatOpensTheUnityActivity() {
        notification.setNotificationSchedule(7, "ticker", "title", "text", 1000L, 5000L);
        fireAll();
        android.app.Notification posted = shown.getNotification(7);
        assertEquals("ticker", posted.tickerText.toString());
        assertEquals("title", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("text", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(1000L, posted.when);
        // The icon must be the app's own icon, and FLAG_AUTO_CANCEL makes a tap dismiss the
        // notification.
        assertEquals(activity.getApplicationInfo().icon, posted.icon);
        assertTrue((posted.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The last test shows that nothing is posted once the unity_main_activity meta-data is
        // removed.
        assertEquals("com.unity3d.player.UnityPlayerActivity", tap.getComponent().getClassName());
    }

    @Test
    public void schedulingAnIdAgainKeepsOnlyTheLatestContent() {
        notification.setNotificationSchedule(7, "old", "old", "old", 1000L, 5000L);
        // Rescheduling ID 7 replaces its alarm: with ID 8 added there are two alarms, not three,
        // and ID 7 posts the "new" content.
        notification.setNotificationSchedule(7, "new", "new", "new", 1000L, 6000L);
        notification.setNotificationSchedule(8, "other", "other", "other", 1000L, 7000L);
        assertEquals(2, alarms.getScheduledAlarms().size());
        fireAll();
        assertEquals("new", shown.getNotification(7).extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelNotificationScheduleRemovesOnlyThatAlarm() {
        notification.setNotificationSchedule(7, "ticker", "title", "text", 1000L, 5000L);
        notification.setNotificationSchedule(8, "ticker", "title", "text", 1000L, 6000L);
        // ID 8's alarm remains and still posts when fired, while ID 7 never appears.
        notification.cancelNotificationSchedule(7);
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireAll();
        assertNull(shown.getNotification(7));
    }

    @Test
    public void cancelNotificationRemovesOneAndCancelNotificationAllTheRest() {
        for (int id = 1; id <= 3; id++) {
            // IDs 1 to 3 fire at 5001, 5002 and 5003 ms; all three are shown, cancelling ID 2
            // leaves two, and cancelNotificationAll leaves zero.
            notification.setNotificationSchedule(id, "ticker", "title", "text", 1000L, 5000L + id);
        }
        fireAll();
        notification.cancelNotification(2);
        assertEquals(2, shown.size());
        assertNull(shown.getNotification(2));
        notification.cancelNotificationAll();
        assertEquals(0, shown.size());
    }

    @Test
    public void nothingIsPostedWithoutTheUnityMainActivityMetaData() throws Exception {
        // Edits the package manager's own mutable copy of the app info, so later lookups in this
        // test no longer find the key.
        ApplicationInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        info.metaData.remove("unity_main_activity");
        notification.setNotificationSchedule(7, "ticker", "title", "text", 1000L, 5000L);
        fireAll();
        assertEquals(0, shown.size());
    }
}
