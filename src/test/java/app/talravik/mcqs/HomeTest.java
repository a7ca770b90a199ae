/*
 * Tests of the Home tab after the launch sync: the status line, the feed of latest questions,
 * subject and social links, search, and the Continue link back to the reader's place. A second
 * test holds Bg.IO busy while Home is left, then checks that the same worker thread still serves
 * the queue and the contributor role was recorded.
 */
package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Test
    public void homeShowsTheLatestQuestionsSubjectsFollowLinksAndSearch() throws Exception {
        serve();
        MainActivity main = launch();
        // The sample bank gives 12 questions, and the feed holds one row per question; child 1 of
        // a row is its shortened text.
        assertEquals("Up to date · 12 questions", text(main.findViewById(R.id.status)));

        LinearLayout feed = main.findViewById(R.id.feed);
        assertEquals(12, feed.getChildCount());
        View latest = feed.getChildAt(0);
        assertEquals("The United Nations was founded in…", text(((LinearLayout) latest).getChildAt(1)));
        // Tapping a feed row starts the reader with kind "bank", which shows the same question.
        latest.performClick();
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals("bank", reader.getStringExtra("kind"));
        ReaderActivity read = Robolectric.buildActivity(ReaderActivity.class, reader).setup().get();
        settle();
        assertEquals("The United Nations was founded in…", text(page(read).findViewById(R.id.question)));

        // Three subject rows; the third opens the topics list for history.
        LinearLayout subjects = main.findViewById(R.id.subjects);
        assertEquals(3, subjects.getChildCount());
        subjects.getChildAt(2).performClick();
        Intent topics = shadowOf(main).getNextStartedActivity();
        assertEquals("topics", topics.getStringExtra("kind"));
        assertEquals("history", topics.getStringExtra("cat"));

        LinearLayout social = main.findViewById(R.id.social);
        assertEquals("Videos", text(social.getChildAt(2)));
        social.getChildAt(2).performClick();
        assertEquals("https://video.example.org/talravik", shadowOf(main).getNextStartedActivity().getDataString());

        // Searching with an empty box starts nothing. " SI unit " is trimmed before it is sent,
        // and the list opened from it has two matches.
        EditText search = main.findViewById(R.id.q);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(main).getNextStartedActivity());
        search.setText(" SI unit ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals("SI unit", list.getStringExtra("q"));
        StackActivity found = Robolectric.buildActivity(StackActivity.class, list).setup().get();
        assertEquals(2, rows(found).getAdapter().getItemCount());

        // The reader's place comes back as the Continue link.
        main.findViewById(R.id.nav_jobs).performClick();
        tab(main, R.id.nav_home);
        TextView resume = main.findViewById(R.id.resume);
        assertEquals("Continue · All MCQs", text(resume));
        resume.performClick();
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(11, back.getIntExtra("index", -1));
    }

    @Test
    public void leavingHomeBeforeItsQueuedWorkRunsLeavesTheWorkerAliveAndStillLearnsTheRole() throws Exception {
        serve();
        MainActivity main = launch();
        Net.sign(app, true, "Editor", "editor@talravik.test", "long enough");
        // The worker thread is captured before the latch blocks it, so assertSame later proves
        // that switching tabs did not replace the executor's thread.
        Thread worker = Bg.IO.submit(Thread::currentThread).get();
        CountDownLatch busy = new CountDownLatch(1);
        Bg.IO.submit(() -> { busy.await(); return null; });
        main.findViewById(R.id.nav_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Home is left for the MCQ tab while its queued work still waits behind the latch.
        main.findViewById(R.id.nav_mcq).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        settle();
        assertSame(worker, Bg.IO.submit(Thread::currentThread).get());
        assertTrue(Prefs.on(app, "contributor"));
    }
}
