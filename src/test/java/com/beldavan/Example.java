/*
 * Runs the calls a game makes into the analytics, notification and runtime-permission plug-ins in
 * one pass. The host is a Robolectric activity set as UnityPlayer.currentActivity, and the run
 * prints what each call produced rather than asserting anything. Analytics hits are read from the
 * SDK's dry-run log lines under tag GAv4. Notifications are read from the shadow alarm and
 * notification managers after every alarm is fired. The permission flow is followed through its
 * dialog, the prompt it starts and a result fed back by hand, with location left ungranted so that
 * the dialog path is taken.
 */
package com.beldavan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.beldavan.analytics.AnalyticsManager;
import com.beldavan.notification.Notification;
import com.beldavan.runtimepermissions.RuntimePermissions;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Does Unity's part: makes each call a game makes, on the game's activity, with Robolectric as
 * the Android host, and prints what comes back. Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in calls below rely on this static field, so it is set before any of them.
        UnityPlayer.currentActivity = activity;
        // Sends Robolectric's log output to standard output, so the plug-in and Unity log lines
        // appear among the printed ones.
        ShadowLog.stream = System.out;
        // Granted at install on a device.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

        // Analytics, in dry run so that no hit leaves the machine.
        GoogleAnalytics.getInstance(activity).setDryRun(true);
        AnalyticsManager.sendScreenView("UA-12345-1", "Title");
        AnalyticsManager.sendEvent("UA-12345-1", "Shop", "Buy", "Sword");
        AnalyticsManager.measureTransaction("UA-12345-1", "sword_01", "Sword", 1.99, "T-1001");
        // AnalyticsManagerTest expects an empty tracking ID to send no hit, so the three hits
        // waited for below are the three calls above.
        AnalyticsManager.sendScreenView("", "No ID");
        // The SDK sends from its own thread: wait for its three hits.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("GAv4").stream().filter(l -> l.msg.contains("Would have sent hit")).count() < 3; i++) {
            // The wait is at most 100 polls of 100 ms, about ten seconds, and the run goes on even
            // if fewer than three hits were logged.
            Thread.sleep(100);
        }

        // Notifications.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        long now = System.currentTimeMillis();
        Notification notification = new Notification();
        // Each notification is shown at now and fires 60, 120 and 180 seconds later; the next
        // print reports how many alarms the plug-in registered.
        notification.setNotificationSchedule(1, "Ticker 1", "Title 1", "Text 1", now, now + 60000);
        notification.setNotificationSchedule(2, "Ticker 2", "Title 2", "Text 2", now, now + 120000);
        notification.setNotificationSchedule(3, "Ticker 3", "Title 3", "Text 3", now, now + 180000);
        print("alarms scheduled: " + shadowOf(alarms).getScheduledAlarms().size());
        // NotificationTest checks that this removes only ID 3's alarm, so only IDs 1 and 2 go on
        // to be posted.
        notification.cancelNotificationSchedule(3);
        print("alarms after cancelNotificationSchedule(3): " + shadowOf(alarms).getScheduledAlarms().size());
        // The alarms fire at once, whatever their trigger times, and the loop only ends once the
        // peek returns null.
        while (shadowOf(alarms).peekNextScheduledAlarm() != null) {
            shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        }
        // Runs what the fired alarms queued on the main looper before the posted notifications are
        // read.
        ShadowLooper.idleMainLooper();
        for (android.app.Notification n : notifications.getAllNotifications()) {
            // Prints the class the tap intent opens; NotificationTest expects
            // com.unity3d.player.UnityPlayerActivity here.
            print("posted: ticker=" + n.tickerText + ", title=" + n.extras.getString(android.app.Notification.EXTRA_TITLE)
                    + ", text=" + n.extras.getString(android.app.Notification.EXTRA_TEXT) + ", when=" + n.when
                    + ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // NotificationTest checks that one cancel by ID removes just that notification and
        // cancelNotificationAll leaves none shown.
        notification.cancelNotification(1);
        print("after cancelNotification(1): " + notifications.size() + " shown");
        notification.cancelNotificationAll();
        print("after cancelNotificationAll(): " + notifications.size() + " shown");

        // Runtime permissions: the camera is held, location is not.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera is held, so RuntimePermissionsTest expects this call to report the
        // permissions as already held, with no prompt.
        RuntimePermissions.requestPermissions(false, "Permissions", null, null, null, new String[]{Manifest.permission.CAMERA});
        // With the dialog flag and its texts given, a dialog comes first; of the two permissions
        // only location is missing.
        RuntimePermissions.requestPermissions(true, "Permissions", "Location", "The map needs your location.", "OK",
                new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION});
        // Runs pending main-looper work before the latest dialog is fetched, as
        // RuntimePermissionsTest also does.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        print("dialog: title=" + shadowOf(dialog).getTitle() + ", message=" + shadowOf(dialog).getMessage()
                + ", button=" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + ", cancelable=" + shadowOf(dialog).isCancelable());
        // Until this click no activity has been started for a result; the click leads to the
        // permission prompt.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The reply uses the two extras the platform's permission prompt returns, here denying
        // location with PERMISSION_DENIED.
        Intent prompt = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        // Feeding the result back lets the plug-in answer the game; the last print shows whether
        // any fragment is left behind.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
        print("fragments left: " + activity.getFragmentManager().getFragments().size());
    }

    /**
     * The prefix lets the run's own lines be told apart from the log lines also sent to standard
     * output.
     */
    private static void print(String line) {
        System.out.println("Example: " + line);
    }
}
