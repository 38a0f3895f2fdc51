/*
 * Schedules, shows and cancels local notifications for Unity. setNotificationSchedule packs the
 * notification's text into a broadcast intent aimed at this receiver and sets an alarm for it.
 * When the alarm fires, onReceive builds a launch intent for the Unity activity named in the
 * manifest metadata and hands both to setNotification for display. The cancel methods remove shown
 * notifications or pending alarms by the same integer id. All public methods act only while Unity
 * has a current activity.
 */
package com.beldavan.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Notification extends BroadcastReceiver {
    /**
     * Extra key for the numeric id; the other keys are prefixes completed with the id, so
     * notification 7 stores its title under "notification_title_7".
     */
    private static final String ID = "notification_id";
    private static final String TICKER = "notification_ticker_";
    private static final String TITLE = "notification_title_";
    private static final String TEXT = "notification_text_";
    private static final String WHEN = "notification_when_";
    /**
     * Prefix for the intent's MIME type, which takes part in intent matching and lets
     * cancelNotificationSchedule rebuild an equal intent for the same id.
     */
    private static final String TYPE = "notification_type_";

    /**
     * The id serves as notification id, PendingIntent request code and key suffix. when is the
     * timestamp shown on the notification, while trigger is the wall-clock time in milliseconds at
     * which the alarm fires.
     */
    public void setNotificationSchedule (final int id, final String ticker, final String title, final String text, final long when, final long trigger)
    {
        if (UnityPlayer.currentActivity != null) {
            try {
                // The work is posted to the UI thread, so the activity is checked again inside the
                // runnable because it may be gone by the time it runs.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (UnityPlayer.currentActivity != null) {
                                Log.d("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule");
                                Intent intent = new Intent(UnityPlayer.currentActivity, Notification.class);
                                intent.putExtra(ID, id);
                                intent.putExtra(TICKER + id, ticker);
                                intent.putExtra(TITLE + id, title);
                                intent.putExtra(TEXT + id, text);
                                intent.putExtra(WHEN + id, when);
                                // Together with the request code, the type keeps each id's intent
                                // distinct, even though every scheduled intent targets the same
                                // component.
                                intent.setType(TYPE + id);
                                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this id
                                // first, so scheduling the same id twice keeps only the newest
                                // text and trigger time.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
                                // RTC uses wall-clock time and does not wake a sleeping device;
                                // the alarm fires once, when the device is next awake after
                                // trigger.
                                am.set(AlarmManager.RTC, trigger, pendingIntent);
                            }
                        }
                        catch (Exception e) {
                            Log.e("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule : error");
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.e("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule : error");
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            Log.d("NotificationManager.onReceive", "NotificationManager.onReceive");

            Bundle extras = intent.getExtras();
            // The id is read first because every other extra key is built from it.
            int id = extras.getInt(ID);

            ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appliInfo != null) {
                // The activity to open comes from the "unity_main_activity" metadata entry. If it
                // is missing or empty, no notification is shown.
                String mainActivityName = appliInfo.metaData.getString("unity_main_activity");
                if(mainActivityName != null && !mainActivityName.isEmpty()) {
                    Intent startIntent = new Intent();
                    startIntent.setAction(Intent.ACTION_MAIN);
                    startIntent.setComponent(new ComponentName(context.getPackageName(), mainActivityName));
                    startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK is needed because the activity is started from a receiver context
                    // rather than from an activity.
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    setNotification(context, startIntent, id,
                            extras.getString(TICKER + id), extras.getString(TITLE + id), extras.getString(TEXT + id), extras.getLong(WHEN + id));
                }
            }
        }
        catch (Exception e) {
            Log.e("NotificationManager.onReceive", "NotificationManager.onReceive: error");
        }
    }

    private void setNotification(Context context, Intent intent, int id, String ticker, String title, String text, long when)
    {
        try {
            Log.d("NotificationManager.setNotification", "NotificationManager.setNotification");
            // With flags 0, an existing PendingIntent for the same id and launch intent is reused.
            PendingIntent pi = PendingIntent.getActivity(context, id, intent, 0);
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }
            // The application's own icon serves as both the small and the large icon.
            int appIconResourceId = applicationInfo.icon;
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), appIconResourceId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pi);
            builder.setTicker(ticker);
            builder.setSmallIcon(appIconResourceId);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setLargeIcon(largeIcon);
            builder.setWhen(when);
            // Enables every default: sound, vibration and lights.
            builder.setDefaults(android.app.Notification.DEFAULT_ALL);
            // Tapping the notification opens the activity through pi and removes the notification.
            builder.setAutoCancel(true);
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id that is already shown replaces that notification instead of
            // adding a second one.
            nm.notify(id, builder.build());
        }
        catch (Exception e) {
            Log.e("NotificationManager.setNotification", "NotificationManager.setNotification : error");
        }
    }

    /**
     * Removes every notification this app has shown; scheduled alarms stay set and can still post
     * new ones later.
     */
    public void cancelNotificationAll() {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("Notification.cancelNotificationAll:", "Notification.cancelNotificationAll");
                        NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            nm.cancelAll();
                        }
                    }
                    catch (Exception e) {
                        Log.e("Notification.cancelNotificationAll:", "Notification.cancelNotificationAll : error");
                    }
                }
            });
        }
    }

    /**
     * Removes only the shown notification with this id; its alarm, if one is pending, is
     * untouched.
     */
    public void cancelNotification(final int id) {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("Notification.cancelNotification:", "Notification.cancelNotification");
                        NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            nm.cancel(id);
                        }
                    }
                    catch (Exception e) {
                        Log.e("Notification.cancelNotification:", "Notification.cancelNotification : error");
                    }
                }
            });
        }
    }

    /**
     * Removes a pending alarm by rebuilding a PendingIntent equal to the scheduled one: same
     * component, type and request code. Extras do not take part in matching, so they are not
     * repeated.
     */
    public void cancelNotificationSchedule(final int id) {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("Notification.cancelNotificationSchedule:", "Notification.cancelNotificationSchedule");
                        AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
                        // Must match the broadcast intent used when scheduling
                        Intent intent = new Intent(UnityPlayer.currentActivity, Notification.class);
                        intent.setType(TYPE + id);
                        // With flags 0, a new PendingIntent is created when none exists, so
                        // cancelling an id that was never scheduled still runs through without
                        // error.
                        PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, 0);
                        am.cancel(pi);
                        pi.cancel();
                    }
                    catch (Exception e) {
                        Log.e("Notification.cancelNotificationSchedule:", "Notification.cancelNotificationSchedule : error");
                    }
                }
            });
        }
    }

}
