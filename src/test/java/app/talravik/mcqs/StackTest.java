package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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
        main.findViewById(R.id.nav_mcq).performClick();
        settle();
        RecyclerView subjects = main.findViewById(R.id.list);
        assertEquals("Science|Physics", row(subjects, 0));
        assertEquals("|Chemistry", row(subjects, 1));
        assertEquals("Humanities|History", row(subjects, 2));
        click(subjects, 0);
        Intent topics = shadowOf(main).getNextStartedActivity();

        StackActivity stack = Robolectric.buildActivity(StackActivity.class, topics).setup().get();
        RecyclerView list = rows(stack);
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("|Electricity", row(list, 5));
        click(list, 5);
        Intent practice = shadowOf(stack).getNextStartedActivity();
        assertEquals("physics", practice.getStringExtra("cat"));
        assertEquals("electricity", practice.getStringExtra("topic"));

        click(list, 2);
        settle();
        assertEquals("quiz", shadowOf(stack).getNextStartedActivity().getStringExtra("kind"));
        assertEquals(4, Store.held().size());

        click(list, 6);
        StackActivity questions = Robolectric.buildActivity(StackActivity.class,
                shadowOf(stack).getNextStartedActivity()).setup().get();
        assertEquals(4, rows(questions).getAdapter().getItemCount());
        click(rows(questions), 2);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                shadowOf(questions).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("What is the SI unit of electrical resistance?",
                HomeTest.text(ReaderTest.page(reader).findViewById(R.id.question)));
    }

    static RecyclerView rows(StackActivity stack) {
        RecyclerView list = stack.findViewById(R.id.list);
        settle(list);
        return list;
    }

    static void settle(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    /** A row's kicker and title, as "kicker|title". */
    static String row(RecyclerView list, int position) {
        settle(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        TextView kicker = row.findViewById(R.id.kicker);
        return (kicker.getVisibility() == View.VISIBLE ? kicker.getText() : "") + "|"
                + HomeTest.text(row.findViewById(R.id.title));
    }

    static void click(RecyclerView list, int position) {
        settle(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
