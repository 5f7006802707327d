// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads, an ad service that can't be
// reached here): the banner ad view. It shows a plain placeholder (a grey box with the word "Ad"),
// hidden until loadAd is called; a loaded banner is VISIBLE.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
        visibility = View.GONE
    }

    fun loadAd(request: AdRequest) {
        visibility = View.VISIBLE
    }
}
