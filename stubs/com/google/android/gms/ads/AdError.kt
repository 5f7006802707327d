// Stand-in for com.google.android.gms.ads.AdError (Google Mobile Ads, an ad service that can't be
// reached here): why an ad could not be shown.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String)
