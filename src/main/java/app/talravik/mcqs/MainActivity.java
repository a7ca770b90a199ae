package app.talravik.mcqs;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Hosts the bottom tabs and owns the shared sync. */
public class MainActivity extends AppCompatActivity {

  /**
   * Read by the home tab to choose between the sync label and the question count; only syncNow and
   * finishSync change them.
   */
  public boolean syncing;
  public String syncLabel = "";
  /**
   * Replaced, not added to, by each listen call; while it is null, nobody hears about sync
   * progress.
   */
  private Reload reload;

  /** A screen that wants sync updates registers here; only one listener is held. */
  public void listen(Reload r) { this.reload = r; }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The link is read before the address check, so a first launch from a link can supply the
    // address and skip the welcome screen.
    boolean fresh = takeLink(getIntent());
    if (Prefs.base(this).isEmpty()) {
      startActivity(new Intent(this, WelcomeActivity.class));
      finish();
      return;
    }
    setContentView(R.layout.activity_main);

    // The More item opens a dialog instead of a tab.
    int[] navs = {R.id.nav_home, R.id.nav_mcq, R.id.nav_all, R.id.nav_account, R.id.nav_jobs, R.id.nav_more};
    for (int id : navs) findViewById(id).setOnClickListener(v -> {
      if (id == R.id.nav_more) more();
      else { select(id); show(id); }
    });
    // On recreation the fragment manager restores the shown fragment, so the home fragment is
    // placed only on first creation.
    if (saved == null) { select(R.id.nav_home); show(R.id.nav_home); }

