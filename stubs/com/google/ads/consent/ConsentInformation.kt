// Stand-in for com.google.ads.consent.ConsentInformation (Google's ads consent SDK, which is not
// served; its consent server can't be reached). The consent status is kept in the app's
// preferences (file "consent_standin"). With no server, the request location stays unknown, so
// isRequestLocationInEeaOrUnknown is true, the provider list is empty, and an update answers with
// the stored status.
package com.google.ads.consent

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

class ConsentInformation private constructor(private val prefs: SharedPreferences) {

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString(KEY_STATUS, null) ?: ConsentStatus.UNKNOWN.name)
        set(value) {
            prefs.edit().putString(KEY_STATUS, value.name).apply()
        }

    /** Only the consent server tells the location; none answers, so it is unknown. */
    val isRequestLocationInEeaOrUnknown: Boolean
        get() = true

    /** Only the consent server lists the providers; none answers. */
    val adProviders: List<AdProvider>
        get() = emptyList()

    /** The answer arrives later on the main thread, as the server's would. */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).post {
            if (publisherIds.isEmpty()) {
                listener.onFailedToUpdateConsentInfo("No publisher ids given.")
            } else {
                listener.onConsentInfoUpdated(consentStatus)
            }
        }
    }

    companion object {
        private const val PREFS_FILE = "consent_standin"
        private const val KEY_STATUS = "consent_status"

        /** Callers may pass a WeakReference's context; as in the SDK, a null one throws. */
        @JvmStatic
        fun getInstance(context: Context?): ConsentInformation =
            ConsentInformation(context!!.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE))
    }
}
