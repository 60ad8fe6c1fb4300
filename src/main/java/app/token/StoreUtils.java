package app.token;

import android.content.Context;

import org.json.JSONArray;

/**
 * The ids the portal assigned to this device, kept in the preferences "n".
 */
public final class StoreUtils {
    /** Hands its argument back as it is. */
    public static String decodeString(String s) {
        return s;
    }

    public static JSONArray readIds(Context context) {
        try {
            // A missing key, or text that is not a JSON array, gives null.
            return new JSONArray(context.getSharedPreferences("n", 0).getString("h", null));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeIds(Context context, JSONArray ids) {
        // commit writes synchronously and returns whether the value was stored. ids must not be
        // null.
        return context.getSharedPreferences("n", 0).edit().putString("h", ids.toString()).commit();
    }
}
