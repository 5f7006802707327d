package com.welteza.deviceinfo

import android.content.Context
import app.util.PreferenceStore

/**
 * The state that a passed licence check and a finished onboarding leave. The licence stand-in
 * always refuses, so the tests of the screens begin here, behind the check.
 */
fun passLicenceCheck(context: Context) {
    PreferenceStore.initDefaults(context)
    PreferenceStore.writeStringPref(context, "APP_AUTHORIZATION", "True")
    PreferenceStore.writeStringPref(context, "CHECK_APP_VERIFICATION", "True")
    PreferenceStore.writeStringPref(context, "APP_LANDING_SLIDER_DISPLAYED", "Yes")
}
