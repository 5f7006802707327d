// Stand-in for Google Play Billing (com.android.billingclient), a billing service that can't be
// reached here. It answers unpaid: no store makes a purchase, so nothing is owned and nothing can
// be restored unless a test recorded a purchase itself.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Log

object BillingService {
    private val owned = LinkedHashSet<String>()

    /** Starts a purchase of [productId]; no store answers, so none is made. Returns whether the product is owned. */
    fun launchPurchase(activity: Activity, productId: String): Boolean {
        Log.d("BillingService", "purchase of $productId started: no store available")
        return productId in owned
    }

    /** The ids of the products owned. */
    fun queryPurchases(context: Context): List<String> = owned.toList()

    /** Records [productId] as owned. ONLY a test's own call uses this: no code of the app records a purchase. */
    fun recordPurchase(productId: String) {
        owned.add(productId)
    }

    /** Forgets every recorded purchase. */
    fun clear() {
        owned.clear()
    }
}
