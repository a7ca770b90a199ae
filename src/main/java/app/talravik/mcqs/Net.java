/*
 * Wraps the bank's mobile JSON API over HttpURLConnection. Each public call builds a URL from the
 * site address saved in Prefs. It passes through open(), which sets headers, the bearer token and
 * any JSON body, and then through read(), which turns transport failures, HTTP errors and HTML
 * pages into IllegalStateException messages fit to show the reader. sync() copies the bootstrap
 * record and the question pages into Store. Both sync() and sign() end by pushing bookmarks, and a
 * sign-in failure there clears the saved token. Every call blocks on the network.
 */
package app.talravik.mcqs;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Talks to the bank. */
public final class Net {

    private Net() {
    }

    /** Downloads the bank page by page, at most 70 pages, reporting progress to the tick. */
    public static void sync(Context context, Tick tick) throws Exception {
        // Prefs.base falls back to an empty string, never null, so an empty value means no address
        // was saved.
        String site = Prefs.base(context);
        if (site.isEmpty()) throw new IllegalStateException("Add the bank address first.");

        // The bootstrap request carries no token; its total sets how many questions the loop
        // expects, and a missing total of 0 skips the loop.
        JSONObject boot = get(site + "/api/mobile/bootstrap");
        Store.saveBoot(context, boot);

        int total = boot.optInt("total", 0);
        int gathered = 0;
        int page = 1;

        // With total 200 and 80 per page, pages 1 to 3 bring 80, 160 and 200, and the loop stops;
        // the page cap limits one sync to 5,600 questions at 80 per page.
        while (gathered < total && page <= 70) {
            JSONObject body = get(site + "/api/mobile/mcqs?page=" + page + "&limit=80");
            JSONArray chunk = body.optJSONArray("items");
            // A missing or empty page ends the download early, even when fewer than total have
            // arrived.
            if (chunk == null || chunk.length() == 0) break;
            Store.saveMcqs(context, chunk);
            gathered += chunk.length();
            // Each page may revise total; the previous value is kept when the page has none.
            total = body.optInt("total", total);
            // min and max keep loaded at or below total: gathering 240 against a total of 200
            // reports 200 of 240.
            if (tick != null) tick.on(Math.min(gathered, total), Math.max(total, gathered));
            page++;
        }

        // An exception from the push propagates, so the synced time is then not written.
        if (!Prefs.token(context).isEmpty()) pushBookmarks(context);
        // Stored as epoch milliseconds in string form, because Prefs.set takes strings.
        Prefs.set(context, "synced", String.valueOf(System.currentTimeMillis()));
    }

    /** Signs in, or creates an account when create is set, then stores the token and pushes bookmarks. */
    public static JSONObject sign(Context context, boolean create, String name, String email, String password) throws Exception {
        JSONObject send = new JSONObject();
        send.put("email", email.trim());
        send.put("password", password);
        // Only sign-up sends a name, and a blank one becomes "Reader".
        if (create) send.put("name", name.trim().isEmpty() ? "Reader" : name.trim());

        JSONObject body = post(Prefs.base(context) + (create ? "/api/mobile/sign-up" : "/api/mobile/sign-in"), send, null);
        // getString throws when the reply has no token, so nothing is stored after a reply without
        // one.
        Prefs.set(context, "token", body.getString("token"));
        // Name and email fall back to what the reader typed when the reply omits them.
        Prefs.set(context, "name", body.optString("name", name));
        Prefs.set(context, "email", body.optString("email", email));
        // The dirty mark comes before the push so that the payload built by Store.dirtyPayload
        // reflects it under the new token.
        Store.markBookmarksDirty(context);
        pushBookmarks(context);
        return body;
    }

    public static JSONObject me(Context context) throws Exception {
        // Authenticated GET; with no token saved, open() sends no Authorization header.
        return read(open(Prefs.base(context) + "/api/mobile/me", "GET", null, Prefs.token(context)));
    }

    public static JSONObject contribute(Context context, JSONObject question) throws Exception {
        // The caller's object is posted unchanged as the request body.
        return post(Prefs.base(context) + "/api/mobile/contribute", question, Prefs.token(context));
    }

