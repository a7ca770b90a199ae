/*
 * Keeps a local SQLite copy of a quiz site's content and the user's bookmarks, plus an in-memory
 * list of questions passed between screens. saveBoot replaces categories, topics, jobs, desks,
 * posts and leaves from one JSON payload. It merges questions into mcqs through upsert, which
 * keeps each row's local bookmarked and dirty values. The readers turn rows into the plain holder
 * classes. Bookmark changes set dirty, dirtyPayload reports dirty rows as add/remove id lists, and
 * applyMarks later overwrites every bookmark and clears dirty. Every database call runs inside
 * synchronized(LOCK), so reads and writes from different threads never interleave.
 */
package app.talravik.mcqs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device question bank (SQLite). Bookmarks are kept per question and edited
 * locally; locally changed rows are flagged dirty until a new bookmark set is applied.
 */
public final class Store {

    /**
     * Single monitor for all database work; the held list below is not guarded by it.
     */
    private static final Object LOCK = new Object();
    /**
     * Created lazily by db(); every caller of db() in this class already holds LOCK, so only one
     * Helper is ever built.
     */
    private static Helper helper;

    /** Questions handed between screens in memory (a quiz in progress / search results). */
    private static List<Mcq> held = new ArrayList<Mcq>();

    /**
     * No instances; everything is static.
     */
    private Store() {}

    private static Helper db(Context c) {
        // Uses the application context so the cached helper does not keep a screen's context
        // alive.
        if (helper == null) helper = new Helper(c.getApplicationContext());
        return helper;
    }

    // ---------------------------------------------------------------- types

    public static class Mcq {
        public int id; public String slug = "";
        public String question = "";
        public String a = "", b = "", c = "", d = "";
        /**
         * Matches the "A" fallback that upsert uses when the payload has no "correct" field.
         */
        public String correct = "A";
        public String explanation = "";
        public String category = "", topic = "";
        public String categoryName = "", topicName = "";
        public String exams = "", difficulty = "";
        public int views; public String contributor = ""; public String publishedAt = "";
        /**
         * Filled from the bookmarked column, which is 1 for saved and 0 otherwise.
         */
        public boolean bookmarked;
    }

    /**
     * count comes from the n column and group from grp, which keep the payload's "count" and
     * "group" values.
     */
    public static class Cat { public String slug = "", name = "", group = ""; public int count; }
    public static class Topic { public String slug = "", name = ""; public int count; }
    public static class Job { public String title = "", org = "", location = "", lastDate = "", apply = ""; public int posts; }

    /**
     * Default label "Check" matches the fallback saveBoot stores for posts without a "label".
     */
    public static class Post { public int id; public String title = "", body = "", date = "", href = "", label = "Check"; }
    public static class Desk { public String slug = "", title = "", blurb = ""; }
    /**
     * One row kind (papers, notes, gk, admissions) mapped onto shared columns; for example a gk
     * row puts the statement in title, the answer in body and the label "Answer".
     */
    public static class Leaf { public String key = "", title = "", sub = "", body = "", href = "", label = ""; }

    // ------------------------------------------------------------- writing

    public static int count(Context ctx) {
        synchronized (LOCK) {
            Cursor cur = db(ctx).getReadableDatabase().rawQuery("select count(*) from mcqs", null);
            // An empty table still returns one row with 0, so n stays 0 only if the cursor is
            // unexpectedly empty.
            int n = 0; if (cur.moveToFirst()) n = cur.getInt(0); cur.close();
            return n;
        }
    }

    public static void wipe(Context ctx) {
        synchronized (LOCK) {
            // Each delete runs on its own with no transaction, so a failure partway leaves the
            // earlier tables already emptied.
            SQLiteDatabase w = db(ctx).getWritableDatabase();
            w.execSQL("delete from mcqs"); w.execSQL("delete from categories");
            w.execSQL("delete from topics"); w.execSQL("delete from jobs");
            w.execSQL("delete from desks"); w.execSQL("delete from posts");
            w.execSQL("delete from leaves"); w.execSQL("delete from meta");
        }
    }

