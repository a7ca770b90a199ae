/*
 * Collects a new question with four options, a correct letter and a subject, then submits it. The
 * subject spinner shows names from Store.categories, and its position is mapped back to a slug
 * when sending. send checks for a sign-in and complete fields, then builds the JSON body. It posts
 * the body via Net.contribute on the worker thread and reports the returned status on the main
 * thread.
 */
package app.talravik.mcqs;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Contributing a question. It needs a sign-in, and unless the server reports
 *  it as published it waits for an editor. */
public class ComposeActivity extends AppCompatActivity {

    @Override protected void onCreate(@Nullable Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_compose);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.bar_title)).setText("New MCQ");

        Spinner answer = findViewById(R.id.correct);
        answer.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"A", "B", "C", "D"}));

        Spinner subject = findViewById(R.id.subject);
        List<Store.Cat> subjects = Store.categories(this);
        List<String> names = new ArrayList<>();
        for (Store.Cat c : subjects) names.add(c.name);
        // With no stored categories the spinner shows "General", but subjects stays empty, so the
        // category sent is "".
        if (names.isEmpty()) names.add("General");
        subject.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));

        // The subjects list is passed along so the selected position can be turned back into a
        // slug.
        findViewById(R.id.send).setOnClickListener(v -> send(subjects, subject, answer));
    }

    private void send(List<Store.Cat> subjects, Spinner subject, Spinner answer) {
        if (Prefs.token(this).isEmpty()) {
            Toast.makeText(this, "Sign in from Account first.", Toast.LENGTH_LONG).show();
            return;
        }
        String question = text(R.id.question);
        String a = text(R.id.opt_a);
        String b = text(R.id.opt_b);
        String c = text(R.id.opt_c);
        String d = text(R.id.opt_d);
        // The question needs at least 8 characters after trimming, and each option needs at least
        // one.
        if (question.length() < 8 || a.isEmpty() || b.isEmpty() || c.isEmpty() || d.isEmpty()) {
            Toast.makeText(this, "Write the question and all four options.", Toast.LENGTH_SHORT).show();
            return;
        }

        int picked = subject.getSelectedItemPosition();
        // Position -1 (nothing selected) and the "General" placeholder both fall outside subjects
        // and give an empty category.
        String category = picked >= 0 && picked < subjects.size() ? subjects.get(picked).slug : "";

        JSONObject body = new JSONObject();
        try {
            body.put("question", question);
            body.put("option_a", a);
            body.put("option_b", b);
            body.put("option_c", c);
            body.put("option_d", d);
            // The correct answer is sent as the selected letter, A to D.
            body.put("correct", String.valueOf(answer.getSelectedItem()));
            body.put("explanation", text(R.id.why));
            body.put("category", category);
        } catch (Exception ignored) { return; }

        // The button is disabled while the request runs to stop repeat submissions. Only the
        // failure path enables it again.
        findViewById(R.id.send).setEnabled(false);
        Bg.io(() -> {
            try {
                JSONObject result = Net.contribute(this, body);
                // A missing status counts as "pending", and only the exact value "published"
                // produces the "Published." message.
                String outcome = result.optString("status", "pending");
                Bg.ui(() -> {
                    Toast.makeText(this,
                            "published".equals(outcome) ? "Published." : "Sent. An editor will publish it.",
                            Toast.LENGTH_LONG).show();
                    finish();
                });
            } catch (Exception e) {
                Bg.ui(() -> {
                    // On failure the screen stays open with its fields intact, so the user can
                    // retry.
                    findViewById(R.id.send).setEnabled(true);
                    Toast.makeText(this, e.getMessage() == null ? "Could not send." : e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
