/*
 * Stand-in for a done-once marker library, which is not served: marks are kept in the app's
 * SharedPreferences, so something done once stays done across restarts. MagisApplication hands
 * it the context at start.
 */
package b.a;

import android.content.Context;
import android.content.SharedPreferences;

public class e_2 {
    private static SharedPreferences marks;

    public static void initialise(Context context) {
        marks = context.getSharedPreferences("done_once", Context.MODE_PRIVATE);
    }

    public static boolean beenDone(int scope, String tag) {
        return marks.getBoolean(tag, false);
    }

    public static void markDone(String tag) {
        marks.edit().putBoolean(tag, true).apply();
    }
}
