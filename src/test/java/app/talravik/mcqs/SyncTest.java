/*
 * Tests syncing the question bank from the site: fetching the questions page by page with progress
 * labels on Home, showing the message of a failed reply, and pushing bookmarks or dropping a
 * refused token while signed in. Most tests serve a BankSite. The failure test uses a bare
 * HttpServer whose reply is swapped before each sync through a one-element array, and then a port
 * where nothing listens.
 */
package app.talravik.mcqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTest {

    @Test
    public void aSyncFetchesEveryPageAndShowsItsProgressOnHome() throws Exception {
        JSONObject data = bank();
        JSONArray questions = data.getJSONArray("questions");
        // Generated physics questions are added from id 1000 until the bank holds 170. That gives
        // three pages of 80 that save as 80, 160 and 170.
        for (int id = 1000; questions.length() < 170; id++) {
            questions.put(new JSONObject().put("id", id).put("question", "Generated question " + id)
                    .put("category", "physics").put("correct", "A"));
        }
        serve(data);
        MainActivity main = launch();
        assertEquals(170, Store.count(app));
        TextView status = main.findViewById(R.id.status);
        assertEquals("Up to date · 170 questions", status.getText().toString());
        assertFalse(Prefs.get(app, "synced", "").isEmpty());

        // Home's sync button; a second sync while one runs is ignored.
        List<String> labels = new ArrayList<>();
        // The listener records syncLabel each time it fires, so the list holds the labels in the
        // order Home showed them.
        main.listen(() -> labels.add(main.syncLabel));
        main.findViewById(R.id.sync).performClick();
        // This call comes while the click's sync is still running. The labels therefore show a
        // single run: a fetch, then one Saving label per page, capped at 170.
        main.syncNow(null);
        settle();
        assertEquals(List.of("Fetching questions…", "Saving 80 of 170", "Saving 160 of 170",
                "Saving 170 of 170", "Up to date · 170 questions"), labels);
    }

    @Test
    public void aFailedSyncShowsTheReplysOwnMessage() throws Exception {
        // Each row holds a status, a body and the text expected in the toast and the status line.
        // An error field from JSON is shown as it is, and so is short plain text. A long HTML body
        // gives the generic message, and a 200 page that is not the bank gives the Open app hint.
        String[][] replies = {
                {"404", "{\"error\": \"No bank here.\"}", "No bank here."},
                {"503", "Down for upkeep", "Down for upkeep"},
                {"500", "<html>" + "x".repeat(200) + "</html>", "The bank could not be reached."},
                {"200", "<!doctype html><title>Blog</title>",
                        "That address is not the Talravik bank. Open the site and tap Open app."},
        };
        // The handler reads the current reply through this one-element array, which the loop swaps
        // before each sync.
        String[][] now = new String[1][];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            byte[] body = now[0][1].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(Integer.parseInt(now[0][0]), body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Prefs.set(app, "base", base);
            now[0] = replies[0];
            MainActivity main = launch();
            for (String[] reply : replies) {
                now[0] = reply;
                main.syncNow(null);
                settle();
                assertEquals(reply[2], ShadowToast.getTextOfLatestToast());
                assertEquals(reply[2], ((TextView) main.findViewById(R.id.status)).getText().toString());
            }
        } finally {
            server.stop(0);
        }

        int closed;
        // Binding a socket to a free port and then closing it leaves a port where nothing listens.
        // Connecting there must be refused, and nothing is stored.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        Prefs.set(app, "base", "http://127.0.0.1:" + closed);
        launch();
        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("refused"));
        assertEquals(0, Store.count(app));
    }

    @Test
    public void aSignedInSyncPushesBookmarksAfterThePagesAndARefusedTokenIsDropped() throws Exception {
        serve();
        Net.sync(app, null);
        Net.sign(app, true, "Ravi", "ravi@talravik.test", "long enough");
        Store.toggle(app, 105);
        // synced is emptied so the later check shows that this sync set it again.
        Prefs.set(app, "synced", "");
        launch().syncNow(null);
        settle();
        // What the site holds comes back at the next sign-in.
        Store.applyMarks(app, new JSONArray());
        Net.sign(app, false, "", "ravi@talravik.test", "long enough");
        assertEquals(105, Store.questions(app, "", "", "", true).get(0).id);
        assertFalse(Prefs.get(app, "synced", "").isEmpty());

        // The site does not know this token, so the sync is refused. The app must then drop the
        // token, leave synced empty and show the session-ended message.
        Prefs.set(app, "token", "from another site");
        Prefs.set(app, "synced", "");
        launch().syncNow(null);
        settle();
        assertEquals("", Prefs.token(app));
        assertEquals("", Prefs.get(app, "synced", ""));
        assertEquals("Your session has ended. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }
}
