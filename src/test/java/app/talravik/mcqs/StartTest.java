/*
 * Checks how MainActivity starts: with no site address it starts WelcomeActivity and finishes
 * itself; with one, Home is shown first and each bottom tab puts its own fragment into the frame.
 */
package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void withoutASiteAddressTheWelcomeScreenTakesOver() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withAnAddressTheTabsPutTheirFragmentsInTheFrame() throws Exception {
        serve();
        MainActivity main = launch();
        assertTrue(shown(main) instanceof HomeFragment);
        // The tabs and the fragments are parallel arrays. Ending on nav_home checks that going
        // back to Home shows a HomeFragment again.
        int[] tabs = {R.id.nav_mcq, R.id.nav_all, R.id.nav_jobs, R.id.nav_account, R.id.nav_home};
        Class<?>[] fragments = {SubjectsFragment.class, AllFragment.class, JobsFragment.class,
                AccountFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            tab(main, tabs[i]);
            assertEquals(fragments[i], shown(main).getClass());
        }
    }

    /**
     * This is the fragment that currently fills the frame, or null if there is none.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }
}
