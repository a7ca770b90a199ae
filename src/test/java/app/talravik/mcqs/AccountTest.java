/*
 * Robolectric tests of the Account tab and what depends on a signed-in account: sign-up and
 * sign-in messages, sign-out, bookmarks reaching the site from the reader and the slide show, and
 * the daily reminder alarm. Each test first calls serve(), so the app's "base" preference points
 * at a local BankSite, then drives views and calls settle() so that Bg.IO work and the main looper
 * both finish before anything is asserted. siteMarks() reads back the site's bookmarks through the
 * app's own push and listing.
 */
package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    @Test
    public void signUpSignInAndSignOutFromTheAccountTab() throws Exception {
        serve();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Question 102 is bookmarked locally before any account exists, so the final siteMarks()
        // of "102" shows that signing in carried this local mark up to the site.
        Store.toggle(app, 102);
        tab(main.get(), R.id.nav_account);

        // Each row is {button, email, password, expected toast}, and the order matters because the
        // site keeps the account between rows. Sign-in fails before the account exists, the fourth
        // row creates it, the fifth hits the duplicate, and a wrong password fails before the last
        // row succeeds. An empty email and a five-letter password both get the same check message.
        String[][] tries = {
                {"signup", "", "long enough", "Use your email and a password of at least 8 characters."},
                {"signup", "ravi@talravik.test", "short", "Use your email and a password of at least 8 characters."},
                {"signin", "ravi@talravik.test", "long enough", "Wrong email or password."},
                {"signup", "ravi@talravik.test", "long enough", "Signed in. Bookmarks are in sync."},
                {"signup", "ravi@talravik.test", "long enough", "That email already has an account. Sign in instead."},
                {"signin", "ravi@talravik.test", "wrong password", "Wrong email or password."},
                {"signin", "ravi@talravik.test", "long enough", "Signed in. Bookmarks are in sync."},
        };
        for (String[] attempt : tries) {
            // Emptying the token and rebuilding the activity means every attempt starts signed
            // out, on a freshly built screen.
            Prefs.set(app, "token", "");
            main.recreate();
            settle();
            MainActivity shown = main.get();
            ((EditText) shown.findViewById(R.id.name)).setText("Ravi");
            ((EditText) shown.findViewById(R.id.email)).setText(attempt[1]);
            ((EditText) shown.findViewById(R.id.password)).setText(attempt[2]);
            // Column 0 chooses the button: "signup" clicks R.id.signup, and any other value clicks
            // R.id.signin.
            shown.findViewById("signup".equals(attempt[0]) ? R.id.signup : R.id.signin).performClick();
            settle();
            assertEquals(attempt[3], ShadowToast.getTextOfLatestToast());
        }
        MainActivity signedIn = main.get();
        // After the last row, the form is hidden and the who line shows the name and email on two
        // lines.
        assertEquals(View.GONE, signedIn.findViewById(R.id.form).getVisibility());
        assertEquals("Ravi\nravi@talravik.test", text(signedIn.findViewById(R.id.who)));
        assertEquals("102", siteMarks());

        signedIn.findViewById(R.id.signout).performClick();
        settle();
        // Signing out empties the stored token and brings the form back.
        assertEquals("", Prefs.token(app));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.form).getVisibility());
    }

    @Test
    public void aSignUpTappedJustBeforeLeavingTheTabStillSignsIn() throws Exception {
        serve();
        MainActivity main = launch();
        tab(main, R.id.nav_account);
        ((EditText) main.findViewById(R.id.email)).setText("ravi@talravik.test");
        ((EditText) main.findViewById(R.id.password)).setText("long enough");
        // A task that waits on the latch occupies Bg.IO, so the sign-up queued by the click cannot
        // run until the screen has already switched to Home. The token check then shows that the
        // request still completed and was stored.
        CountDownLatch busy = new CountDownLatch(1);
        Bg.IO.submit(() -> { busy.await(); return null; });
        main.findViewById(R.id.signup).performClick();
        main.findViewById(R.id.nav_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        settle();
        assertNotEquals("", Prefs.token(app));
    }

    @Test
    public void signedInBookmarkTogglesInTheReaderAndSlideShowReachTheSite() throws Exception {
        serve();
        Net.sync(app, null);
        Net.sign(app, true, "Ravi", "ravi@talravik.test", "long enough");
        // The reader opens at index 4, whose page saves question 105. The slide show's first card
        // adds 101, so the site then holds "101 105".
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtra("index", 4)).setup().get();
        settle();
        page(reader).findViewById(R.id.save).performClick();
        settle();
        assertEquals("105", siteMarks());

        SlideActivity slides = Robolectric.buildActivity(SlideActivity.class).setup().get();
        slides.findViewById(R.id.start).performClick();
        slides.findViewById(R.id.save).performClick();
        settle();
        assertEquals("101 105", siteMarks());
    }

    @Test
    public void theReminderSwitchSchedulesTheMorningAlarmWhoseBroadcastPostsTheNotification() throws Exception {
        serve();
        MainActivity main = launch();
        tab(main, R.id.nav_account);
        SwitchCompat remind = main.findViewById(R.id.remind);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Turning the switch on schedules a repeating alarm at hour 8 with a one-day interval.
        remind.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // The intent saved in the alarm's PendingIntent is broadcast directly, which posts
        // notification 21 on the "dose" channel with a tap that opens MainActivity.
        Intent dose = shadowOf(alarm.operation).getSavedIntent();
        app.sendBroadcast(dose);
        settle();
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        Notification note = shadowOf(notes).getNotification(21);
        assertEquals("dose", note.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second click turns the reminder off: the alarm is gone, and with notifications cleared
        // the same broadcast posts nothing.
        remind.performClick();
        assertNull(alarms.getNextScheduledAlarm());
        notes.cancelAll();
        app.sendBroadcast(dose);
        settle();
        assertEquals(0, shadowOf(notes).size());

        // At start the app makes the channel and schedules again when the reminder is on.
        assertNotNull(notes.getNotificationChannel("dose"));
        // Setting the pref by hand and running the application's onCreate again schedules the
        // alarm without any view being touched.
        Prefs.on(app, "remind", true);
        app.onCreate();
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    /** The ids of the bookmarks that the site holds for this account, as the app gets them back. */
    String siteMarks() throws Exception {
        // Local marks are first set from an empty array, so the ids listed after pushBookmarks
        // come from what the push brings back from the site.
        Store.applyMarks(app, new JSONArray());
        Net.pushBookmarks(app);
        StringBuilder ids = new StringBuilder();
        // The trailing true lists bookmarked questions; ids are joined with spaces and trimmed,
        // giving, for example, "101 105", or "" when there are none.
        for (Store.Mcq mark : Store.questions(app, "", "", "", true)) ids.append(mark.id).append(' ');
        return ids.toString().trim();
    }
}
