package app.talravik.mcqs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import site.BankSite;

/** What the tests share: the site's stand-in on this machine, and letting the app's work finish. */
abstract class AppTest {

    final Application app = RuntimeEnvironment.getApplication();
    BankSite site;

    @Before
    public void freshStore() throws Exception {
        // Store keeps one database helper for the process; each test has a new application.
        Field helper = Store.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null) ((SQLiteOpenHelper) helper.get(null)).close();
        helper.set(null, null);
    }

    @After
    public void stopSite() throws Exception {
        settle();
        if (site != null) site.stop();
    }

    static JSONObject bank() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/bank.json")), StandardCharsets.UTF_8));
    }

    /** Starts the stand-in on the sample bank and points the app at it, as the first screen would. */
    BankSite serve() throws Exception {
        return serve(bank());
    }

    BankSite serve(JSONObject data) throws Exception {
        site = new BankSite(data, 0);
        Prefs.set(app, "base", site.address());
        return site;
    }

    /** Launches the main screen (which syncs an empty store) and waits for the sync. */
    MainActivity launch() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main.get();
    }

    /** Runs the background queue and the main looper until neither has work left. */
    static void settle() throws Exception {
        for (int round = 0; round < 6; round++) {
            Bg.IO.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper's clock run a second at a time, for timed work. */
    static void tick(int seconds) {
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String started(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getShortClassName();
    }
}
