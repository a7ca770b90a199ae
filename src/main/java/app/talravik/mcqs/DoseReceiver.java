package app.talravik.mcqs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The daily alarm's broadcast: posts the reminder. */
public class DoseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Reminder.show(context);
    }
}
