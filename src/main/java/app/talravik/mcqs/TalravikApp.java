package app.talravik.mcqs;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/** Creates the notification channel for the daily reminder. */
public class TalravikApp extends Application {

  public static final String CHANNEL = "dose";

  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel dose = new NotificationChannel(
          CHANNEL, "Daily dose", NotificationManager.IMPORTANCE_DEFAULT);
      dose.setDescription("A morning reminder to open today’s questions.");
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) nm.createNotificationChannel(dose);
    }
    // Schedule the daily reminder if it is switched on.
    if (Prefs.on(this, "remind")) Reminder.schedule(this);
  }
}
