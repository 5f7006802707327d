// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads, an ad service that
// can't be reached here): the reward a rewarded ad grants.
package com.google.android.gms.ads.rewarded

class RewardItem(val amount: Int, val type: String)
