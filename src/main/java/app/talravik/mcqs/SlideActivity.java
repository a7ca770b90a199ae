/*
 * Plays a question set as a timed slide show. onCreate reads the intent extras and stored choices,
 * draws the timing chips and offers a saved place; begin loads the set by kind, trims it to the
 * chosen count and starts a one-second tick on the main thread. Each tick counts down, turns the
 * question into its answer, then moves on, and it stops paused on the last answer. paint redraws
 * the stage from index, answer, why and paused, and remember stores the index under a key built
 * from the extras, so each set keeps its own place.
 */
package app.talravik.mcqs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The slide show: one question at a time, the answer shown after a gap, then
 * the next one on a timer.
 *
 * The timer is a Handler tick.
 */
public class SlideActivity extends AppCompatActivity {

    /**
     * Chip choices: seconds a question stays up, seconds its answer stays up, and how many
     * questions to take from the set.
     */
    private static final int[] TIMES = {3, 5, 10, 15};
    private static final int[] REVEALS = {1, 2, 3};
    private static final int[] COUNTS = {10, 20, 30, 50};

    /**
     * Bound to the main looper, so tick runs on the UI thread and can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Store.Mcq> items = new ArrayList<>();
    private int index = 0;
    private boolean answer = false;     // currently showing the answer?
    private boolean why = false;        // explanation expanded?
    private boolean paused = false;
    private boolean playing = false;
    /**
     * Starts from seconds on a question face and from reveal on an answer face.
     */
    private int left = 0;               // seconds left on this face
    private int seconds = 5;
    private int reveal = 2;
    private int count = 20;
    /**
     * When true no count trim is applied; this choice is stored as "auto" under slide_count.
     */
    private boolean all = false;

    /**
     * Key for the saved place: with kind "saved" and no other extras it is "saved:::".
     */
    private String scope = "bank";

