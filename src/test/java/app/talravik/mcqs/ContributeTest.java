/*
 * Tests of contributing from the app: Home's join link and contributor-only write button,
 * ComposeActivity's checks and send, and reports sent from the reader and the slide show. Both
 * paths need a signed-in account, and what reaches the local BankSite is read back from its
 * pending and reports lists.
 */
package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContributeTest extends AppTest {

    @Test
    public void homeOffersWritingToContributorsAndComposeSendsTheQuestion() throws Exception {
        // The join link opens the served address plus "/contribute"; before any sign-in the write
        // button stays GONE.
        String address = serve().address();
        MainActivity main = launch();
        assertEquals(View.GONE, main.findViewById(R.id.write).getVisibility());
        main.findViewById(R.id.join).performClick();
        assertEquals(address + "/contribute", shadowOf(main).getNextStartedActivity().getDataString());

        // Compose opened directly, without an account, refuses to send.
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        compose.findViewById(R.id.send).performClick();
        assertEquals("Sign in from Account first.", ShadowToast.getTextOfLatestToast());

        // After signing up as this editor and revisiting Home, the write button shows, so the site
        // treats this account as a contributor.
        Net.sign(app, true, "Editor", "editor@talravik.test", "long enough");
        tab(main, R.id.nav_home);
        assertEquals(View.VISIBLE, main.findViewById(R.id.write).getVisibility());
        main.findViewById(R.id.write).performClick();
        compose = Robolectric.buildActivity(ComposeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Values pair with the view ids by index. A question of only "Short" with four options
        // gets the same message as missing fields.
        String[] fields = {"Short", "Water", "Salt", "Sugar", "Sand"};
        int[] ids = {R.id.question, R.id.opt_a, R.id.opt_b, R.id.opt_c, R.id.opt_d};
        for (int i = 0; i < ids.length; i++) ((EditText) compose.findViewById(ids[i])).setText(fields[i]);
        compose.findViewById(R.id.send).performClick();
        assertEquals("Write the question and all four options.", ShadowToast.getTextOfLatestToast());

        ((EditText) compose.findViewById(R.id.question)).setText("Which of these dissolves in oil?");
        ((Spinner) compose.findViewById(R.id.correct)).setSelection(3);
        ((Spinner) compose.findViewById(R.id.subject)).setSelection(1);
        // With a stale token, send is disabled while the request runs, enabled again once it
        // settles, and the session-ended message is shown.
        Prefs.set(app, "token", "stale");
        compose.findViewById(R.id.send).performClick();
        assertFalse(compose.findViewById(R.id.send).isEnabled());
        settle();
        assertTrue(compose.findViewById(R.id.send).isEnabled());
        assertEquals("Your session has ended. Please sign in again.", ShadowToast.getTextOfLatestToast());

        // Signing in again (false means sign in, not sign up) restores a valid token, so the same
        // form now sends and the screen finishes.
        Net.sign(app, false, "", "editor@talravik.test", "long enough");
        compose.findViewById(R.id.send).performClick();
        settle();
        assertEquals("Sent. An editor will publish it.", ShadowToast.getTextOfLatestToast());
        assertTrue(compose.isFinishing());
        // The question waiting at the site carries the chosen key, the subject and the account's
        // email as contributor.
        JSONObject sent = site.pending.get(0);
        assertEquals("D|chemistry|editor@talravik.test", sent.getString("correct") + "|"
                + sent.getString("category") + "|" + sent.getString("contributor"));
    }

    @Test
    public void aReportNeedsASignInAndAFewWordsFromTheReaderOrTheSlideShow() throws Exception {
        serve();
        Net.sync(app, null);
        // The physics extra is copied into both the reader's and the slide show's intents, and
        // setClass picks the screen.
        Intent physics = new Intent().putExtra("cat", "physics");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(physics).setClass(app, ReaderActivity.class)).setup().get();
        settle();
        // Without an account, the report button only shows a toast and opens no dialog.
        page(reader).findViewById(R.id.report).performClick();
        assertEquals("Sign in from Account to send a report.", ShadowToast.getTextOfLatestToast());

        Net.sign(app, true, "Ravi", "ravi@talravik.test", "long enough");
        // " abc " with its spaces and "abc" in the slide show are both refused as too short. Only
        // the two real notes reach the site, as reports on 101 (reader's first page) and 102
        // (slide after next).
        report(page(reader).findViewById(R.id.report), " abc ");
        assertEquals("Say what is wrong, in a few words.", ShadowToast.getTextOfLatestToast());
        report(page(reader).findViewById(R.id.report), "The key should be C.");
        assertEquals("Sent to the editors.", ShadowToast.getTextOfLatestToast());

        SlideActivity slides = Robolectric.buildActivity(SlideActivity.class,
                new Intent(physics).setClass(app, SlideActivity.class)).setup().get();
        slides.findViewById(R.id.start).performClick();
        slides.findViewById(R.id.next).performClick();
        report(slides.findViewById(R.id.report), "abc");
        report(slides.findViewById(R.id.report), "Typo in option B.");
        assertEquals("Report sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, site.reports.size());
        assertEquals("101|The key should be C.", site.reports.get(0).getInt("mcqId") + "|" + site.reports.get(0).getString("body"));
        assertEquals("102|Typo in option B.", site.reports.get(1).getInt("mcqId") + "|" + site.reports.get(1).getString("body"));
    }

    /** Writes the note in the report dialog and sends it. */
    private static void report(View button, String note) throws Exception {
        // The dialog's custom frame holds the note field as its first child. The positive button
        // sends, and settle() lets the request finish.
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(note);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }
}
