/*
 * Thin static wrapper over one private SharedPreferences file. It holds string and boolean reader
 * settings, the site address and the sign-in token. Writes use apply(), so they return before the
 * data reaches disk.
 */
package app.talravik.mcqs;

import android.content.Context;
import android.content.SharedPreferences;

/** Reader settings and the saved site address. */
public final class Prefs {

    private Prefs() {
    }

    private static SharedPreferences sp(Context context) {
        // The application context keeps one private "talravik" file whichever screen calls.
        return context.getApplicationContext().getSharedPreferences("talravik", Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String fallback) {
        return sp(context).getString(key, fallback);
    }

    public static void set(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static boolean on(Context context, String key) {
        return sp(context).getBoolean(key, false);
    }

    public static void on(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static String base(Context context) {
        // Defaults to an empty string, so callers test isEmpty and never check for null.
        return get(context, "base", "");
    }

    public static String token(Context context) {
        // Empty means signed out; Net and ReaderActivity test exactly that.
        return get(context, "token", "");
    }

    public static String normalize(String raw) {
        String site = raw == null ? "" : raw.trim();
        if (site.isEmpty()) return "";
        // An address without a scheme gets https; one with http keeps it.
        if (!site.startsWith("http://") && !site.startsWith("https://")) site = "https://" + site;
        while (site.endsWith("/")) site = site.substring(0, site.length() - 1);
        return site;
    }
}
