/*
 * Wraps one private SharedPreferences file, opened by a fixed name in mode 0, with static helpers
 * that read and write string and long values and seed the file with default settings. A missing
 * string key reads as the text "NULL" and a missing long key reads as 0, and initDefaults uses
 * that "NULL" marker to decide which keys still need a value. Writes go through apply, and any
 * exception during a write is logged and dropped. initDefaults gets the package name it checks
 * from SignatureVerifier.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class PreferenceStore{
    /**
     * Singleton created in the static block; every helper here is static, so callers do not need
     * it.
     */
    public static final PreferenceStore instance;

    public static final long readLongPref(Context context, String key) {
        Intrinsics.checkNotNullParameter(context,"context");
        Intrinsics.checkNotNullParameter(key,"key");
        // Returns 0 both when the key is absent and when 0 was stored, so the two cases read the
        // same.
        return context.getSharedPreferences("deviceinfo360vishtek", 0).getLong(key, 0);
    }

    public static final String readStringPref(Context context, String key) {
        String result;
        Intrinsics.checkNotNullParameter(context,"context");
        Intrinsics.checkNotNullParameter(key,"key");
        SharedPreferences sharedPreference = context.getSharedPreferences("deviceinfo360vishtek", 0);
        try {
            // "NULL" is the default for an absent key, so a stored literal "NULL" reads the same
            // as a missing key; any exception, such as a type mismatch, also yields "NULL".
            String string = sharedPreference.getString(key, "NULL");
            Intrinsics.checkNotNull(string);
            result = string;
        } catch (Exception e) {
            result = "NULL";
        }
        return result;
    }

    public static final void writeLongPref(Context context, String key,long value) {
        Intrinsics.checkNotNullParameter(context,"context");
        Intrinsics.checkNotNullParameter(key,"key");
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("deviceinfo360vishtek", 0).edit();
            editor.putLong(key, value);
            // apply updates the in-memory values at once and saves to disk in the background, so a
            // later read in the same process already sees the new value.
            editor.apply();
        }catch (Exception exception){
            Log.d("Exception Handled", "Handled");
        }
    }

    public static final void writeStringPref(Context context, String key,String value) {
        Intrinsics.checkNotNullParameter(context,"context");
        Intrinsics.checkNotNullParameter(key,"key");
        // A null value throws here, before the try, so the catch below does not swallow it.
        Intrinsics.checkNotNullParameter(value,"value");
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("deviceinfo360vishtek", 0).edit();
            editor.putString(key, value);
            editor.apply();
        }catch (Exception exception){
            Log.d("Exception Handled", "Handled in saing to prefs");
        }
    }

    public static final void initDefaults(Context context) {
        Intrinsics.checkNotNullParameter(context,"context");
        // Full set of defaults on the very first launch
        if (Intrinsics.areEqual(readStringPref(context, "FIRST_TIME_LAUNCHED"), "NULL")) {
            // FIRST_TIME_LAUNCHED is set to "True" further down, so this block runs only while
            // that key is still missing, and it overwrites every listed key even if it already
            // holds a value.
            writeStringPref(context,"INAPP_PURCHASE", "NOT_PURCHASED");
            writeStringPref(context,"GPU_DETAILS_SAVED", "NULL");
            writeStringPref(context,"GPU_VENDOR", "-");
            writeStringPref(context,"GPU_RENDERER", "-");
            writeStringPref(context,"GPU_EXTENSIONS", "-");
            writeStringPref(context,"SORT_APPS_BY", "SORT_APPS_BY_NAME_ASCENDING");
            writeStringPref(context,"APP_AUTHORIZATION", "True");
            writeStringPref(context,"CHECK_APP_VERIFICATION", "FALSE");
            writeStringPref(context,"RATE_DIALOG_DONT_SHOW_AGAIN", "FALSE");
            writeStringPref(context,"RATE_DIALOG_REMIND_ME_AGAIN", "FALSE");
            writeStringPref(context,"RATE_DIALOG_RATED", "FALSE");
            // Both long counters start at 0, the same value readLongPref returns for a missing
            // key.
            writeLongPref(context,"RATE_DIALOG_APP_LAUNCH_COUNT", 0);
            writeLongPref(context,"RATE_DIALOG_APP_FIRST_LAUNCH_DATE", 0);
            writeStringPref(context,"Previous_Theme", "DEEP_PURPLE");
            writeStringPref(context,"APP_LANDING_SLIDER_DISPLAYED", "No");
            writeStringPref(context,"FIRST_TIME_LAUNCHED", "True");
            writeStringPref(context,"IS_USER_FROM_EU", "FALSE");
            writeStringPref(context,"ANONYMOUS_DATA_COLLECTION_FIREBASE", "True");
            writeStringPref(context,"IS_PURCHASE_ACKNOWLEDGED", "FALSE");
            writeStringPref(context,"PRODUCT_PURCHASED_AND_PENDING", "FALSE");
            writeStringPref(context,"MATCH_SYSTEM_THEME", "FALSE");
            try {
                // Records "True" only on an exact match with the fixed expected name; if an
                // exception leaves the key unwritten, the check for a "NULL" result at the end of
                // this method retries it in the same call.
                String currentPackageName = SignatureVerifier.instance.getPackageNameSafe(context);
                if (Intrinsics.areEqual(currentPackageName,"com.welteza.deviceinfo")){
                    writeStringPref(context,"APP_PACKAGE_NAME_VERIFICATION_RESULT", "True");
                }else{
                    writeStringPref(context,"APP_PACKAGE_NAME_VERIFICATION_RESULT", "FALSE");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Fill in keys that are still missing on later launches
        if (Intrinsics.areEqual(readStringPref(context, "SORT_APPS_BY"), "NULL")) {
            writeStringPref(context,"SORT_APPS_BY", "SORT_APPS_BY_NAME_ASCENDING");
        }
        if (Intrinsics.areEqual(readStringPref(context, "APP_AUTHORIZATION"), "NULL")) {
            writeStringPref(context,"APP_AUTHORIZATION", "True");
        }
        if (Intrinsics.areEqual(readStringPref(context, "CHECK_APP_VERIFICATION"), "NULL")) {
            writeStringPref(context,"CHECK_APP_VERIFICATION", "FALSE");
        }
        if (Intrinsics.areEqual(readStringPref(context, "IS_USER_FROM_EU"), "NULL")) {
            writeStringPref(context,"IS_USER_FROM_EU", "FALSE");
        }
        if (Intrinsics.areEqual(readStringPref(context, "ANONYMOUS_DATA_COLLECTION_FIREBASE"), "NULL")) {
            writeStringPref(context,"ANONYMOUS_DATA_COLLECTION_FIREBASE", "True");
        }
        if (Intrinsics.areEqual(readStringPref(context, "IS_PURCHASE_ACKNOWLEDGED"), "NULL")) {
            writeStringPref(context,"IS_PURCHASE_ACKNOWLEDGED", "FALSE");
        }
        if (Intrinsics.areEqual(readStringPref(context, "PRODUCT_PURCHASED_AND_PENDING"), "NULL")) {
            writeStringPref(context,"PRODUCT_PURCHASED_AND_PENDING", "FALSE");
        }
        if (Intrinsics.areEqual(readStringPref(context, "MATCH_SYSTEM_THEME"), "NULL")) {
            writeStringPref(context,"MATCH_SYSTEM_THEME", "FALSE");
        }
        // The comparison runs again only while no result is stored, so a stored "FALSE" is not
        // recomputed on later launches.
        if (Intrinsics.areEqual(readStringPref(context, "APP_PACKAGE_NAME_VERIFICATION_RESULT"), "NULL")) {
            try {
                String currentPackageName = SignatureVerifier.instance.getPackageNameSafe(context);
                if (Intrinsics.areEqual(currentPackageName,"com.welteza.deviceinfo")){
                    writeStringPref(context,"APP_PACKAGE_NAME_VERIFICATION_RESULT", "True");
                }else{
                    writeStringPref(context,"APP_PACKAGE_NAME_VERIFICATION_RESULT", "FALSE");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Private constructor; the only instance comes from the static block.
     */
    private PreferenceStore() {
    }
    static {
        instance = new PreferenceStore();
    }
}
