// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads, an ad service that can't
// be reached here): why an ad could not be loaded.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String) : AdError(code, message)
