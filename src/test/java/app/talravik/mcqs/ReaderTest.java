/*
 * Tests of ReaderActivity: practice mode takes only the first pick on a question and colours it,
 * key mode shows every answer and is kept in Prefs, and the last place, bookmarking, share and
 * slides all work from the reader. A second test covers the daily dose, the quick quiz's score
 * dialog on back, and the quiz's refusal when the store is empty. open() builds a reader for any
 * intent and settles it.
 */
package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppTest {

    @Test
    public void practiceTakesOnePickKeyModeShowsEveryAnswerAndThePlaceIsKept() throws Exception {
        String address = serve().address();
        Net.sync(app, null);
        // Index 99 is past the four physics questions, yet the counter reads 1 / 4, so the reader
        // starts at the first question.
        ReaderActivity reader = open(new Intent().putExtra("kind", "bank").putExtra("cat", "physics")
                .putExtra("title", "Physics").putExtra("index", 99));
        assertEquals("1 / 4  ·  0 right", text(reader.findViewById(R.id.counter)));

        View page = page(reader);
        // Picking A, then B: A gets the bad background, B the correct colour, and the explanation
        // shows. Pressing explain hides it again.
        page.findViewById(R.id.opt_a).performClick();
        page = page(reader);
        page.findViewById(R.id.opt_b).performClick();
        page = page(reader);
        assertEquals(color(R.color.bad_bg), ((ColorDrawable) page.findViewById(R.id.opt_a).getBackground()).getColor());
        assertEquals(color(R.color.ok), ((TextView) page.findViewById(R.id.opt_b)).getCurrentTextColor());
        assertEquals(View.VISIBLE, page.findViewById(R.id.why).getVisibility());
        page.findViewById(R.id.explain).performClick();
        assertEquals(View.GONE, page(reader).findViewById(R.id.why).getVisibility());

        // A right pick on the second question makes "1 right", and last_index keeps the zero-based
        // place "1".
        reader.findViewById(R.id.next).performClick();
        settle();
        page(reader).findViewById(R.id.opt_a).performClick();
        assertEquals("2 / 4  ·  1 right", text(reader.findViewById(R.id.counter)));
        assertEquals("1", Prefs.get(app, "last_index", ""));

        reader.findViewById(R.id.next).performClick();
        settle();
        // The mode button switches to key mode, saved as read_mode, so a fresh reader on the same
        // intent opens labelled "Key".
        reader.findViewById(R.id.mode).performClick();
        assertEquals("key", Prefs.get(app, "read_mode", ""));
        assertEquals(color(R.color.ok), ((TextView) page(reader).findViewById(R.id.opt_c)).getCurrentTextColor());
        assertEquals("Key", text(open(reader.getIntent()).findViewById(R.id.mode)));

        // Saving on the third page bookmarks question 103.
        page(reader).findViewById(R.id.save).performClick();
        assertEquals(103, Store.questions(app, "", "", "", true).get(0).id);

        reader.findViewById(R.id.share).performClick();
        // Share goes through a chooser whose EXTRA_INTENT text ends with the correct option and
        // the site link to q-103.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nD. Farad\n\n" + address + "/q/q-103"));
        reader.findViewById(R.id.slides).performClick();
        Intent slides = shadowOf(reader).getNextStartedActivity();
        assertEquals("physics", slides.getStringExtra("cat"));
        assertEquals(".SlideActivity", slides.getComponent().getShortClassName());

        // A search with no match shows a toast and closes the reader.
        ReaderActivity none = open(new Intent().putExtra("q", "no such words"));
        assertEquals("No questions in this set.", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void quickQuizDailyDoseAndTheQuizScoreOnBack() throws Exception {
        serve();
        MainActivity main = launch();
        more(main, "Daily dose");
        ReaderActivity daily = open(shadowOf(main).getNextStartedActivity());
        assertEquals("1 / 3  ·  0 right", text(daily.findViewById(R.id.counter)));
        assertEquals("What is the SI unit of electrical resistance?", text(page(daily).findViewById(R.id.question)));

        more(main, "Quick quiz");
        settle();
        ReaderActivity quiz = open(shadowOf(main).getNextStartedActivity());
        // The quiz hides the mode button. Store.held() gives the quiz's questions, and the key
        // letter picks the view, for example 'C' - 'A' = 2 gives opt_c.
        assertEquals(View.GONE, quiz.findViewById(R.id.mode).getVisibility());
        Store.Mcq first = Store.held().get(0);
        page(quiz).findViewById(new int[]{R.id.opt_a, R.id.opt_b, R.id.opt_c, R.id.opt_d}[first.correct.charAt(0) - 'A']).performClick();
        // Back opens the score. The negative button keeps the quiz open, and the positive one
        // finishes it.
        quiz.onBackPressed();
        AlertDialog score = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1 correct out of 10\n9 still open.", text(score.findViewById(android.R.id.message)));
        score.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(quiz.isFinishing());
        quiz.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(quiz.isFinishing());

        // With the store wiped, the quick quiz refuses to start.
        Store.wipe(app);
        more(main, "Quick quiz");
        settle();
        assertEquals("Sync first. This quiz uses questions saved on the phone.", ShadowToast.getTextOfLatestToast());
    }

    ReaderActivity open(Intent intent) throws Exception {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                intent.setClass(app, ReaderActivity.class)).setup().get();
        settle();
        return reader;
    }

    int color(int id) {
        return ContextCompat.getColor(app, id);
    }
}