    /** Sends changed bookmarks and applies the ids the server returns; drops the token when sign-in is asked for. */
    public static void pushBookmarks(Context context) throws Exception {
        String token = Prefs.token(context);
        // Does nothing while signed out.
        if (token.isEmpty()) return;
        try {
            JSONObject body = post(Prefs.base(context) + "/api/mobile/bookmarks", Store.dirtyPayload(context), token);
            Store.applyMarks(context, body.getJSONArray("ids"));
        } catch (Exception e) {
            // The match runs on read()'s message, which for HTTP errors is the server's own text,
            // and lowercasing also catches "Sign in"; the exception is rethrown after clearing, so
            // callers still see it.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("sign in")) {
                Prefs.set(context, "token", "");
            }
            throw e;
        }
    }

    public static void report(Context context, int mcqId, String note) throws Exception {
        JSONObject send = new JSONObject();
        send.put("mcqId", mcqId);
        send.put("body", note);
        // The reply is discarded; only an exception signals failure.
        post(Prefs.base(context) + "/api/mobile/report", send, Prefs.token(context));
    }

    private static JSONObject get(String url) throws Exception {
        // Used only by sync, so these requests never carry a token.
        return read(open(url, "GET", null, null));
    }

    private static JSONObject post(String url, JSONObject send, String token) throws Exception {
        return read(open(url, "POST", send, token));
    }

    private static HttpURLConnection open(String url, String method, JSONObject send, String token) throws Exception {
        HttpURLConnection link = (HttpURLConnection) new URL(url).openConnection();
        // A timeout on either the connect or the read surfaces in read() as the "took too long"
        // message.
        link.setConnectTimeout(20000);
        link.setReadTimeout(40000);
        link.setRequestMethod(method);
        link.setRequestProperty("Accept", "application/json");
        link.setRequestProperty("User-Agent", "TalravikAndroid/1.1");
        if (token != null && !token.isEmpty()) {
            link.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (send != null) {
            byte[] bytes = send.toString().getBytes(StandardCharsets.UTF_8);
            // setDoOutput has to be set before getOutputStream is requested.
            link.setDoOutput(true);
            link.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is written here, so read() only has to fetch the status and the reply.
            link.getOutputStream().write(bytes);
        }
        return link;
    }

    /** Reads the reply; failures become an IllegalStateException carrying a readable message. */
    private static JSONObject read(HttpURLConnection link) throws Exception {
        final int code;
        try {
            // Connection failures surface here, when the status is first requested.
            code = link.getResponseCode();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("That site address could not be found. Use the same address as the website.");
        } catch (SocketTimeoutException e) {
            throw new IllegalStateException("The site took too long to answer. Try again.");
        } catch (IOException e) {
            String message = e.getMessage();
            throw new IllegalStateException(message == null || message.isEmpty() ? "Could not reach the site." : message);
        }

        // For status 400 and above the body comes from the error stream, which may be null and is
        // then read as an empty text.
        InputStream stream = code >= 400 ? link.getErrorStream() : link.getInputStream();
        String text = stream == null ? "" : new String(readAll(stream), StandardCharsets.UTF_8);

        if (code >= 400) {
            try {
                JSONObject problem = new JSONObject(text);
                // The "error" key wins over "message"; with neither present, a generic text is
                // used.
                String message = problem.optString("error", problem.optString("message", ""));
                throw new IllegalStateException(message.isEmpty() ? "The bank could not be reached." : message);
            } catch (IllegalStateException e) {
                throw e;
            } catch (Exception e) {
                // A non-JSON error body is shown as is only when it is non-empty and shorter than
                // 180 characters, as with a plain "Not found".
                throw new IllegalStateException(text.isEmpty() || text.length() >= 180 ? "The bank could not be reached." : text);
            }
        }

        // An empty success body becomes an empty object, so calls such as report() need no reply
        // content.
        if (text.isEmpty()) return new JSONObject();
        // A reply that starts with "<" is taken as an HTML page rather than the API.
        if (text.trim().startsWith("<")) {
            throw new IllegalStateException("That address is not the Talravik bank. Open the site and tap Open app.");
        }
        return new JSONObject(text);
    }

    private static byte[] readAll(InputStream stream) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        int length;
        while ((length = stream.read(block)) >= 0) buffer.write(block, 0, length);
        stream.close();
        return buffer.toByteArray();
    }

    public interface Tick {
        void on(int loaded, int total);
    }
}
