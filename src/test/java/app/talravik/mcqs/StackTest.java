/*
 * Walks the navigation from the MCQ tab: the subjects list opens a StackActivity of topics, and
 * that screen starts practice, a quiz, or a second StackActivity listing questions that opens the
 * reader. Rows are compared as "header|title" strings, where an empty header means the row sits
 * under the group above, as Chemistry does under Science. Each screen is built from the intent
 * that the one before it started, as caught by Robolectric's shadow.
 */
package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StackTest extends AppTest {

    @Test
    public void subjectsOpenTheirTopicsAndTheTopicsScreenOpensPracticeAndTheQuestionList() throws Exception {
        serve();
        MainActivity main = launch();
        tab(main, R.id.nav_mcq);
        RecyclerView subjects = main.findViewById(R.id.list);
        assertEquals("Science|Physics", row(subjects, 0));
        assertEquals("|Chemistry", row(subjects, 1));
        assertEquals("Humanities|History", row(subjects, 2));
        click(subjects, 0);
        Intent topics = shadowOf(main).getNextStartedActivity();

        StackActivity stack = Robolectric.buildActivity(StackActivity.class, topics).setup().get();
        RecyclerView list = rows(stack);
        // The physics topics screen shows 7 rows. Tapping row 5, Electricity, must start practice
        // with the category and topic slugs as extras.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("|Electricity", row(list, 5));
        click(list, 5);
        Intent practice = shadowOf(stack).getNextStartedActivity();
        assertEquals("physics", practice.getStringExtra("cat"));
        assertEquals("electricity", practice.getStringExtra("topic"));

        // Row 2 starts a quiz, and once the work has settled, Store.held() holds 4 entries.
        click(list, 2);
        settle();
        assertEquals("quiz", shadowOf(stack).getNextStartedActivity().getStringExtra("kind"));
        assertEquals(4, Store.held().size());

        // Row 6 opens the question list with 4 rows. Tapping the third must open the reader on the
        // resistance question.
        click(list, 6);
        StackActivity questions = Robolectric.buildActivity(StackActivity.class,
                shadowOf(stack).getNextStartedActivity()).setup().get();
        assertEquals(4, rows(questions).getAdapter().getItemCount());
        click(rows(questions), 2);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                shadowOf(questions).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("What is the SI unit of electrical resistance?",
                text(page(reader).findViewById(R.id.question)));
    }
}
