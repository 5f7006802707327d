// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, an ad service that can't be
// reached here): the request passed to a load.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
