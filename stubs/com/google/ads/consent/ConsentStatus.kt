// Stand-in for com.google.ads.consent.ConsentStatus (Google's ads consent SDK, which is not served):
// the user's consent to personalised ads.
package com.google.ads.consent

enum class ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