    /** One boot payload fills every local store at once. */
    public static void saveBoot(Context ctx, JSONObject boot) throws Exception {
        synchronized (LOCK) {
            SQLiteDatabase w = db(ctx).getWritableDatabase();
            w.beginTransaction();
            try {
                // Display flags go to Prefs, not SQLite, so they are not rolled back if a later
                // step in this method throws.
                JSONObject show = boot.optJSONObject("flags");
                if (show != null) {
                    Prefs.on(ctx, "show_views", show.optBoolean("views"));
                    Prefs.on(ctx, "show_exams", show.optBoolean("exams"));
                    Prefs.on(ctx, "show_difficulty", show.optBoolean("difficulty"));
                    Prefs.on(ctx, "show_posted", show.optBoolean("posted"));
                }
                Prefs.set(ctx, "site", boot.optString("siteTitle", "Talravik MCQs"));
                Prefs.set(ctx, "dose_title", boot.optString("doseTitle", "Today\u2019s dose"));
                Prefs.set(ctx, "dose_body", boot.optString("doseBody", ""));
                JSONArray soc = boot.optJSONArray("social");
                Prefs.set(ctx, "social", soc == null ? "[]" : soc.toString());

                // categories + topics + jobs (replace)
                w.execSQL("delete from categories"); w.execSQL("delete from topics"); w.execSQL("delete from jobs");
                JSONArray cats = boot.optJSONArray("categories");
                // The loop index i is stored as sort, so categories() returns them in payload
                // order; topics get their own index j within each category.
                if (cats != null) for (int i = 0; i < cats.length(); i++) {
                    JSONObject c = cats.getJSONObject(i);
                    // A plain insert throws on a duplicate primary key, which skips
                    // setTransactionSuccessful and rolls back every table change from this
                    // payload.
                    w.execSQL("insert into categories(slug,name,grp,description,n,sort) values(?,?,?,?,?,?)",
                            new Object[]{c.optString("slug"), c.optString("name"), c.optString("group"),
                                    c.optString("description"), c.optInt("count"), i});
                    JSONArray tops = c.optJSONArray("topics");
                    if (tops != null) for (int j = 0; j < tops.length(); j++) {
                        JSONObject t = tops.getJSONObject(j);
                        w.execSQL("insert into topics(cat,slug,name,n,sort) values(?,?,?,?,?)",
                                new Object[]{c.optString("slug"), t.optString("slug"), t.optString("name"), t.optInt("count"), j});
                    }
                }
                JSONArray jobs = boot.optJSONArray("jobs");
                if (jobs != null) for (int i = 0; i < jobs.length(); i++) {
                    JSONObject j = jobs.getJSONObject(i);
                    w.execSQL("insert into jobs(slug,title,org,location,last_date,apply,posts) values(?,?,?,?,?,?,?)",
                            new Object[]{j.optString("slug"), j.optString("title"), j.optString("org"),
                                    j.optString("location"), j.optString("lastDate"), j.optString("apply"), j.optInt("posts")});
                }

                // daily set (replace)
                JSONArray daily = boot.optJSONArray("daily");
                StringBuilder ids = new StringBuilder();
                // Daily questions are merged into mcqs rather than replacing it, so existing
                // bookmarks survive; their ids are joined in payload order, for example ids 12
                // then 7 give "12,7".
                if (daily != null) for (int i = 0; i < daily.length(); i++) {
                    upsert(w, daily.getJSONObject(i));
                    if (ids.length() > 0) ids.append(',');
                    ids.append(daily.getJSONObject(i).optInt("id"));
                }
                // An absent or empty daily array stores "", which daily() rejects and answers with
                // an empty list.
                w.execSQL("insert or replace into meta(k,v) values('daily_ids',?)", new Object[]{ids.toString()});

                // site feed content (desks + posts + leaves), replaced wholesale
                w.execSQL("delete from desks"); w.execSQL("delete from posts"); w.execSQL("delete from leaves");
                JSONArray desks = boot.optJSONArray("sections");
                if (desks != null) for (int i = 0; i < desks.length(); i++) {
                    JSONObject d = desks.getJSONObject(i);
                    w.execSQL("insert into desks(slug,title,blurb) values(?,?,?)",
                            new Object[]{d.optString("slug"), d.optString("title"), d.optString("blurb")});
                    JSONArray posts = d.optJSONArray("posts");
                    if (posts != null) for (int j = 0; j < posts.length(); j++) {
                        JSONObject p = posts.getJSONObject(j);
                        // Posts are keyed by id alone, so an id that appears under two desks ends
                        // up in the later desk.
                        w.execSQL("insert or replace into posts(id,desk,title,body,posted,href,label) values(?,?,?,?,?,?,?)",
                                new Object[]{p.optInt("id"), d.optString("slug"), p.optString("title"),
                                        p.optString("body"), p.optString("date"), p.optString("href"), p.optString("label", "Check")});
                    }
                }
                // Papers have no href and notes have no sub; an empty field name in writeLeaves
                // stores "" for that column.
                writeLeaves(w, "papers", boot.optJSONArray("papers"), "slug", "title", "sub", "body", "", "");
                writeLeaves(w, "notes", boot.optJSONArray("notes"), "slug", "title", "", "body", "href", "");
                JSONArray gk = boot.optJSONArray("gk");
                if (gk != null) for (int i = 0; i < gk.length(); i++) {
                    JSONObject g = gk.getJSONObject(i);
                    // gk rows use the numeric id as their key text, so two gk items with the same
                    // id collide on the (kind, key) primary key.
                    w.execSQL("insert into leaves(kind,key,title,sub,body,href,label) values(?,?,?,?,?,?,?)",
                            new Object[]{"gk", String.valueOf(g.optInt("id")), g.optString("statement"), "", g.optString("answer"), "", "Answer"});
                }
                JSONArray ads = boot.optJSONArray("admissions");
                if (ads != null) for (int i = 0; i < ads.length(); i++) {
                    JSONObject a = ads.getJSONObject(i);
                    w.execSQL("insert into leaves(kind,key,title,sub,body,href,label) values(?,?,?,?,?,?,?)",
                            new Object[]{"admissions", String.valueOf(a.optInt("id")), a.optString("title"), a.optString("sub"), "", a.optString("href"), "Apply"});
                }
                // Only reached if every step above succeeded; otherwise endTransaction rolls
                // everything back.
                w.setTransactionSuccessful();
            } finally { w.endTransaction(); }
        }
    }

