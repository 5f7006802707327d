// Stand-in for com.google.android.gms.ads.rewarded.RewardedAdLoadCallback (Google Mobile Ads, an ad
// service that can't be reached here): the result of RewardedAd.load.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    abstract fun onAdLoaded(ad: RewardedAd)

    abstract fun onAdFailedToLoad(adError: LoadAdError)
}
