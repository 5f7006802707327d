// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (Google Mobile Ads, an ad service that
// can't be reached here). A load delivers an ad; showing it reports it shown, grants the reward
// (amount 1) and then reports it dismissed. Like the real ad, each one shows once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {
    /** Read when the ad is shown, so it may be set just after show(). */
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    /** The ad runs after show() returns, on the main thread, as a real full-screen ad does. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        val alreadyShown = shown
        shown = true
        Handler(activity.mainLooper).post {
            val callback = fullScreenContentCallback
            if (alreadyShown) {
                callback?.onAdFailedToShowFullScreenContent(AdError(ERROR_AD_REUSED, "The ad has already been shown."))
                return@post
            }
            callback?.onAdShowedFullScreenContent()
            listener.onUserEarnedReward(RewardItem(1, "reward"))
            callback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        private const val ERROR_INTERNAL = 0
        private const val ERROR_AD_REUSED = 1

        /** The answer arrives later on the main thread, as a network load's would. */
        @JvmStatic
        fun load(context: Context?, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (context == null) {
                    loadCallback.onAdFailedToLoad(LoadAdError(ERROR_INTERNAL, "Context is null."))
                } else {
                    loadCallback.onAdLoaded(RewardedAd())
                }
            }
        }
    }
}
