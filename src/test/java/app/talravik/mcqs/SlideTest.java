/*
 * Drives the slide show for the physics category of a local bank: its setting chips, the timed
 * question and answer phases, pausing, stepping, bookmarking and resuming a saved place. Tapping a
 * chip stores a setting in Prefs. A chip counts as picked when its background is a ColorDrawable
 * in the pine colour. After each run of ticks, face() joins the phase, clock and counter texts so
 * that a single assertion checks all three.
 */
package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideTest extends AppTest {

    @Test
    public void theShowRunsQuestionThenAnswerThenNextPausesAndKeepsItsPlace() throws Exception {
        serve();
        Net.sync(app, null);
        Intent physics = new Intent(app, SlideActivity.class).putExtra("kind", "bank").putExtra("cat", "physics");
        SlideActivity slides = Robolectric.buildActivity(SlideActivity.class, physics).setup().get();

        LinearLayout times = slides.findViewById(R.id.times);
        // The first time chip, the first reveal chip and the fifth count chip are tapped. The
        // Prefs checks show that these saved 3 seconds and "auto".
        times.getChildAt(0).performClick();
        ((LinearLayout) slides.findViewById(R.id.reveals)).getChildAt(0).performClick();
        LinearLayout counts = slides.findViewById(R.id.counts);
        counts.getChildAt(4).performClick();
        assertEquals("3", Prefs.get(app, "slide_sec", ""));
        assertEquals("auto", Prefs.get(app, "slide_count", ""));
        assertTrue(picked(times.getChildAt(0)));
        // Only the tapped chips take the pine background; their neighbours stay unpicked.
        assertTrue(!picked(times.getChildAt(1)) && picked(counts.getChildAt(4)) && !picked(counts.getChildAt(1)));

        slides.findViewById(R.id.start).performClick();
        assertEquals(View.VISIBLE, slides.findViewById(R.id.stage).getVisibility());
        // The clock counts down from 3s. After 2 ticks it reads 1s, the next tick turns to the
        // answer at Ans 1s, and one tick more brings question 2 at 3s again.
        tick(2);
        assertEquals("Question|1s|1 / 4", face(slides));
        tick(1);
        assertEquals("Answer|Ans 1s|1 / 4", face(slides));
        // In the answer phase, option B's text takes the ok colour, which marks it as the correct
        // option here.
        assertEquals(ContextCompat.getColor(app, R.color.ok), ((TextView) slides.findViewById(R.id.opt_b)).getCurrentTextColor());
        slides.findViewById(R.id.explain).performClick();
        assertEquals(View.VISIBLE, slides.findViewById(R.id.why).getVisibility());
        tick(1);
        assertEquals("Question|3s|2 / 4", face(slides));

        slides.findViewById(R.id.pause).performClick();
        // While the show is paused, ten ticks leave the phase, clock and counter unchanged.
        tick(10);
        assertEquals("Paused|3s|2 / 4", face(slides));
        slides.findViewById(R.id.pause).performClick();
        // Next, next, prev, next steps from question 2 to 3, 4, 3 and back to 4, the last of the
        // 4. Four ticks then reach the end of the set.
        slides.findViewById(R.id.next).performClick();
        slides.findViewById(R.id.next).performClick();
        slides.findViewById(R.id.prev).performClick();
        slides.findViewById(R.id.next).performClick();
        tick(4);
        assertEquals("End of set|Ans 1s|4 / 4", face(slides));
        // Save bookmarks the question on screen, so the bookmarked query lists 104 first.
        slides.findViewById(R.id.save).performClick();
        assertEquals(104, Store.questions(app, "", "", "", true).get(0).id);

        // A fresh screen for the same category finds the saved place and offers question 4.
        // Continuing opens that question in its question phase with a full 3s clock.
        SlideActivity again = Robolectric.buildActivity(SlideActivity.class, physics).setup().get();
        assertEquals("Your place is saved on this phone. Question 4.", text(again.findViewById(R.id.resume_note)));
        again.findViewById(R.id.continue_btn).performClick();
        assertEquals("Question|3s|4 / 4", face(again));
    }

    /**
     * A chip reads as picked only if its background is a plain ColorDrawable of the pine colour.
     * Any other drawable reads as not picked.
     */
    private boolean picked(View chip) {
        Drawable background = chip.getBackground();
        return background instanceof ColorDrawable
                && ((ColorDrawable) background).getColor() == ContextCompat.getColor(app, R.color.pine);
    }

    private static String face(SlideActivity slides) {
        return text(slides.findViewById(R.id.phase)) + "|" + text(slides.findViewById(R.id.clock))
                + "|" + text(slides.findViewById(R.id.counter));
    }
}
