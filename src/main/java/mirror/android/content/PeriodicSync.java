/*
 * Mirror holder for android.content.PeriodicSync. TYPE is obtained through RefClass.load, clone
 * reads and writes the hidden flex time through the RefLong flexTime field, and syncExtrasEquals
 * compares two sync extras bundles key by key.
 */
package mirror.android.content;

import android.os.Bundle;

import com.lody.virtual.helper.compat.ObjectsCompat;

import mirror.RefClass;
import mirror.RefLong;

/**
 * @see android.content.PeriodicSync
 */
public class PeriodicSync {

    public static Class<?> TYPE = RefClass.load(PeriodicSync.class, android.content.PeriodicSync.class);

    public static RefLong flexTime;


    public static android.content.PeriodicSync clone(android.content.PeriodicSync origin) {
        android.content.PeriodicSync clone = new android.content.PeriodicSync(origin.account, origin.authority, origin.extras, origin.period);
        // The public constructor takes no flex time, so it is copied from origin through the
        // flexTime mirror field after construction.
        flexTime.set(clone, flexTime.get(origin));
        return clone;
    }


    public static boolean syncExtrasEquals(Bundle b1, Bundle b2) {
        // Neither bundle may be null. Sizes are compared first, so when the sizes match, finding
        // every b1 key in b2 is enough to prove the key sets are equal.
        int b2Size = b2.size();
        if (b1.size() != b2Size) {
            return false;
        }
        if (b1.isEmpty()) {
            return true;
        }
        for (String key : b1.keySet()) {
            if (!b2.containsKey(key)) {
                return false;
            }
            Object b1Value = b1.get(key);
            Object b2Value = b2.get(key);
            // The first key whose values differ under ObjectsCompat.equals ends the scan with
            // false.
            if (!ObjectsCompat.equals(b1Value, b2Value)) {
                return false;
            }
        }
        return true;
    }


}
