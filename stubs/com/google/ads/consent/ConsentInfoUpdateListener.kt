// Stand-in for com.google.ads.consent.ConsentInfoUpdateListener (Google's ads consent SDK, which is
// not served): the answer to ConsentInformation.requestConsentInfoUpdate.
package com.google.ads.consent

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)

    fun onFailedToUpdateConsentInfo(reason: String)
}
