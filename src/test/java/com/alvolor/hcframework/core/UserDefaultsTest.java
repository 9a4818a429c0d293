/*
 * Robolectric tests of UserDefaults, a static key-value store over the app's preferences, which
 * the tests reach only through its static calls. The typed puts, remove and clear are staged, and
 * gets and contains see them only after synchronize. putBundle and addToStringSet are read back
 * with no synchronize in between. setUp runs init before every test, so later tests run against
 * values left by earlier ones.
 */
package com.alvolor.hcframework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UserDefaults keeps its preferences in static fields for the whole process, so each test uses keys of its own. */
@RunWith(RobolectricTestRunner.class)
public class UserDefaultsTest {
    @Before
    public void setUp() {
        // A second init keeps staged edits, as the next test checks, so calling init before each
        // test does not wipe what earlier tests wrote.
        UserDefaults.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initKeepsThePreferencesOfTheFirstCall() {
        UserDefaults.putInt("init.staged", 7);
        // If this init started afresh, the staged 7 would be lost and getInt would give the
        // default 0.
        UserDefaults.init(RuntimeEnvironment.getApplication());
        UserDefaults.synchronize();
        assertEquals(7, UserDefaults.getInt("init.staged"));
    }

    @Test
    public void typedValuesArePersistedBySynchronize() {
        UserDefaults.putBoolean("typed.boolean", true);
        UserDefaults.putFloat("typed.float", 1.5f);
        UserDefaults.putInt("typed.int", 42);
        // 1L << 40 is 1099511627776, above the int range, so the value only survives if it is kept
        // as a long.
        UserDefaults.putLong("typed.long", 1L << 40);
        UserDefaults.putString("typed.string", "text");
        UserDefaults.putStringSet("typed.set", Collections.singleton("a"));
        // Puts are only staged, so contains does not see the key until synchronize runs.
        assertFalse(UserDefaults.contains("typed.int"));

        UserDefaults.synchronize();
        assertTrue(UserDefaults.getBoolean("typed.boolean"));
        // A delta of 0 works because 1.5f is exactly representable in binary.
        assertEquals(1.5f, UserDefaults.getFloat("typed.float"), 0f);
        assertEquals(42, UserDefaults.getInt("typed.int"));
        assertEquals(1L << 40, UserDefaults.getLong("typed.long"));
        assertEquals("text", UserDefaults.getString("typed.string"));
        assertEquals(Collections.singleton("a"), UserDefaults.getStringSet("typed.set"));
    }

    @Test
    public void missingKeysGiveTheirDefaults() {
        // Missing keys give false, 0, 0f, 0L and null for a string, unless a default is passed.
        assertFalse(UserDefaults.getBoolean("missing"));
        assertTrue(UserDefaults.getBoolean("missing", true));
        assertEquals(0f, UserDefaults.getFloat("missing"), 0f);
        assertEquals(0, UserDefaults.getInt("missing"));
        assertEquals(0L, UserDefaults.getLong("missing"));
        assertNull(UserDefaults.getString("missing"));
        assertEquals("fallback", UserDefaults.getString("missing", "fallback"));
        // A missing string set comes back empty, not null.
        assertTrue(UserDefaults.getStringSet("missing").isEmpty());
    }

    @Test
    public void addToStringSetAddsAtOnceWithinItsSizeRule() {
        // The limit is checked against the size before adding: "a" goes in at size 0 and "b" at
        // size 1, but "c" is refused at size 2 with limit 1.
        UserDefaults.addToStringSet("set.rule", "a", 1);
        UserDefaults.addToStringSet("set.rule", "b", 1);
        UserDefaults.addToStringSet("set.rule", "c", 1);
        // A null value or a null key adds nothing, so the set stays {a, b}.
        UserDefaults.addToStringSet("set.rule", null, 5);
        UserDefaults.addToStringSet(null, "d", 5);
        assertEquals(new HashSet<>(Set.of("a", "b")), UserDefaults.getStringSet("set.rule"));
    }

    @Test
    public void bundleReadsBackAsStrings() {
        Bundle bundle = new Bundle();
        bundle.putInt("count", 5);
        bundle.putString("name", "ada");
        UserDefaults.putBundle("bundle.key", bundle);

        Bundle read = UserDefaults.getBundle("bundle.key");
        // The int 5 comes back as "5" from getString, so the values of the bundle are stored as
        // strings.
        assertEquals("5", read.getString("count"));
        assertEquals("ada", read.getString("name"));
        // An absent bundle gives null, unlike getStringSet, which gives an empty set.
        assertNull(UserDefaults.getBundle("bundle.absent"));
    }

    @Test
    public void removeAndContains() {
        UserDefaults.putString("remove.key", "value");
        UserDefaults.synchronize();
        assertTrue(UserDefaults.contains("remove.key"));

        UserDefaults.remove("remove.key");
        // Removal is staged like a put, so the key is still seen until synchronize.
        assertTrue(UserDefaults.contains("remove.key"));
        UserDefaults.synchronize();
        assertFalse(UserDefaults.contains("remove.key"));
    }

    @Test
    public void clearRemovesEveryValue() {
        UserDefaults.putInt("clear.key", 1);
        UserDefaults.synchronize();
        UserDefaults.clear();
        UserDefaults.synchronize();
        assertFalse(UserDefaults.contains("clear.key"));
    }
}
