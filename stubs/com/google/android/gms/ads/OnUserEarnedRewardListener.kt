// Stand-in for com.google.android.gms.ads.OnUserEarnedRewardListener (Google Mobile Ads, an ad
// service that can't be reached here): told when a rewarded ad grants its reward.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
