/*
 * Schedules, cancels and shows the daily reminder. schedule() sets an inexact repeating RTC_WAKEUP
 * alarm from the next 8:00 that broadcasts to DoseReceiver. cancel() removes it by building an
 * identical PendingIntent. show() posts the notification only while the remind setting is on.
 */
package app.talravik.mcqs;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

/** Daily reminder notification, scheduled for 8 in the morning. */
public final class Reminder {

    private Reminder() {
    }

    public static void schedule(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return;
        // Inexact repeating lets the system shift delivery to batch alarms; RTC_WAKEUP wakes the
        // device at wall-clock time.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                nextMorning(),
                AlarmManager.INTERVAL_DAY,
                pending(context));
    }

    public static void cancel(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) alarm.cancel(pending(context));
    }

    public static void show(Context context) {
        // Checked when shown, so turning the setting off silences reminders even while the alarm
        // stays set.
        if (!Prefs.on(context, "remind")) return;
        NotificationCompat.Builder note = new NotificationCompat.Builder(context, TalravikApp.CHANNEL)
                .setSmallIcon(R.drawable.ic_bookmark)
                .setContentTitle("Today’s dose is ready")
                .setContentText("Open Talravik and read a fresh set.")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 3,
                        new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 21 replaces the previous reminder instead of stacking a new one.
        if (manager != null) manager.notify(21, note.build());
    }

    /**
     * cancel() only matches the scheduled alarm when the request code 7, the target and the action
     * are all the same here.
     */
    private static PendingIntent pending(Context context) {
        Intent alarm = new Intent(context, DoseReceiver.class);
        alarm.setAction("app.talravik.mcqs.DOSE");
        return PendingIntent.getBroadcast(context, 7, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static long nextMorning() {
        Calendar when = Calendar.getInstance();
        when.set(Calendar.HOUR_OF_DAY, 8);
        when.set(Calendar.MINUTE, 0);
        when.set(Calendar.SECOND, 0);
        // At 9:30 today's 8:00 has passed, so tomorrow at 8:00 is used; at 7:00 it is today at
        // 8:00.
        if (when.getTimeInMillis() < System.currentTimeMillis()) when.add(Calendar.DAY_OF_YEAR, 1);
        return when.getTimeInMillis();
    }
}
