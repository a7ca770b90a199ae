package app.talravik.mcqs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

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
import org.robolectric.shadows.ShadowDialog;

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

    /** Runs the background queue, then the main looper, six rounds: enough for work that hands on between them. */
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

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Lays a list out at a phone's size, so that its rows are bound. */
    static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    static RecyclerView rows(android.app.Activity screen) {
        return layout(screen.findViewById(R.id.list));
    }

    /** A row's kicker and title, as "kicker|title". */
    static String row(RecyclerView list, int position) {
        View row = layout(list).findViewHolderForAdapterPosition(position).itemView;
        TextView kicker = row.findViewById(R.id.kicker);
        return (kicker.getVisibility() == View.VISIBLE ? kicker.getText() : "") + "|" + text(row.findViewById(R.id.title));
    }

    static View sub(RecyclerView list, int position) {
        return layout(list).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sub);
    }

    static void click(RecyclerView list, int position) {
        layout(list).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The reader's page on screen now. */
    static View page(ReaderActivity reader) {
        ViewPager2 pager = reader.findViewById(R.id.pager);
        tick(1);
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    static void tab(MainActivity main, int nav) throws Exception {
        main.findViewById(nav).performClick();
        settle();
    }

    /** Picks an entry of the More menu by its label. */
    static void more(MainActivity main, String label) throws Exception {
        main.findViewById(R.id.nav_more).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (label.equals(menu.getItemAtPosition(i))) {
                menu.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("No " + label + " in More");
    }
}