    /**
     * Each run takes one step and then re-posts itself 1000 ms later. With seconds 5 and reveal 2:
     * runs 1 to 4 count left down to 1, run 5 shows the answer with left 2, run 6 counts to 1, run
     * 7 moves to the next question. So a question stays up about 5 s and its answer about 2 s.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returns without re-posting, so a tick queued before a pause or stop ends the chain;
            // something must post it again to restart.
            if (!playing || paused || items.isEmpty()) return;
            if (left > 1) {
                left -= 1;
            } else if (!answer) {
                answer = true;
                why = false;
                left = reveal;
            } else if (index < items.size() - 1) {
                index += 1;
                answer = false;
                why = false;
                left = seconds;
                // The place is saved on every advance, so leaving the app mid-set keeps the latest
                // question.
                remember();
            } else {
                // On the last question's answer it marks the show paused and does not re-post,
                // which ends the timer; paint then reads "End of set".
                paused = true;
                paint();
                return;
            }
            paint();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_slide);

        scope = extra("kind") + ":" + extra("cat") + ":" + extra("topic") + ":" + extra("q");
        seconds = intPref("slide_sec", 5);
        reveal = intPref("slide_reveal", 2);
        // Holds either a number or "auto"; a value that does not parse falls back to 20.
        String storedCount = Prefs.get(this, "slide_count", "20");
        all = "auto".equals(storedCount);
        if (!all) count = parse(storedCount, 20);

        String title = extra("title");
        ((TextView) findViewById(R.id.bar_title))
                .setText(title.isEmpty() ? "Slide show" : title);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        TextView mode = findViewById(R.id.mode);
        mode.setVisibility(View.VISIBLE);
        mode.setText("Close");
        mode.setOnClickListener(v -> finish());

        paintChips();

        // Zero shows no resume offer, since Start begins there anyway; begin clamps this index, so
        // a set that has since shrunk still starts in range.
        int resumeAt = intPref("slide_at_" + scope, 0);
        TextView resumeNote = findViewById(R.id.resume_note);
        View continueBtn = findViewById(R.id.continue_btn);
        if (resumeAt > 0) {
            resumeNote.setVisibility(View.VISIBLE);
            resumeNote.setText("Your place is saved on this phone. Question " + (resumeAt + 1) + ".");
            continueBtn.setVisibility(View.VISIBLE);
            continueBtn.setOnClickListener(v -> begin(resumeAt));
        }
        findViewById(R.id.start).setOnClickListener(v -> begin(0));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer while in the background and saves the current place.
        handler.removeCallbacks(tick);
        if (playing) remember();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer stops in onPause; restart it if the show was running.
        if (playing && !paused) handler.postDelayed(tick, 1000);
    }

    /** Start (or resume) from a question index. */
    private void begin(int start) {
        // Loads the set fresh on each start, so bookmark changes made elsewhere are included.
        items = load();
        if (items.isEmpty()) {
            Toast.makeText(this, "No questions in this set.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Keeps the first count questions only when the set is larger: count 20 with 35 questions
        // gives 20, while 12 questions stay 12.
        if (!all && count > 0 && count < items.size()) {
            items = new ArrayList<>(items.subList(0, count));
        }
        // Clamps the start into the set, so 25 with 20 questions starts at index 19.
        index = Math.min(Math.max(0, start), items.size() - 1);
        answer = false;
        why = false;
        paused = false;
        left = seconds;
        playing = true;

        findViewById(R.id.setup).setVisibility(View.GONE);
        findViewById(R.id.stage).setVisibility(View.VISIBLE);

        // Attached here rather than in onCreate, because the stage controls need a loaded set;
        // running begin again replaces them.
        findViewById(R.id.prev).setOnClickListener(v -> jump(index - 1));
        findViewById(R.id.next).setOnClickListener(v -> jump(index + 1));
        // The pending tick is removed before any new post, so only one timer chain ever runs.
        findViewById(R.id.pause).setOnClickListener(v -> {
            paused = !paused;
            ((TextView) findViewById(R.id.pause)).setText(paused ? "Resume" : "Pause");
            handler.removeCallbacks(tick);
            if (!paused) handler.postDelayed(tick, 1000);
            paint();
            remember();
        });

        paint();
        remember();
        // Clears any earlier chain first, so starting twice does not make the show run at double
        // speed.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    /**
     * Moves to a clamped index, shows its question face with a full countdown and unpauses; prev
     * and next are also disabled at the ends by paint.
     */
    private void jump(int target) {
        if (items.isEmpty()) return;
        index = Math.min(Math.max(0, target), items.size() - 1);
        answer = false;
        why = false;
        paused = false;
        left = seconds;
        ((TextView) findViewById(R.id.pause)).setText("Pause");
        paint();
        remember();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    /**
     * Redraws every part of the stage from the current state and rebinds the per-question
     * listeners to the question now shown.
     */
    private void paint() {
        if (items.isEmpty()) return;
        Store.Mcq mcq = items.get(index);

        ((TextView) findViewById(R.id.clock))
                .setText((answer ? "Ans " : "") + Math.max(left, 0) + "s");
        TextView phase = findViewById(R.id.phase);
        // Paused on the last answer is the state the tick's final branch leaves, so it reads as
        // the end; a manual pause on that same face reads the same way.
        if (paused && answer && index >= items.size() - 1) {
            phase.setText("End of set");
        } else if (paused) {
            phase.setText("Paused");
        } else {
            phase.setText(answer ? "Answer" : "Question");
        }
        ((TextView) findViewById(R.id.counter)).setText((index + 1) + " / " + items.size());

        String category = mcq.categoryName == null ? "" : mcq.categoryName;
        // Adds the topic only when it has text: "Physics" and "Optics" give "Physics  /  Optics",
        // and a null category becomes empty.
        String crumb = mcq.topicName == null || mcq.topicName.isEmpty()
                ? category : category + "  /  " + mcq.topicName;
        ((TextView) findViewById(R.id.subject)).setText(crumb);
        ((TextView) findViewById(R.id.question)).setText(plain(mcq.question));

        paintOption(R.id.opt_a, "A", mcq.a, mcq);
        paintOption(R.id.opt_b, "B", mcq.b, mcq);
        paintOption(R.id.opt_c, "C", mcq.c, mcq);
        paintOption(R.id.opt_d, "D", mcq.d, mcq);

        TextView explain = findViewById(R.id.explain);
        TextView whyText = findViewById(R.id.why);
        explain.setVisibility(answer ? View.VISIBLE : View.GONE);
        // The explanation only shows on an answer face when expanded; each face change resets why,
        // so it starts collapsed again.
        whyText.setVisibility(answer && why ? View.VISIBLE : View.GONE);
        explain.setText(why ? "Hide explanation" : "Explanation");
        whyText.setText(mcq.explanation == null || mcq.explanation.isEmpty()
                ? "No explanation on this question." : plain(mcq.explanation));
        explain.setOnClickListener(v -> {
            why = !why;
            paint();
        });

        ImageButton save = findViewById(R.id.save);
        save.setImageResource(mcq.bookmarked ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_off);
        // Store.toggle returns the new state, which is kept on the question so later paints agree.
        // When signed in, the bookmarks are pushed off the UI thread and any failure is ignored,
        // leaving the local change in place.
        save.setOnClickListener(v -> {
            mcq.bookmarked = Store.toggle(this, mcq.id);
            save.setImageResource(mcq.bookmarked ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_off);
            if (!Prefs.token(this).isEmpty()) {
                Bg.io(() -> {
                    try {
                        Net.pushBookmarks(this);
                    } catch (Exception ignored) {}
                });
            }
        });

        ((TextView) findViewById(R.id.who))
                .setText(mcq.contributor == null ? "" : mcq.contributor);
        findViewById(R.id.report).setOnClickListener(v -> report(mcq));

        // Disables prev on the first question and next on the last.
        findViewById(R.id.prev).setEnabled(index > 0);
        findViewById(R.id.next).setEnabled(index < items.size() - 1);
    }

    /** Highlight the correct row only once the answer is up. */
    private void paintOption(int id, String letter, String text, Store.Mcq mcq) {
        TextView row = findViewById(id);
        // Highlights only while the answer is up and the letter matches mcq.correct exactly, for
        // example "B".
        boolean correct = answer && letter.equals(mcq.correct);
        row.setText(letter + ".  " + plain(text));
        // The same four views show every question, so the card background is reset first or the
        // previous green would stay.
        row.setBackgroundResource(R.drawable.bg_card);
        row.setTextColor(ContextCompat.getColor(this, correct ? R.color.ok : R.color.ink));
        row.setTypeface(null, correct ? Typeface.BOLD : Typeface.NORMAL);
        if (correct) row.setBackgroundColor(ContextCompat.getColor(this, R.color.ok_bg));
    }

    /**
     * Rebuilds all three chip rows after each tap so the highlight follows the choice, and stores
     * it for the next onCreate. A new seconds or reveal value takes effect at the next face
     * change, while count only applies at the next begin.
     */
    private void paintChips() {
        fill(findViewById(R.id.times), TIMES, seconds, v -> {
            seconds = v;
            Prefs.set(this, "slide_sec", String.valueOf(v));
            paintChips();
        });
        fill(findViewById(R.id.reveals), REVEALS, reveal, v -> {
            reveal = v;
            Prefs.set(this, "slide_reveal", String.valueOf(v));
            paintChips();
        });

        LinearLayout counts = findViewById(R.id.counts);
        counts.removeAllViews();
        for (int value : COUNTS) {
            // A stored count outside COUNTS, such as 25, lights no chip here but still trims the
            // set in begin.
            chip(counts, String.valueOf(value), !all && count == value, () -> {
                all = false;
                count = value;
                Prefs.set(this, "slide_count", String.valueOf(value));
                paintChips();
            });
        }
        chip(counts, "All", all, () -> {
            all = true;
            Prefs.set(this, "slide_count", "auto");
            paintChips();
        });
    }

    /**
     * Callback that receives the number on the chip that was tapped.
     */
    private interface Pick { void on(int value); }

    private void fill(LinearLayout row, int[] values, int picked, Pick pick) {
        row.removeAllViews();
        for (int value : values) {
            // Both timing rows label chips in seconds, so 3 shows as "3s".
            chip(row, value + "s", value == picked, () -> pick.on(value));
        }
    }

    /**
     * Builds one chip as a TextView, filled when selected and card-styled otherwise; padding is in
     * pixels and text size in sp.
     */
    private void chip(LinearLayout row, String label, boolean on, Runnable click) {
        TextView view = new TextView(this);
        view.setText(label);
        view.setTextSize(14);
        view.setPadding(28, 16, 28, 16);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(12);
        view.setLayoutParams(params);
        if (on) {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.pine));
            view.setTextColor(ContextCompat.getColor(this, R.color.primary_fg));
        } else {
            view.setBackgroundResource(R.drawable.bg_card);
            view.setTextColor(ContextCompat.getColor(this, R.color.ink));
        }
        view.setOnClickListener(v -> click.run());
        row.addView(view);
    }

    /**
     * The kind extra picks the source; any other kind, empty included, reads the bank filtered by
     * cat, topic and q.
     */
    private List<Store.Mcq> load() {
        String kind = extra("kind");
        if ("daily".equals(kind)) return Store.daily(this);
        if ("saved".equals(kind)) return Store.questions(this, "", "", "", true);
        if ("quiz".equals(kind)) return Store.held();
        return Store.questions(this, extra("cat"), extra("topic"), extra("q"), false);
    }

    /** Save where you are, so quitting the app does not lose the place. */
    private void remember() {
        // The index is written twice: under this set's own key for the resume offer, and with the
        // extras under the last_ keys.
        Prefs.set(this, "slide_at_" + scope, String.valueOf(index));
        Prefs.set(this, "last_kind", extra("kind"));
        Prefs.set(this, "last_cat", extra("cat"));
        Prefs.set(this, "last_topic", extra("topic"));
        Prefs.set(this, "last_q", extra("q"));
        Prefs.set(this, "last_title", extra("title"));
        Prefs.set(this, "last_index", String.valueOf(index));
    }

    private void report(Store.Mcq mcq) {
        if (Prefs.token(this).isEmpty()) {
            Toast.makeText(this, "Sign in from Account to send a report.", Toast.LENGTH_LONG).show();
            return;
        }
        EditText input = new EditText(this);
        input.setHint("Wrong key, typo, outdated fact…");
        input.setMinLines(3);
        new AlertDialog.Builder(this)
                .setTitle("Report this question")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send", (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    // Text shorter than four characters after trimming is dropped silently and the
                    // dialog just closes.
                    if (text.length() < 4) return;
                    // The request runs off the UI thread and each outcome posts its toast back
                    // through Bg.ui.
                    Bg.io(() -> {
                        try {
                            Net.report(this, mcq.id, text);
                            Bg.ui(() ->
                                    Toast.makeText(this, "Report sent.", Toast.LENGTH_SHORT).show());
                        } catch (Exception error) {
                            Bg.ui(() ->
                                    Toast.makeText(this, "Could not send the report.", Toast.LENGTH_SHORT).show());
                        }
                    });
                })
                .show();
    }

    /**
     * Tags become spaces and runs of whitespace collapse, so "<b>Ohm</b>&nbsp;law" gives "Ohm
     * law".
     */
    private String plain(String html) {
        if (html == null) return "";
        // A null input gives "", and &nbsp; is the only entity turned into a space; other entities
        // stay as written.
        return html.replaceAll("<[^>]+>", " ").replace("&nbsp;", " ")
                .replaceAll("\\s+", " ").trim();
    }

    private String extra(String key) {
        String value = getIntent().getStringExtra(key);
        // A missing extra reads as "", so the scope key, the title check and load never see null.
        return value == null ? "" : value;
    }

    private int intPref(String key, int fallback) {
        // Preferences are stored as strings, so the stored value is parsed with the default as
        // fallback.
        return parse(Prefs.get(this, key, String.valueOf(fallback)), fallback);
    }

    private int parse(String text, int fallback) {
        // Anything that does not parse, "auto" included, returns the fallback instead of throwing.
        try { return Integer.parseInt(text); } catch (Exception error) { return fallback; }
    }
}