    // Syncs at once for a newly taken link, for a caller asking through the sync extra, or when
    // the store is empty.
    if (fresh || getIntent().getBooleanExtra("sync", false) || Store.count(this) == 0) syncNow(null);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see this intent instead of the one that created the
    // activity.
    setIntent(intent);
    if (takeLink(intent) || intent.getBooleanExtra("sync", false)) syncNow(null);
  }

  /** Take the backend address from a talravik:// link. A different backend replaces a saved one
      only once the user confirms it, and wipes the saved questions and the sign-in token first. */
  private boolean takeLink(Intent intent) {
    if (intent == null || intent.getData() == null) return false;
    android.net.Uri link = intent.getData();
    if (link == null || !"talravik".equals(link.getScheme())) return false;
    String url = Prefs.normalize(link.getQueryParameter("url"));
    // Addresses shorter than eight characters after normalize are ignored.
    if (url.length() < 8) return false;
    // An address equal to the saved one is saved again and still returns true, which makes the
    // caller sync.
    if (!url.equals(Prefs.base(this))) {
      if (!Prefs.base(this).isEmpty()) {
        new AlertDialog.Builder(this).setTitle("Change bank?")
          .setMessage("Switch to " + url + "? Questions saved on this phone will be cleared, then synced from it.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Change", (d, w) -> {
            // The store wipe and token reset come before the new address is saved and synced, so
            // the old bank's questions and sign-in do not carry over.
            Store.wipe(this); Prefs.set(this, "token", ""); Prefs.set(this, "base", url); syncNow(null);
          }).show();
        // Returns false because the change waits for the dialog; the Change button starts its own
        // sync.
        return false;
      }
      // With no saved address there is nothing to confirm, but the store and token are still
      // cleared.
      Store.wipe(this);
      Prefs.set(this, "token", "");
    }
    Prefs.set(this, "base", url);
    return true;
  }

  private void select(int navId) {
    // Highlight the selected tab and dim the others.
    int[] nav = {R.id.nav_home, R.id.nav_mcq, R.id.nav_all, R.id.nav_account, R.id.nav_jobs};
    for (int id : nav) {
      TextView tv = findViewById(id);
      boolean on = id == navId;
      tv.setTextColor(ContextCompat.getColor(this, on ? R.color.pine : R.color.muted));
      tv.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
    }
  }

  /** Lists the extra sections, including the desks saved on the phone. */
  private void more() {
    List<Store.Desk> desks = Store.desks(this);
    ArrayList<String> labels = new ArrayList<>();
    labels.add("Bookmarks");
    labels.add("Daily dose");
    labels.add("Quick quiz");
    for (Store.Desk d : desks) labels.add(d.title);
    // Marks where the fixed entries after the desks begin. With two desks, the desks sit at 3 and
    // 4, Papers at 5, Banks at 9 and Sync at 10.
    int pastPapers = labels.size();
    labels.add("Papers"); labels.add("Notes"); labels.add("One-line GK"); labels.add("Admissions"); labels.add("Banks");
    labels.add("Sync");
    String[] items = labels.toArray(new String[0]);

    new AlertDialog.Builder(this).setTitle("More").setItems(items, (d, i) -> {
      if (i == 0) {
        // Bookmarks open in the main frame.
        select(R.id.nav_home);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, new SavedFragment()).commit();
      } else if (i == 1) {
        openReader("daily", "", "", "", 0, "Today’s dose");
      } else if (i == 2) {
        startQuiz("", "Quick quiz");
      } else if (i < desks.size() + 3) {
        openPosts(desks.get(i - 3));
      } else {
        int e = i - pastPapers;
        if (e == 0) openLeaves("papers", "Past papers");
        else if (e == 1) openLeaves("notes", "Notes");
        else if (e == 2) openLeaves("gk", "One-line GK");
        else if (e == 3) openLeaves("admissions", "Admissions");
        else if (e == 4) startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(Prefs.base(this) + "/vacancies")));
        else syncNow(null);
      }
    }).show();
  }

  /** A desk's posts open on the stack screen. */
  public void openPosts(Store.Desk desk) {
    startActivity(new Intent(this, StackActivity.class)
      .putExtra("kind", "posts").putExtra("desk", desk.slug).putExtra("title", desk.title));
  }

  public void openLeaves(String kind, String title) {
    startActivity(new Intent(this, StackActivity.class).putExtra("kind", kind).putExtra("title", title));
  }

  /** Picks up to ten saved questions and opens them as a quiz. */
  public void startQuiz(String cat, String title) {
    Bg.io(() -> {
      // A null category is treated as "", and at most ten questions are picked.
      List<Store.Mcq> pic = Store.quiz(this, cat == null ? "" : cat, 10);
      Bg.ui(() -> {
        if (pic.isEmpty()) {
          Toast.makeText(this, "Sync first. This quiz uses questions saved on the phone.", Toast.LENGTH_LONG).show();
          return;
        }
        // The picked questions are parked in Store before the reader starts; the intent carries
        // only the kind, category and title.
        Store.hold(pic);
        startActivity(new Intent(this, ReaderActivity.class)
            .putExtra("kind", "quiz").putExtra("cat", cat == null ? "" : cat)
            .putExtra("title", title == null || title.isEmpty() ? "Quick quiz" : title));
      });
    });
  }

  private void show(int navId) {
    Fragment f;
    if (navId == R.id.nav_mcq) f = new SubjectsFragment();
    else if (navId == R.id.nav_all) f = new AllFragment();
    else if (navId == R.id.nav_account) f = new AccountFragment();
    else if (navId == R.id.nav_jobs) f = new JobsFragment();
    else f = new HomeFragment();
    getSupportFragmentManager().beginTransaction().replace(R.id.frame, f).commit();
  }

  /** Runs one sync at a time and reports progress to the registered screen. */
  public void syncNow(@Nullable Runnable done) {
    // A call made while a sync is running returns at once, and its done callback is not run.
    if (syncing) return;
    if (Prefs.base(this).isEmpty()) { startActivity(new Intent(this, WelcomeActivity.class)); return; }
    syncing = true;
    syncLabel = "Fetching questions…";
    // The listener hears the start so the status line can switch to the fetching label.
    if (reload != null) reload.onBank();
    Bg.io(() -> {
      try {
        // Net.sync reports the number saved so far and the total, and each report is posted to the
        // main thread as "Saving 40 of 200".
        Net.sync(this, (n, max) -> Bg.ui(() -> {
          syncLabel = "Saving " + n + " of " + max;
          if (reload != null) reload.onBank();
        }));
        Bg.ui(() -> finishSync("Up to date · " + Store.count(this) + " questions", done));
      } catch (Exception e) {
        Bg.ui(() -> {
          // A failure shows its message, or a fixed text when there is none, both as a toast and
          // as the final label.
          String msg = e.getMessage() == null ? "Could not fetch the bank." : e.getMessage();
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          finishSync(msg, done);
        });
      }
    });
  }

  private void finishSync(String label, @Nullable Runnable done) {
    // The flag is cleared before the listener runs so the status shows the final label, and done
    // runs last so the caller repaints after the sync state is final.
    syncing = false;
    syncLabel = label;
    if (reload != null) reload.onBank();
    if (done != null) done.run();
  }

  /**
   * Called on the main thread at the start, at each progress step and at the end of a sync.
   */
  public interface Reload { void onBank(); }

  /**
   * A null category, topic or query becomes an empty string and a null title becomes Reading, so
   * the reader always receives every extra.
   */
  public void openReader(String kind, String cat, String topic, String q, int start, String title) {
    Intent i = new Intent(this, ReaderActivity.class);
    i.putExtra("kind", kind);
    i.putExtra("cat", cat == null ? "" : cat);
    i.putExtra("topic", topic == null ? "" : topic);
    i.putExtra("q", q == null ? "" : q);
    i.putExtra("index", start);
    i.putExtra("title", title == null ? "Reading" : title);
    startActivity(i);
  }
}
