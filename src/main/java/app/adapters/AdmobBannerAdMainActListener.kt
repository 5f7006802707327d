package app.adapters

/**
 * Implemented by the activity that holds the banner slot. DeviceInfoFragment calls it for users
 * who have not bought the ad-free version.
 */
interface AdmobBannerAdMainActListener {
    fun showBannerAd()
}
