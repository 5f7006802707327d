package com.welteza.deviceinfo.BillingIAP

import app.control.Controllable

/**
 * Implemented by the activity that runs the billing flows. stop() starts the remove-ads purchase
 * (SettingsFragment's upgrade and remove-ads buttons); restorePurchases() asks for purchases
 * already made.
 */
interface BillingInterfaceHandler : Controllable {
    fun restorePurchases()
}
