/*
 * Reads and writes strings in the private "diag" shared-preferences file through static methods.
 * getInstance must run first with an Activity context, since the constructor casts to Activity and
 * is the only place that sets prefs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    private static SharedPreferences prefs = null;
    private static String prefsName = "diag";
    private static PreferenceHelper instance = null;

    public static PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferenceHelper.class) {
                instance = new PreferenceHelper(context);
            }
        }
        return instance;
    }

    private PreferenceHelper(Context context) {
        prefs = ((Activity) context).getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public static String getString(String key) {
        // A missing key reads as an empty string, not null.
        return prefs.getString(key, "");
    }
}
