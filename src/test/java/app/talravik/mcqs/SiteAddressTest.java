package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.BankSite;

@RunWith(RobolectricTestRunner.class)
public class SiteAddressTest extends AppTest {

    @Test
    public void theWelcomeScreenTakesAFullAddressWipesTheOldSiteAndOpensMainWithASync() throws Exception {
        String address = serve().address();
        // A different base and one stored question are seeded so the test can watch the field
        // prefill with the old site and then see that site's data wiped.
        Prefs.set(app, "base", "https://old.example");
        Store.saveMcqs(app, new JSONArray("[{\"id\": 1, \"question\": \"From the old site\"}]"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        EditText field = welcome.findViewById(R.id.address);
        assertEquals("https://old.example", field.getText().toString());

        // An entry of only spaces is refused with a toast, and the activity stays open with the
        // one old question still stored.
        field.setText("  ");
        welcome.findViewById(R.id.open).performClick();
        assertEquals("Enter the full site address.", ShadowToast.getTextOfLatestToast());
        assertFalse(welcome.isFinishing());
        assertEquals(1, Store.count(app));

        // The address is typed with a trailing slash, yet the saved base is expected without it.
        // The store drops to 0 because the site changed.
        field.setText(address + "/");
        welcome.findViewById(R.id.open).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(address, Prefs.base(app));
        assertEquals(0, Store.count(app));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The store fills with the bank's 12 questions only once MainActivity is started with the
        // intent the welcome screen handed on and the work has settled.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        assertEquals(12, Store.count(app));
    }

    @Test
    public void theSameSiteKeepsItsData() throws Exception {
        String address = serve().address();
        Net.sync(app, null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The field is left as prefilled with the address already in use, so Open must keep the 12
        // synced questions.
        welcome.findViewById(R.id.open).performClick();
        assertEquals(12, Store.count(app));
        assertEquals(address, Prefs.base(app));
    }

    @Test
    public void aLinkSetsTheSiteAndALinkToAnotherSiteSwitchesTheRunningOne() throws Exception {
        BankSite first = serve();
        // The base is emptied so that the link alone has to set the site.
        Prefs.set(app, "base", "");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, link(first.address())).setup();
        settle();
        assertEquals(first.address(), Prefs.base(app));
        assertEquals(12, Store.count(app));

        // The same site again keeps what the phone holds.
        Store.toggle(app, 101);
        // The same link is sent again after question 101 was bookmarked. The bookmarked query can
        // still list 101 first only if the store was not rebuilt.
        main.newIntent(link(first.address()));
        settle();
        assertEquals(101, Store.questions(app, "", "", "", true).get(0).id);

        JSONObject smaller = bank();
        // Dropping one of the 12 questions leaves the second site with 11, so the final count
        // shows that the data came from the new site.
        smaller.getJSONArray("questions").remove(3);
        BankSite second = new BankSite(smaller, 0);
        try {
            // Another site only takes over once the user agrees.
            main.newIntent(link(second.address()));
            settle();
            // While the dialog is unanswered, the base and the store still belong to the first
            // site.
            assertEquals(first.address(), Prefs.base(app));
            assertEquals(12, Store.count(app));
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(text(confirm.findViewById(android.R.id.message)).contains(second.address()));
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(second.address(), Prefs.base(app));
            // Agreeing also empties the token, so no sign-in from the first site carries over.
            assertEquals("", Prefs.token(app));
            assertEquals(11, Store.count(app));
        } finally {
            // Stopping in finally frees the second server's port even when an assertion above
            // fails.
            second.stop();
        }
    }

    @Test
    public void theAccountTabChangesTheBankAddressAfterAConfirmation() throws Exception {
        BankSite first = serve();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // This token is set only so the switch can be seen clearing it.
        Prefs.set(app, "token", "old site's");
        tab(main.get(), R.id.nav_account);
        EditText field = main.get().findViewById(R.id.address);
        assertEquals(first.address(), field.getText().toString());

        field.setText(" ");
        main.get().findViewById(R.id.save_address).performClick();
        assertEquals("Enter the full site address.", ShadowToast.getTextOfLatestToast());
        // The current address with a trailing slash is still reported as already in use.
        field.setText(first.address() + "/");
        main.get().findViewById(R.id.save_address).performClick();
        assertEquals("Already using that address.", ShadowToast.getTextOfLatestToast());

        JSONObject smaller = bank();
        smaller.getJSONArray("questions").remove(0);
        BankSite second = new BankSite(smaller, 0);
        try {
            field.setText(second.address());
            main.get().findViewById(R.id.save_address).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            // On this path the store is emptied at once and MainActivity restarts. The refill to
            // 11 comes only after that new intent is fed back with newIntent.
            assertEquals(0, Store.count(app));
            assertEquals("", Prefs.token(app));
            assertEquals(second.address(), Prefs.base(app));
            Intent again = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
            main.newIntent(again);
            settle();
            assertEquals(11, Store.count(app));
        } finally {
            second.stop();
        }
    }

    static Intent link(String address) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("talravik://open?url=" + Uri.encode(address)));
    }
}
