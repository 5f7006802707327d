/*
 * Runs PreferenceStore against the shared-preferences file it uses, reading values back both
 * through the store and directly. With nothing stored, initDefaults writes the full default set.
 * With FIRST_TIME_LAUNCHED already stored, it keeps existing values and adds only some keys.
 * String reads return the text NULL and long reads return 0 when a key is missing or holds another
 * type.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: the preferences' defaults on first launch, the backfill on later launches, and the reads' sentinels. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file is opened directly so the tests can check which keys exist, since a read through
     * the store cannot tell a stored NULL from a missing key.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("deviceinfo360vishtek", 0);

    @Test
    public void firstLaunchWritesTheFullSetOfDefaults() {
        PreferenceStore.initDefaults(context);
        assertEquals("True", PreferenceStore.readStringPref(context, "FIRST_TIME_LAUNCHED"));
        assertEquals("NOT_PURCHASED", PreferenceStore.readStringPref(context, "INAPP_PURCHASE"));
        assertEquals("SORT_APPS_BY_NAME_ASCENDING", PreferenceStore.readStringPref(context, "SORT_APPS_BY"));
        assertEquals("No", PreferenceStore.readStringPref(context, "APP_LANDING_SLIDER_DISPLAYED"));
        assertEquals("True", PreferenceStore.readStringPref(context, "APP_PACKAGE_NAME_VERIFICATION_RESULT"));
        // Stored as the literal "NULL", it reads like an unset key.
        assertTrue(prefs.contains("GPU_DETAILS_SAVED"));
        assertEquals("NULL", PreferenceStore.readStringPref(context, "GPU_DETAILS_SAVED"));
        // contains is checked first because readLongPref also returns 0 for a missing key.
        assertTrue(prefs.contains("RATE_DIALOG_APP_LAUNCH_COUNT"));
        assertEquals(0L, PreferenceStore.readLongPref(context, "RATE_DIALOG_APP_LAUNCH_COUNT"));
    }

    @Test
    public void laterLaunchKeepsStoredValuesAndBackfillsOnlyTheListedKeys() {
        // Storing FIRST_TIME_LAUNCHED beforehand makes initDefaults take its later-launch path.
        PreferenceStore.writeStringPref(context, "FIRST_TIME_LAUNCHED", "True");
        PreferenceStore.writeStringPref(context, "SORT_APPS_BY", "SORT_APPS_BY_SIZE_DESCENDING");
        PreferenceStore.initDefaults(context);
        assertEquals("SORT_APPS_BY_SIZE_DESCENDING", PreferenceStore.readStringPref(context, "SORT_APPS_BY"));
        assertEquals("FALSE", PreferenceStore.readStringPref(context, "MATCH_SYSTEM_THEME"));
        assertEquals("True", PreferenceStore.readStringPref(context, "ANONYMOUS_DATA_COLLECTION_FIREBASE"));
        assertEquals("True", PreferenceStore.readStringPref(context, "APP_PACKAGE_NAME_VERIFICATION_RESULT"));
        // First-launch-only keys are not backfilled.
        assertEquals("NULL", PreferenceStore.readStringPref(context, "INAPP_PURCHASE"));
        assertEquals("NULL", PreferenceStore.readStringPref(context, "Previous_Theme"));
    }

    @Test
    public void missingOrMistypedKeysReadAsTheirSentinels() {
        assertEquals("NULL", PreferenceStore.readStringPref(context, "NO_SUCH_KEY"));
        assertEquals(0L, PreferenceStore.readLongPref(context, "NO_SUCH_KEY"));
        PreferenceStore.writeLongPref(context, "A_LONG", 42L);
        assertEquals(42L, PreferenceStore.readLongPref(context, "A_LONG"));
        // Reading a stored long as a string gives the sentinel, so a type mismatch reads like a
        // missing key.
        assertEquals("NULL", PreferenceStore.readStringPref(context, "A_LONG"));
    }
}
