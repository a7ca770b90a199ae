/*
 * Stand-in for the site's server: the bank's mobile JSON API as the app's Net uses it, because the
 * real site can't be had here. It serves the bank of a JSON data file (stubs/bank.json is a sample)
 * on 127.0.0.1 and keeps accounts, bookmarks, contributions and reports in memory while it runs.
 *
 * Start it (see README.md):
 *   mvn -q test-compile exec:java -Dexec.mainClass=site.BankSite -Dexec.classpathScope=test \
 *       -Dexec.args="stubs/bank.json 8080"
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BankSite {

    private static final String[] SHARED = {"siteTitle", "doseTitle", "doseBody", "flags", "social",
            "jobs", "sections", "papers", "notes", "gk", "admissions"};

    private final JSONObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Accounts by email: name, email, password. */
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, TreeSet<Integer>> bookmarks = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Contributions waiting for an editor, each with the contributor's email. */
    public final List<JSONObject> pending = new ArrayList<>();
    /** Reports: mcqId, body and the reporter's email. */
    public final List<JSONObject> reports = new ArrayList<>();

    /** Serves data on 127.0.0.1:port (0 takes a free port). */
    public BankSite(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: BankSite DATA.json PORT");
            System.exit(2);
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        BankSite site = new BankSite(data, Integer.parseInt(args[1]));
        System.out.println("Bank stand-in at " + site.address() + " (type it on the app's first screen)");
        Thread.currentThread().join();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A refusal that the app shows: its message goes out as {"error": …}. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            synchronized (this) {
                reply = route(x);
            }
        } catch (Refusal r) {
            code = r.code;
            reply = error(r.getMessage());
        } catch (Exception e) {
            code = 400;
            reply = error("That request could not be read.");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private JSONObject route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        boolean post = "POST".equals(x.getRequestMethod());
        JSONObject body = post ? new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        switch (post ? "POST " + path : "GET " + path) {
            case "GET /api/mobile/bootstrap": return bootstrap();
            case "GET /api/mobile/mcqs": return page(x.getRequestURI().getRawQuery());
            case "POST /api/mobile/sign-up": return signUp(body);
            case "POST /api/mobile/sign-in": return signIn(body);
            case "GET /api/mobile/me": return me(signedIn(x));
            case "POST /api/mobile/bookmarks": return bookmarks(signedIn(x), body);
            case "POST /api/mobile/contribute": return contribute(signedIn(x), body);
            case "POST /api/mobile/report": return report(signedIn(x), body);
            default: throw new Refusal(404, "Nothing at " + path + ".");
        }
    }

    private JSONArray questions() {
        JSONArray all = data.optJSONArray("questions");
        return all == null ? new JSONArray() : all;
    }

    private JSONObject bootstrap() throws Exception {
        JSONObject boot = new JSONObject();
        for (String key : SHARED) if (data.has(key)) boot.put(key, data.get(key));
        JSONArray all = questions();
        boot.put("total", all.length());

        JSONArray categories = new JSONArray();
        JSONArray given = data.optJSONArray("categories");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject category = new JSONObject(given.getJSONObject(i).toString());
            String slug = category.optString("slug");
            category.put("count", count(all, slug, null));
            JSONArray topics = category.optJSONArray("topics");
            for (int j = 0; topics != null && j < topics.length(); j++) {
                JSONObject topic = topics.getJSONObject(j);
                topic.put("count", count(all, slug, topic.optString("slug")));
            }
            categories.put(category);
        }
        boot.put("categories", categories);

        JSONArray daily = new JSONArray();
        JSONArray ids = data.optJSONArray("daily");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject question = find(ids.getInt(i));
            if (question != null) daily.put(question);
        }
        boot.put("daily", daily);
        return boot;
    }

    private static int count(JSONArray all, String category, String topic) {
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject q = all.optJSONObject(i);
            if (category.equals(q.optString("category")) && (topic == null || topic.equals(q.optString("topic")))) n++;
        }
        return n;
    }

    private JSONObject find(int id) {
        JSONArray all = questions();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optInt("id") == id) return all.optJSONObject(i);
        }
        return null;
    }

    private JSONObject page(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        int page, limit;
        try {
            page = Integer.parseInt(params.getOrDefault("page", "1"));
            limit = Integer.parseInt(params.getOrDefault("limit", "80"));
        } catch (NumberFormatException e) {
            throw new Refusal(400, "page and limit are whole numbers.");
        }
        if (page < 1 || limit < 1) throw new Refusal(400, "page and limit start at 1.");
        JSONArray all = questions();
        JSONArray items = new JSONArray();
        for (long i = (long) (page - 1) * limit; i < Math.min(all.length(), (long) page * limit); i++) {
            items.put(all.get((int) i));
        }
        return new JSONObject().put("items", items).put("total", all.length());
    }

    private JSONObject signUp(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase();
        String password = body.optString("password");
        if (email.isEmpty() || password.length() < 8) throw new Refusal(400, "An email and a password of 8 or more characters are needed.");
        if (accounts.containsKey(email)) throw new Refusal(409, "That email already has an account. Sign in instead.");
        String name = body.optString("name").trim();
        accounts.put(email, new JSONObject().put("name", name.isEmpty() ? "Reader" : name)
                .put("email", email).put("password", password));
        bookmarks.put(email, new TreeSet<>());
        return session(email);
    }

    private JSONObject signIn(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase();
        JSONObject account = accounts.get(email);
        if (account == null || !account.getString("password").equals(body.optString("password"))) {
            throw new Refusal(401, "Wrong email or password.");
        }
        return session(email);
    }

    private JSONObject session(String email) throws Exception {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), email);
        JSONObject account = accounts.get(email);
        return new JSONObject().put("token", token.toString())
                .put("name", account.getString("name")).put("email", email);
    }

    /** The email of the bearer token's account; a missing or unknown token is refused. */
    private String signedIn(HttpExchange x) throws Refusal {
        String header = x.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        String email = tokens.get(token);
        if (email == null) throw new Refusal(401, "Your session has ended. Please sign in again.");
        return email;
    }

    private JSONObject me(String email) throws Exception {
        JSONObject account = accounts.get(email);
        JSONArray contributors = data.optJSONArray("contributors");
        boolean contributor = false;
        for (int i = 0; contributors != null && i < contributors.length(); i++) {
            if (email.equalsIgnoreCase(contributors.optString(i))) contributor = true;
        }
        return new JSONObject().put("name", account.getString("name")).put("email", email)
                .put("contributor", contributor);
    }

    private JSONObject bookmarks(String email, JSONObject body) throws Exception {
        TreeSet<Integer> ids = bookmarks.get(email);
        JSONArray add = body.optJSONArray("add");
        JSONArray remove = body.optJSONArray("remove");
        for (int i = 0; add != null && i < add.length(); i++) ids.add(add.getInt(i));
        for (int i = 0; remove != null && i < remove.length(); i++) ids.remove(remove.getInt(i));
        return new JSONObject().put("ids", new JSONArray(ids));
    }

    private JSONObject contribute(String email, JSONObject body) throws Exception {
        String[] fields = {"question", "option_a", "option_b", "option_c", "option_d"};
        for (String field : fields) {
            if (body.optString(field).trim().isEmpty()) throw new Refusal(400, "Write the question and all four options.");
        }
        if (!body.optString("correct").matches("[ABCD]")) throw new Refusal(400, "The correct option is A, B, C or D.");
        pending.add(new JSONObject(body.toString()).put("contributor", email).put("status", "pending"));
        return new JSONObject().put("status", "pending");
    }

    private JSONObject report(String email, JSONObject body) throws Exception {
        int id = body.optInt("mcqId");
        if (find(id) == null) throw new Refusal(404, "No question " + id + " in this bank.");
        if (body.optString("body").trim().isEmpty()) throw new Refusal(400, "Say what is wrong.");
        reports.add(new JSONObject().put("mcqId", id).put("body", body.optString("body")).put("email", email));
        return new JSONObject().put("status", "received");
    }
}
