// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics reports to a
// backend that can't be reached here). The collection flag is kept in the app's preferences (file
// "firebase_analytics_standin", on by default as in Firebase); events go to the log
// (tag "FirebaseAnalytics") only while it is on.
package com.google.firebase.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor(private val prefs: SharedPreferences) {

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun logEvent(name: String, params: Bundle?) {
        if (prefs.getBoolean(KEY_ENABLED, true)) Log.i(TAG, "event $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private const val PREFS_FILE = "firebase_analytics_standin"
        private const val KEY_ENABLED = "collection_enabled"

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics =
            FirebaseAnalytics(context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE))
    }
}
