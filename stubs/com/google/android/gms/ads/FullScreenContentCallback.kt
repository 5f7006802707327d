// Stand-in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads, an ad service
// that can't be reached here): what happens to a full-screen ad once show() is called.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    abstract fun onAdShowedFullScreenContent()

    abstract fun onAdDismissedFullScreenContent()

    abstract fun onAdFailedToShowFullScreenContent(adError: AdError)
}
