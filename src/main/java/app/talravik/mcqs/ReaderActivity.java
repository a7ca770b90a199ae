/*
 * Shows one set of questions as swipeable pages where the reader answers, opens explanations,
 * bookmarks, shares and reports. The set comes from Store according to the kind extra.
 * PagerAdapter binds each page, and paintOption colours options from the shared picks map and
 * practice flag, so any change to those must be followed by a rebind and a paintCounter call.
 * Picks and open explanations live only in this activity's fields. Each page change records the
 * set and position in Prefs, and for a quiz the back key shows a score first.
 */
package app.talravik.mcqs;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReaderActivity extends AppCompatActivity {

    /**
     * Loaded once in onCreate; the adapter, counter, sharing and score all index into this list.
     */
    private List<Store.Mcq> items;
    private PagerAdapter adapter;
    private ViewPager2 pager;
    private TextView counter;
    /**
     * Question id to the letter picked; the click handler allows one pick per question.
     */
    private final Map<Integer, String> picks = new HashMap<>();
    /**
     * Ids whose explanation is shown; a pick also adds its id, so the explanation opens with the
     * answer.
     */
    private final Set<Integer> open = new HashSet<>();
    /**
     * When false (key mode), every page shows its correct option without a pick.
     */
    private boolean practice;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_reader);

        String kind = extra("kind");
        String category = extra("cat");
        String topic = extra("topic");
        String query = extra("q");
        String title = extra("title");

        // Any other kind, including none, reads questions filtered by category, topic and query.
        if ("daily".equals(kind)) items = Store.daily(this);
        else if ("saved".equals(kind)) items = Store.questions(this, "", "", "", true);
        else if ("quiz".equals(kind)) items = Store.held();
        else items = Store.questions(this, category, topic, query, false);

        ((TextView) findViewById(R.id.bar_title)).setText(title.isEmpty() ? "Reading" : title);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        TextView mode = findViewById(R.id.mode);
        TextView share = findViewById(R.id.share);
        mode.setVisibility(View.VISIBLE);
        share.setVisibility(View.VISIBLE);

        // A quiz always runs in practice mode; otherwise only an explicit "key" setting turns it off.
        final boolean exam = "quiz".equals(kind);
        practice = exam || !"key".equals(Prefs.get(this, "read_mode", "practice"));
        mode.setVisibility(exam ? View.GONE : View.VISIBLE);
        mode.setText(practice ? "Practice" : "Key");
        mode.setOnClickListener(v -> {
            // Keeps a quiz in practice mode even if the hidden button fires.
            if (exam) return;
            practice = !practice;
            // Saved so that the next set opens in the same mode.
            Prefs.set(this, "read_mode", practice ? "practice" : "key");
            mode.setText(practice ? "Practice" : "Key");
            // Every bound page is recoloured, because paintOption reads the flag at bind time.
            if (adapter != null) adapter.notifyDataSetChanged();
            paintCounter();
        });

        share.setOnClickListener(v -> shareCurrent());

        TextView slides = findViewById(R.id.slides);
        slides.setVisibility(View.VISIBLE);
        // Forwards the same five extras this screen was opened with.
        slides.setOnClickListener(v -> startActivity(new Intent(this, SlideActivity.class)
                .putExtra("kind", kind)
                .putExtra("cat", category)
                .putExtra("topic", topic)
                .putExtra("q", query)
                .putExtra("title", title)));

        pager = findViewById(R.id.pager);
        counter = findViewById(R.id.counter);
        adapter = new PagerAdapter();
        pager.setAdapter(adapter);

        int start = getIntent().getIntExtra("index", 0);
        // An index outside the set is ignored, and the pager stays on the first page.
        if (start >= 0 && start < items.size()) pager.setCurrentItem(start, false);

        // Registered after the first jump, so that jump fires no callback; the explicit calls
        // below cover the first page.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                paintCounter();
                remember();
            }
        });

        findViewById(R.id.prev).setOnClickListener(v -> pager.setCurrentItem(Math.max(0, pager.getCurrentItem() - 1), true));
        // With 5 questions, next from index 4 stays on 4.
        findViewById(R.id.next).setOnClickListener(v -> pager.setCurrentItem(Math.min(items.size() - 1, pager.getCurrentItem() + 1), true));

        paintCounter();
        remember();
        // The counter and remember run first, then an empty set closes the screen.
        if (items.isEmpty()) {
            Toast.makeText(this, "No questions in this set.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Only a quiz with questions gets the score dialog; every other case goes back as usual.
        if ("quiz".equals(extra("kind")) && items != null && !items.isEmpty()) {
            int right = 0;
            int done = 0;
            for (Store.Mcq item : items) {
                String picked = picks.get(item.id);
                if (picked == null) continue;
                done++;
                if (picked.equals(item.correct)) right++;
            }
            // Ten questions with 7 picked and 5 right read "5 correct out of 10" followed by "3
            // still open.".
            String message = right + " correct out of " + items.size()
                    + (done < items.size() ? "\n" + (items.size() - done) + " still open." : "");
            new AlertDialog.Builder(this)
                    .setTitle("Quiz score")
                    .setMessage(message)
                    .setPositiveButton("Close", (dialog, which) -> finish())
                    .setNegativeButton("Keep going", null)
                    .show();
            return;
        }
        super.onBackPressed();
    }

    private void paintCounter() {
        if (items.isEmpty()) {
            counter.setText("0 / 0");
            return;
        }
        int right = 0;
        // Counts correct picks across the whole set, not just the pages already seen.
        for (Store.Mcq item : items) {
            String picked = picks.get(item.id);
            if (picked != null && picked.equals(item.correct)) right++;
        }
        // The second of 20 pages with 4 correct picks reads "2 / 20  ·  4 right".
        counter.setText((pager.getCurrentItem() + 1) + " / " + items.size() + "  ·  " + right + " right");
    }

    private void remember() {
        Prefs.set(this, "last_kind", extra("kind"));
        Prefs.set(this, "last_cat", extra("cat"));
        Prefs.set(this, "last_topic", extra("topic"));
        Prefs.set(this, "last_q", extra("q"));
        Prefs.set(this, "last_title", extra("title"));
        // The position is stored as text because Prefs.set takes strings.
        Prefs.set(this, "last_index", String.valueOf(pager == null ? 0 : pager.getCurrentItem()));
    }

    private void shareCurrent() {
        if (items.isEmpty()) return;
        Store.Mcq item = items.get(pager.getCurrentItem());
        String body = item.question
                + "\nA. " + item.a
                + "\nB. " + item.b
                + "\nC. " + item.c
                + "\nD. " + item.d
                + "\n\n" + Prefs.base(this) + "/q/" + item.slug;
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, body), "Share question"));
    }

    private String extra(String key) {
        String value = getIntent().getStringExtra(key);
        return value == null ? "" : value;
    }

    private void paintOption(TextView view, Store.Mcq item, String letter, String text) {
        String picked = picks.get(item.id);
        // Key mode always counts as answered; practice mode only after a pick.
        boolean answered = !practice || picked != null;
        boolean right = answered && letter.equals(item.correct);
        // With B correct and C picked, B turns bold and green, C gets the bad colours, and A and D
        // stay plain.
        boolean wrong = answered && letter.equals(picked) && !letter.equals(item.correct);

        view.setText(letter + ".  " + text);
        // Everything is reset first because recycled views still carry the last page's colours.
        view.setBackgroundResource(R.drawable.bg_card);
        view.setTextColor(ContextCompat.getColor(this, right ? R.color.ok : R.color.ink));
        view.setTypeface(null, right ? Typeface.BOLD : Typeface.NORMAL);
        if (right) view.setBackgroundColor(ContextCompat.getColor(this, R.color.ok_bg));
        if (wrong) {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.bad_bg));
            view.setTextColor(ContextCompat.getColor(this, R.color.bad));
        }

        view.setOnClickListener(v -> {
            // Clicks do nothing in key mode or once this question has a pick.
            if (!practice || picks.containsKey(item.id)) return;
            picks.put(item.id, letter);
            open.add(item.id);
            // A full rebind repaints the four options and opens the explanation.
            adapter.notifyDataSetChanged();
            paintCounter();
        });
    }

    private String extras(Store.Mcq item) {
        StringBuilder line = new StringBuilder();
        // Exams "X", difficulty "Hard" and 12 views give "X · Hard · 12 views"; the separator goes
        // only between parts that are present.
        if (Prefs.on(this, "show_exams") && item.exams != null && !item.exams.isEmpty()) line.append(item.exams);
        if (Prefs.on(this, "show_difficulty") && item.difficulty != null && !item.difficulty.isEmpty()) {
            if (line.length() > 0) line.append(" · ");
            line.append(item.difficulty);
        }
        if (Prefs.on(this, "show_views")) {
            if (line.length() > 0) line.append(" · ");
            // Views show whenever the setting is on, even at 0.
            line.append(item.views).append(" views");
        }
        if (Prefs.on(this, "show_posted") && item.publishedAt != null && !item.publishedAt.isEmpty()) {
            if (line.length() > 0) line.append(" · ");
            line.append(item.publishedAt);
        }
        return line.toString();
    }

    private void report(Store.Mcq item) {
        // Reports need a token, so signed-out readers only get a hint.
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
                    String note = input.getText().toString().trim();
                    // Notes shorter than 4 characters after trimming are not sent.
                    if (note.length() < 4) {
                        Toast.makeText(this, "Say what is wrong, in a few words.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Bg.io(() -> {
                        try {
                            Net.report(this, item.id, note);
                            Bg.ui(() -> Toast.makeText(this, "Sent to the editors.", Toast.LENGTH_SHORT).show());
                        } catch (Exception e) {
                            // Shows read()'s message when there is one, otherwise a generic text.
                            Bg.ui(() -> Toast.makeText(this, e.getMessage() == null ? "Could not send." : e.getMessage(), Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .show();
    }

    private class PagerAdapter extends RecyclerView.Adapter<PagerAdapter.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Store.Mcq item = items.get(position);
            // "Physics" with topic "Optics" reads "Physics  /  Optics"; a missing topic leaves
            // only the category.
            String path = item.categoryName == null ? "" : item.categoryName;
            if (item.topicName != null && !item.topicName.isEmpty()) path += "  /  " + item.topicName;
            holder.subject.setText(path);
            holder.question.setText(item.question);

            paintOption(holder.optionA, item, "A", item.a);
            paintOption(holder.optionB, item, "B", item.b);
            paintOption(holder.optionC, item, "C", item.c);
            paintOption(holder.optionD, item, "D", item.d);

            String line = extras(item);
            holder.extra.setText(line);
            holder.extra.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);

            boolean show = open.contains(item.id);
            holder.why.setVisibility(show ? View.VISIBLE : View.GONE);
            // The text is set even while hidden, so opening it needs no rebind of this field.
            holder.why.setText(item.explanation == null || item.explanation.isEmpty() ? "No explanation on this question." : item.explanation);
            holder.explain.setText(show ? "Hide explanation" : "Explanation");
            holder.explain.setOnClickListener(v -> {
                // add returns false when the id is already open, so the same tap either opens or
                // closes.
                if (!open.add(item.id)) open.remove(item.id);
                // Only this page is rebound, at its current adapter position.
                notifyItemChanged(holder.getBindingAdapterPosition());
            });

            holder.save.setImageResource(item.bookmarked ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_off);
            holder.save.setOnClickListener(v -> {
                // Store.toggle returns the new state, kept on the item so later rebinds show it.
                item.bookmarked = Store.toggle(ReaderActivity.this, item.id);
                holder.save.setImageResource(item.bookmarked ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_off);
                // The push only runs when signed in, and its failures are swallowed, so the reader
                // sees no error.
                if (!Prefs.token(ReaderActivity.this).isEmpty()) {
                    Bg.io(() -> {
                        try {
                            Net.pushBookmarks(ReaderActivity.this);
                        } catch (Exception ignored) {}
                    });
                }
            });

            holder.who.setText(item.contributor == null ? "" : item.contributor);
            holder.report.setOnClickListener(v -> report(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up each view once per inflated page, so rebinding does no searching.
         */
        final class Holder extends RecyclerView.ViewHolder {
            final TextView subject;
            final TextView question;
            final TextView optionA;
            final TextView optionB;
            final TextView optionC;
            final TextView optionD;
            final TextView extra;
            final TextView why;
            final TextView explain;
            final TextView who;
            final TextView report;
            final ImageButton save;

            Holder(View view) {
                super(view);
                subject = view.findViewById(R.id.subject);
                question = view.findViewById(R.id.question);
                optionA = view.findViewById(R.id.opt_a);
                optionB = view.findViewById(R.id.opt_b);
                optionC = view.findViewById(R.id.opt_c);
                optionD = view.findViewById(R.id.opt_d);
                extra = view.findViewById(R.id.extra);
                why = view.findViewById(R.id.why);
                explain = view.findViewById(R.id.explain);
                who = view.findViewById(R.id.who);
                report = view.findViewById(R.id.report);
                save = view.findViewById(R.id.save);
            }
        }
    }
}
