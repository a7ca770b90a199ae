/*
 * Builds one scrolling list screen whose rows depend on the kind extra. For a subject it offers
 * practice, two quiz sizes, a slide show, one row per stored topic and a question list. For posts,
 * reference leaves and jobs it lists stored items, and any other kind lists matching questions.
 * Each row carries a click handler that opens ReaderActivity, SlideActivity, ArticleActivity, a
 * browser or another StackActivity, with extras built here. Every branch fills the same rows list
 * and sets its own empty-state text before both go to Rows.show.
 */
package app.talravik.mcqs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen for every flow that is just a recycler: subject topics, a section's leaves,
 * posts, jobs, and a trimmed question list, all shown through fragment_list.
 *
 * extras: kind=topics (cat, title), kind=posts (desk), kind=papers|notes|gk|admissions,
 * kind=jobs, kind=mcqs (cat, topic, q, title).
 */
public class StackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_stack);

        // kind may be null, so each test is written as a literal equals(kind) call. A null or
        // unrecognised kind falls through to the final question-list branch.
        String kind = getIntent().getStringExtra("kind");
        String heading = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.bar_title)).setText(heading == null ? "Talravik" : heading);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        // With attachToRoot true, inflate returns the body container rather than the inflated
        // layout, so the later empty and list lookups search the whole body.
        View host = getLayoutInflater().inflate(R.layout.fragment_list,
                findViewById(R.id.body), true);
        TextView empty = host.findViewById(R.id.empty);

        List<Rows.Row> rows = new ArrayList<>();

        if ("topics".equals(kind)) {
            String cat = extra("cat");
            String name = heading != null ? heading : "Subject";

            // An empty topic string stands for the whole subject, not one topic.
            rows.add(practiceRow(cat, "", name));
            // The quiz row names read like "Physics · 10", and that name later becomes the
            // reader's title.
            rows.add(quizRow(cat, 10, name + " · 10"));
            rows.add(quizRow(cat, 20, name + " · 20"));

            Rows.Row deck = new Rows.Row();
            deck.title = "Slide show";
            deck.sub = "Timed cards. The key appears after the clock.";
            deck.click = v -> startActivity(new Intent(this, SlideActivity.class)
                    .putExtra("kind", "bank").putExtra("cat", cat).putExtra("title", name));
            rows.add(deck);

            // Topic rows sit between the fixed rows above and the question-list row below. Each
            // lambda captures its own topic, so a tap opens that topic's slug.
            for (Store.Topic topic : Store.topics(this, cat)) {
                Rows.Row row = new Rows.Row();
                row.title = topic.name;
                row.sub = topic.count + " questions · tap to practice";
                row.click = v -> openPractice(cat, topic.slug, topic.name);
                rows.add(row);
            }

            Rows.Row list = new Rows.Row();
            list.title = "Question list";
            list.sub = "Jump to one question by its wording";
            list.click = v -> openList(cat, "", name);
            rows.add(list);

            empty.setText("No topics in this subject yet. Sync from Home.");
        } else if ("posts".equals(kind)) {
            for (Store.Post post : Store.posts(this, extra("desk"))) {
                Rows.Row row = new Rows.Row();
                row.kicker = post.date;
                row.title = post.title;
                // Previews keep the first 90 characters plus an ellipsis: a 120-character body
                // shows 90 characters then "…", while a body of exactly 90 is shown whole.
                row.sub = post.body.length() > 90 ? post.body.substring(0, 90) + "…" : post.body;
                row.click = v -> openArticle(post.title, post.date, post.body, post.href, post.label);
                rows.add(row);
            }
            empty.setText("Nothing posted in this section yet.");
        } else if ("papers".equals(kind) || "notes".equals(kind)
                || "gk".equals(kind) || "admissions".equals(kind)) {
            for (Store.Leaf leaf : Store.leaves(this, kind)) {
                Rows.Row row = new Rows.Row();
                row.kicker = leaf.sub;
                row.title = leaf.title;
                // General knowledge rows prompt a tap instead of repeating the leaf's sub line.
                row.sub = "gk".equals(kind) ? "Tap to see the answer" : leaf.sub;
                // The button label is the leaf's own label when it is non-empty, otherwise "Apply"
                // for admissions and "Open" for papers, notes and gk.
                String action = leaf.label != null && !leaf.label.isEmpty() ? leaf.label
                        : "admissions".equals(kind) ? "Apply" : "Open";
                row.click = v -> openArticle(leaf.title, leaf.sub, leaf.body,
                        leaf.href, action);
                rows.add(row);
            }
            empty.setText("Sync from Home to save this section on the phone.");
        } else if ("jobs".equals(kind)) {
            for (Store.Job job : Store.jobs(this)) {
                Rows.Row row = new Rows.Row();
                row.kicker = job.org;
                row.title = job.title;
                // Shows "Last date …" when a last date is present, and falls back to the location
                // when it is null or empty.
                row.sub = job.lastDate == null || job.lastDate.isEmpty()
                        ? job.location : "Last date " + job.lastDate;
                row.click = v -> {
                    // Only apply values beginning with "http" open a browser. A null or other
                    // value shows a toast instead.
                    if (job.apply != null && job.apply.startsWith("http")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(job.apply)));
                    } else {
                        Toast.makeText(this, "No apply link on this job yet.",
                                Toast.LENGTH_SHORT).show();
                    }
                };
                rows.add(row);
            }
            empty.setText("No jobs on this phone yet.");
        } else {
            // A plain list of questions for one subject, optionally narrowed by topic and
            // text.
            String cat = extra("cat");
            // extra() returns an empty string for a missing extra, so topic and q are never null
            // here. That lets q.isEmpty() below run without a null check.
            String topic = extra("topic");
            String q = extra("q");
            List<Store.Mcq> questions = Store.questions(this, cat, topic, q, false);
            for (int i = 0; i < questions.size(); i++) {
                Store.Mcq mcq = questions.get(i);
                Rows.Row row = new Rows.Row();
                row.kicker = mcq.topicName != null && !mcq.topicName.isEmpty()
                        ? mcq.topicName : mcq.categoryName;
                row.title = mcq.question;
                row.sub = mcq.contributor;
                // The loop counter is copied into a final local because the lambda can only
                // capture effectively final values. The reader gets the same cat, topic and q
                // filters together with this row's position.
                final int index = i;
                row.click = v -> startActivity(new Intent(this, ReaderActivity.class)
                        .putExtra("kind", "bank").putExtra("cat", cat).putExtra("topic", topic)
                        .putExtra("q", q).putExtra("index", index)
                        .putExtra("title", heading == null ? "Reading" : heading));
                rows.add(row);
            }
            // The message depends on whether a text search was given: no query means the set
            // itself is empty.
            empty.setText(q.isEmpty() ? "No questions in this set yet."
                    : "No questions match that search.");
        }

        // Rows.show receives the empty view together with the rows, so it has what it needs to
        // fall back to the branch's message when the list is empty.
        Rows.show(host.findViewById(R.id.list), empty, rows);
    }

    private Rows.Row practiceRow(String cat, String topic, String name) {
        Rows.Row row = new Rows.Row();
        row.title = "Practice";
        row.sub = "One question at a time. The key stays hidden until you tap.";
        row.click = v -> openPractice(cat, topic, name);
        return row;
    }

    /**
     * The click does the work off the main thread, so building the quiz does not block the tap.
     * The toast and startActivity run inside the Bg.ui callback.
     */
    private Rows.Row quizRow(String cat, int size, String name) {
        Rows.Row row = new Rows.Row();
        row.title = "Quiz · " + size;
        row.sub = size + " mixed questions, then your score";
        row.click = v -> Bg.io(() -> {
            // Build the paper off the main thread, then park it in Store.hold for the reader.
            List<Store.Mcq> paper = Store.quiz(this, cat, size);
            Bg.ui(() -> {
                // An empty paper stops here with a toast, so the reader is never opened and
                // nothing is held.
                if (paper.isEmpty()) {
                    Toast.makeText(this, "No questions in this subject yet. Sync from Home.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The paper is held before startActivity and only its category goes in the intent.
                // The questions themselves travel through Store.
                Store.hold(paper);
                startActivity(new Intent(this, ReaderActivity.class)
                        .putExtra("kind", "quiz").putExtra("cat", cat).putExtra("title", name));
            });
        });
        return row;
    }

    /**
     * Null arguments become "" or "Practice", so the reader never receives a null extra.
     */
    private void openPractice(String cat, String topic, String name) {
        startActivity(new Intent(this, ReaderActivity.class)
                .putExtra("kind", "bank")
                .putExtra("cat", cat == null ? "" : cat)
                .putExtra("topic", topic == null ? "" : topic)
                .putExtra("title", name == null ? "Practice" : name));
    }

    private void openArticle(String title, String sub, String body, String href, String label) {
        startActivity(new Intent(this, ArticleActivity.class)
                .putExtra("title", title == null ? "" : title)
                .putExtra("sub", sub == null ? "" : sub)
                .putExtra("body", body == null ? "" : body)
                .putExtra("href", href == null ? "" : href)
                .putExtra("label", label == null ? "" : label));
    }

    /**
     * Reopens this same activity with kind "mcqs", which lands in the final branch. No q is
     * passed, so extra("q") yields "" and every question of the subject and topic is listed.
     */
    private void openList(String cat, String topic, String name) {
        startActivity(new Intent(this, StackActivity.class)
                .putExtra("kind", "mcqs")
                .putExtra("cat", cat == null ? "" : cat)
                .putExtra("topic", topic == null ? "" : topic)
                .putExtra("title", name == null ? "Questions" : name));
    }

    /**
     * Maps a missing extra to "" so the branches can pass values on without null checks.
     */
    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }
}
