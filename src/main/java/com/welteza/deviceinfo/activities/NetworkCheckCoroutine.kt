/*
 * Runs the activity's network check plus SignatureVerifier's install-source and signature checks.
 * It then reports both verification results to MainActivity on the main thread and asks the
 * activity to retry the piracy check if a network problem was signaled. Exceptions are only
 * printed.
 */
package com.welteza.deviceinfo.activities

import android.content.Context
import app.util.SignatureVerifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

suspend fun networkCheckCoroutine(contextReference: WeakReference<Context>, activity: MainActivity) {
    try {
        val networkProblem = activity.checkNetwork()

        val context = contextReference.get()
        val isInstalledFromValidSources = SignatureVerifier.isInstalledFromStore(context)

        val verificationCode = SignatureVerifier.verifySignature(context)

        withContext(Dispatchers.Main) {
            activity.setAppVerified(isInstalledFromValidSources)
            // Only a signature result of zero counts as a verified license.
            activity.setLicenseVerified(verificationCode == 0)
            if (networkProblem) {
                activity.retryPiracyCheck()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
