/*
 * Tests two library pieces the app carries: the NonNegative annotation's checker, which classifies
 * constant values, and the mirror PeriodicSync helpers, which copy a sync with its flex time and
 * compare sync-extras bundles. Each test calls these methods directly, with only bundles and a
 * sync object built around them.
 */
package mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.os.Bundle;

import com.welsafen.magis.AppTest;

import javax.a.NonNegative;
import javax.annotation.meta.When;

import mirror.android.content.PeriodicSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest extends AppTest {

    @Test
    public void nonNegativeCheckerTellsNegativeNumbersInTheirOwnType() {
        NonNegative.NonNegativeChecker checker = new NonNegative.NonNegativeChecker();
        // Zero counts as non-negative, so the result is ALWAYS; the annotation argument is passed
        // as null for every value.
        assertEquals(When.ALWAYS, checker.forConstantValue(null, 0));
        assertEquals(When.NEVER, checker.forConstantValue(null, -1));
        // Each sign must be read in the value's own type: narrowed to int, Long.MIN_VALUE and -0.5
        // both become 0, which would pass as non-negative.
        assertEquals(When.NEVER, checker.forConstantValue(null, Long.MIN_VALUE));
        assertEquals(When.NEVER, checker.forConstantValue(null, -0.5));
        assertEquals(When.NEVER, checker.forConstantValue(null, -0.5f));
        // A value that is not a number is reported NEVER as well, even when its text is a positive
        // number.
        assertEquals(When.NEVER, checker.forConstantValue(null, "1"));
    }

    @Test
    public void periodicSyncCloneKeepsTheFlexTime() {
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        // The public constructor takes no flex time, so it is written afterwards through the
        // mirror field.
        android.content.PeriodicSync origin = new android.content.PeriodicSync(new Account("a", "t"), "auth", extras, 3600);
        PeriodicSync.flexTime.set(origin, 120);

        // The clone must match the origin on every field checked below, flex time included.
        android.content.PeriodicSync clone = PeriodicSync.clone(origin);
        assertEquals(origin.account, clone.account);
        assertEquals("auth", clone.authority);
        assertEquals("v", clone.extras.getString("k"));
        assertEquals(3600, clone.period);
        assertEquals(120, clone.flexTime);
    }

    @Test
    public void syncExtrasEqualsComparesKeysAndValues() {
        Bundle one = new Bundle();
        Bundle other = new Bundle();
        // Two empty bundles are equal.
        assertTrue(PeriodicSync.syncExtrasEquals(one, other));
        one.putString("k", "v");
        // Sizes are compared: one key against none is unequal.
        assertFalse("another size", PeriodicSync.syncExtrasEquals(one, other));
        other.putString("j", "v");
        // Same size, one key each, but k is missing from other.
        assertFalse("a missing key", PeriodicSync.syncExtrasEquals(one, other));
        other.clear();
        // Same key, different value.
        other.putString("k", "w");
        assertFalse("a different value", PeriodicSync.syncExtrasEquals(one, other));
        // putString replaces w with v, so both bundles hold k=v and compare equal.
        other.putString("k", "v");
        assertTrue(PeriodicSync.syncExtrasEquals(one, other));
    }
}