    /** Store a batch of MCQs (incoming row replaces the stored one; local bookmark + dirty flag are kept). */
    public static void saveMcqs(Context ctx, JSONArray arr) throws Exception {
        // Everything runs in one transaction, so a bad element (for example one missing "id")
        // leaves no question from this batch stored.
        synchronized (LOCK) {
            SQLiteDatabase w = db(ctx).getWritableDatabase();
            w.beginTransaction();
            try {
                for (int i = 0; i < arr.length(); i++) upsert(w, arr.getJSONObject(i));
                w.setTransactionSuccessful();
            } finally { w.endTransaction(); }
        }
    }

    /**
     * Reads the row's current bookmarked and dirty values first, because insert or replace deletes
     * the old row and would otherwise reset them to 0.
     */
    private static void upsert(SQLiteDatabase w, JSONObject m) throws Exception {
        int id = m.getInt("id");
        int bm = 0, dirty = 0;
        Cursor cur = w.rawQuery("select bookmarked, dirty from mcqs where id=?", new String[]{String.valueOf(id)});
        // A new id has no row, so both values stay 0.
        if (cur.moveToFirst()) { bm = cur.getInt(0); dirty = cur.getInt(1); }
        cur.close();
        w.execSQL("insert or replace into mcqs(id,slug,question,a,b,c,d,correct,explanation,cat,topic," +
                        "cat_name,topic_name,exams,difficulty,views,contributor,published,bookmarked,dirty)" +
                        " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{id, m.optString("slug"), m.optString("question"), m.optString("a"), m.optString("b"),
                        m.optString("c"), m.optString("d"), m.optString("correct", "A"), m.optString("explanation"),
                        m.optString("category"), m.optString("topic"), m.optString("categoryName"), m.optString("topicName"),
                        m.optString("exams"), m.optString("difficulty"), m.optInt("views"), m.optString("contributor"),
                        m.optString("publishedAt"), bm, dirty});
    }

    /**
     * kf, tf, sf, bf and hf name JSON fields to read; lf is not a field name but the literal label
     * stored on every row.
     */
    private static void writeLeaves(SQLiteDatabase w, String kind, JSONArray arr, String kf, String tf,
                                    String sf, String bf, String hf, String lf) throws Exception {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            w.execSQL("insert into leaves(kind,key,title,sub,body,href,label) values(?,?,?,?,?,?,?)",
                    new Object[]{kind, o.optString(kf), o.optString(tf), sf.isEmpty() ? "" : o.optString(sf),
                            bf.isEmpty() ? "" : o.optString(bf), hf.isEmpty() ? "" : o.optString(hf), lf});
        }
    }

    // ----------------------------------------------------- held (in-memory)

    /** Park a question list (search results / a quiz) so other screens can read it. */
    public static void hold(List<Mcq> list) { held = list == null ? new ArrayList<Mcq>() : list; }
    /**
     * Returns the stored list itself, so callers that edit it change what other screens see.
     */
    public static List<Mcq> held() { return held == null ? new ArrayList<Mcq>() : held; }

    // -------------------------------------------------------------- reading

    public static List<Mcq> quiz(Context ctx, String category, int n) {
        // Loads every matching question in id order before shuffling; with 50 matches and n = 10
        // the caller gets 10 random ones.
        List<Mcq> all = questions(ctx, category, "", "", false);
        Collections.shuffle(all);
        // Copies into a new list because subList is only a view of all.
        return new ArrayList<Mcq>(all.size() > n ? all.subList(0, n) : all);
    }

    public static List<Desk> desks(Context ctx) {
        synchronized (LOCK) {
            List<Desk> out = new ArrayList<Desk>();
            // Desks are ordered by title text, not by payload order.
            Cursor cur = db(ctx).getReadableDatabase().rawQuery("select slug,title,blurb from desks order by title", null);
            while (cur.moveToNext()) { Desk d = new Desk(); d.slug = cur.getString(0); d.title = cur.getString(1); d.blurb = cur.getString(2); out.add(d); }
            cur.close();
            return out;
        }
    }

    public static List<Post> posts(Context ctx, String desk) {
        synchronized (LOCK) {
            List<Post> out = new ArrayList<Post>();
            Cursor cur = db(ctx).getReadableDatabase().rawQuery(
                    "select id,title,body,posted,href,label from posts where desk=? order by posted desc, id desc",
                    new String[]{desk == null ? "" : desk});
            while (cur.moveToNext()) { Post p = new Post(); p.id = cur.getInt(0); p.title = cur.getString(1); p.body = cur.getString(2); p.date = cur.getString(3); p.href = cur.getString(4); p.label = cur.getString(5); out.add(p); }
            cur.close();
            return out;
        }
    }

    public static List<Leaf> leaves(Context ctx, String kind) {
        synchronized (LOCK) {
            List<Leaf> out = new ArrayList<Leaf>();
            Cursor cur = db(ctx).getReadableDatabase().rawQuery(
                    "select key,title,sub,body,href,label from leaves where kind=? order by rowid", new String[]{kind});
            while (cur.moveToNext()) { Leaf l = new Leaf(); l.key = cur.getString(0); l.title = cur.getString(1); l.sub = cur.getString(2); l.body = cur.getString(3); l.href = cur.getString(4); l.label = cur.getString(5); out.add(l); }
            cur.close();
            return out;
        }
    }

    public static List<Cat> categories(Context ctx) {
        synchronized (LOCK) {
            List<Cat> out = new ArrayList<Cat>();
            Cursor cur = db(ctx).getReadableDatabase().rawQuery(
                    "select slug,name,grp,n from categories order by sort, name", null);
            while (cur.moveToNext()) { Cat c = new Cat(); c.slug = cur.getString(0); c.name = cur.getString(1); c.group = cur.getString(2); c.count = cur.getInt(3); out.add(c); }
            cur.close();
            return out;
        }
    }

    public static List<Topic> topics(Context ctx, String cat) {
        synchronized (LOCK) {
            List<Topic> out = new ArrayList<Topic>();
            Cursor cur = db(ctx).getReadableDatabase().rawQuery(
                    "select slug,name,n from topics where cat=? order by sort, name", new String[]{cat});
            while (cur.moveToNext()) { Topic t = new Topic(); t.slug = cur.getString(0); t.name = cur.getString(1); t.count = cur.getInt(2); out.add(t); }
            cur.close();
            return out;
        }
    }

    public static List<Job> jobs(Context ctx) {
        synchronized (LOCK) {
            List<Job> out = new ArrayList<Job>();
            Cursor cur = db(ctx).getReadableDatabase().rawQuery(
                    "select title,org,location,last_date,apply,posts from jobs", null);
            while (cur.moveToNext()) {
                Job j = new Job(); j.title = cur.getString(0); j.org = cur.getString(1); j.location = cur.getString(2);
                j.lastDate = cur.getString(3); j.apply = cur.getString(4); j.posts = cur.getInt(5); out.add(j);
            }
            cur.close();
            return out;
        }
    }

    /** MCQs matching the filter; blank args ignored. saved=1 → bookmarked only. */
    public static List<Mcq> questions(Context ctx, String cat, String topic, String query, boolean saved) {
        synchronized (LOCK) {
            String q = nn(query);
            // Wraps the text as %text% so it matches anywhere in the question; SQLite LIKE ignores
            // case only for ASCII letters.
            String like = q.isEmpty() ? "" : "%" + q + "%";
            Cursor cur = db(ctx).getReadableDatabase().rawQuery(
                    "select * from mcqs where (?='' or cat=?) and (?='' or topic=?) and (?='' or question like ?)"
                            + " and (?='0' or bookmarked=1) order by id",
                    new String[]{nn(cat), nn(cat), nn(topic), nn(topic), like, like, saved ? "1" : "0"});
            List<Mcq> out = read(cur); cur.close();
            return out;
        }
    }

    public static List<Mcq> daily(Context ctx) {
        synchronized (LOCK) {
            String ids = "";
            Cursor m = db(ctx).getReadableDatabase().rawQuery("select v from meta where k='daily_ids'", null);
            if (m.moveToFirst()) ids = m.getString(0);
            m.close();
            // Only digits and commas may be spliced into the IN list, and the "+" also rejects an
            // empty string.
            if (ids == null || !ids.matches("[0-9,]+")) return new ArrayList<Mcq>();
            // Ids whose rows are missing simply drop out, and results are in id order rather than
            // the stored order.
            Cursor cur = db(ctx).getReadableDatabase().rawQuery("select * from mcqs where id in (" + ids + ") order by id", null);
            List<Mcq> out = read(cur); cur.close();
            return out;
        }
    }

    // ----------------------------------------------------------- bookmarks

    /** Toggle locally (marks dirty); returns the new value. */
    public static boolean toggle(Context ctx, int id) {
        synchronized (LOCK) {
            SQLiteDatabase w = db(ctx).getWritableDatabase();
            // 1 - bookmarked flips 0 and 1; dirty is set even when a second toggle restores the
            // old value.
            w.execSQL("update mcqs set bookmarked = 1 - bookmarked, dirty = 1 where id=?", new Object[]{id});
            Cursor cur = w.rawQuery("select bookmarked from mcqs where id=?", new String[]{String.valueOf(id)});
            // An id with no row updates nothing and reports false.
            boolean v = cur.moveToFirst() && cur.getInt(0) == 1;
            cur.close();
            return v;
        }
    }

    public static void markBookmarksDirty(Context ctx) {
        // Puts every current bookmark into the dirty set, so the next dirtyPayload lists them all
        // under add.
        synchronized (LOCK) { db(ctx).getWritableDatabase().execSQL("update mcqs set dirty=1 where bookmarked=1"); }
    }

    /** JSON of dirty bookmark ids: {"add":[...],"remove":[...]}. */
    public static JSONObject dirtyPayload(Context ctx) throws Exception {
        synchronized (LOCK) {
            JSONArray add = new JSONArray(), remove = new JSONArray();
            Cursor cur = db(ctx).getReadableDatabase().rawQuery(
                    "select id, bookmarked from mcqs where dirty=1", null);
            while (cur.moveToNext()) {
                // Classifies by the current value, so a question toggled on and back off is
                // reported under remove.
                if (cur.getInt(1) == 1) add.put(cur.getInt(0)); else remove.put(cur.getInt(0));
            }
            cur.close();
            JSONObject out = new JSONObject();
            out.put("add", add); out.put("remove", remove);
            return out;
        }
    }

    /** Replace local bookmarks with the given id set, clearing dirty. */
    public static void applyMarks(Context ctx, JSONArray ids) throws Exception {
        synchronized (LOCK) {
            SQLiteDatabase w = db(ctx).getWritableDatabase();
            w.beginTransaction();
            try {
                // Clears every row first, so any question not listed afterwards ends up
                // unbookmarked and nothing stays dirty.
                w.execSQL("update mcqs set bookmarked=0, dirty=0");
                for (int i = 0; i < ids.length(); i++)
                    w.execSQL("update mcqs set bookmarked=1 where id=?", new Object[]{ids.getInt(i)});
                w.setTransactionSuccessful();
            } finally { w.endTransaction(); }
        }
    }

    // ------------------------------------------------------------- helpers

    private static List<Mcq> read(Cursor cur) {
        List<Mcq> out = new ArrayList<Mcq>();
        while (cur.moveToNext()) {
            Mcq m = new Mcq();
            // Columns are looked up by name, so this works with the select * queries regardless of
            // column order.
            m.id = cur.getInt(cur.getColumnIndexOrThrow("id"));
            m.slug = cur.getString(cur.getColumnIndexOrThrow("slug")); m.question = cur.getString(cur.getColumnIndexOrThrow("question"));
            m.a = cur.getString(cur.getColumnIndexOrThrow("a")); m.b = cur.getString(cur.getColumnIndexOrThrow("b"));
            m.c = cur.getString(cur.getColumnIndexOrThrow("c")); m.d = cur.getString(cur.getColumnIndexOrThrow("d"));
            m.correct = cur.getString(cur.getColumnIndexOrThrow("correct"));
            m.explanation = cur.getString(cur.getColumnIndexOrThrow("explanation"));
            m.category = cur.getString(cur.getColumnIndexOrThrow("cat")); m.topic = cur.getString(cur.getColumnIndexOrThrow("topic"));
            m.categoryName = cur.getString(cur.getColumnIndexOrThrow("cat_name")); m.topicName = cur.getString(cur.getColumnIndexOrThrow("topic_name"));
            m.exams = cur.getString(cur.getColumnIndexOrThrow("exams")); m.difficulty = cur.getString(cur.getColumnIndexOrThrow("difficulty"));
            m.views = cur.getInt(cur.getColumnIndexOrThrow("views")); m.contributor = cur.getString(cur.getColumnIndexOrThrow("contributor"));
            m.publishedAt = cur.getString(cur.getColumnIndexOrThrow("published"));
            m.bookmarked = cur.getInt(cur.getColumnIndexOrThrow("bookmarked")) == 1;
            out.add(m);
        }
        return out;
    }

    /**
     * Turns null into "" so it can be bound as a query argument and compared with ''.
     */
    private static String nn(String s) { return s == null ? "" : s; }

    // --------------------------------------------------------------- schema

    private static final class Helper extends SQLiteOpenHelper {
        /**
         * Database version 2; moving from 1 to 2 triggers onUpgrade.
         */
        Helper(Context c) { super(c, "talravik.db", null, 2); }
        @Override public void onCreate(SQLiteDatabase w) {
            w.execSQL("create table meta(k text primary key, v text)");
            w.execSQL("create table categories(slug text primary key, name text, grp text, description text, n integer, sort integer)");
            w.execSQL("create table topics(cat text, slug text, name text, n integer, sort integer, primary key(cat, slug))");
            w.execSQL("create table jobs(slug text primary key, title text, org text, location text, last_date text, apply text, posts integer)");
            w.execSQL("create table mcqs(id integer primary key, slug text, question text, a text, b text, c text, d text," +
                    " correct text, explanation text, cat text, topic text, cat_name text, topic_name text," +
                    " exams text, difficulty text, views integer, contributor text, published text," +
                    " bookmarked integer default 0, dirty integer default 0)");
            // Fresh installs also get the three tables that upgrades add.
            extra(w);
        }
        /**
         * Ignores the version numbers and only adds missing tables, so existing tables and their
         * rows are kept.
         */
        @Override public void onUpgrade(SQLiteDatabase w, int old, int nv) { extra(w); }
        private void extra(SQLiteDatabase w) {
            w.execSQL("create table if not exists desks(slug text primary key, title text, blurb text)");
            w.execSQL("create table if not exists posts(id integer primary key, desk text, title text, body text, posted text, href text, label text)");
            w.execSQL("create table if not exists leaves(kind text, key text, title text, sub text, body text, href text, label text, primary key(kind, key))");
        }
    }
}
