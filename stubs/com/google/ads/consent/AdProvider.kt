// Stand-in for com.google.ads.consent.AdProvider (Google's ads consent SDK, which is not served): an
// ad technology provider and its privacy policy.
package com.google.ads.consent

class AdProvider(val name: String, val privacyPolicyUrlString: String)
