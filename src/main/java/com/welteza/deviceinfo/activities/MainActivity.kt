package com.welteza.deviceinfo.activities

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import app.adapters.AdmobBannerAdMainActListener
import app.info.fragments.AboutFragment
import app.info.fragments.DeviceInfoExportFragment
import app.info.fragments.DeviceInfoFragment
import app.info.fragments.FragmentAppManager
import app.info.fragments.OverviewFragment
import app.info.fragments.RateAppFragment
import app.info.fragments.RootCheckFragment
import app.info.fragments.SettingsFragment
import app.util.PreferenceStore
import com.android.billingclient.api.BillingService
import com.github.javiersantos.piracychecker.PiracyChecker
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError
import com.github.javiersantos.piracychecker.enums.PirateApp
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.welteza.deviceinfo.Adapters.ActivityRecreatedVariablesReset
import com.welteza.deviceinfo.BillingIAP.BillingInterfaceHandler
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * Hosts every screen in R.id.mainActivityFragment and runs the banner, billing, licence re-check
 * and EU consent flows that the screens hand to it.
 */
class MainActivity : AppCompatActivity(), CoroutineScope by MainScope(), AdmobBannerAdMainActListener,
    BillingInterfaceHandler, ActivityRecreatedVariablesReset {

    private var piracyChecker: PiracyChecker? = null
    // Set by networkCheckCoroutine: installed from the store, and signed with the expected key.
    private var appVerified = false
    private var licenseVerified = false
    private var consentDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashActivity.themeStyle(PreferenceStore.readStringPref(this, "Current_Theme"))?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // SettingsFragment sets THEME_CHANGED_ACTION before recreate(). The restored screen was
        // not opened through the stack, so it is emptied (position -1) until Settings' back
        // button calls resetVariables().
        if (PreferenceStore.readStringPref(this, "THEME_CHANGED_ACTION") == "Yes") {
            PreferenceStore.writeStringPref(this, "THEME_CHANGED_ACTION", "No")
            PreferenceStore.writeStringPref(this, "ACTIVITY_RECREATED_THEME_CHANGED", "Yes")
            stackFragments.reset()
        }
        // A recreated activity gets its screen back from the fragment manager.
        if (savedInstanceState == null) {
            stackFragments.initialize()
            if (intent.getStringExtra("FragmentToStartFromShortcut_Main") == "AppManager_Shortcut") {
                openScreen(FragmentAppManager())
            } else {
                openScreen(DeviceInfoFragment())
            }
        }

        start()
        launch(Dispatchers.IO) { networkCheckCoroutine(WeakReference(this@MainActivity), this@MainActivity) }
        if (PreferenceStore.readStringPref(this, "INAPP_PURCHASE") == "NOT_PURCHASED") {
            requestConsent()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_overview -> openScreen(OverviewFragment())
            R.id.menu_device_info -> openScreen(DeviceInfoFragment())
            R.id.menu_app_manager -> openScreen(FragmentAppManager())
            R.id.menu_root_check -> openScreen(RootCheckFragment())
            R.id.menu_export -> openScreen(DeviceInfoExportFragment())
            R.id.menu_settings -> openScreen(SettingsFragment())
            R.id.menu_about -> openScreen(AboutFragment())
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Replaces the shown screen. An unlicensed app (APP_AUTHORIZATION "FALSE") gets the licence
     * screen instead. Leaving the app manager aborts an APK share still copying.
     */
    private fun openScreen(fragment: Fragment) {
        if (supportFragmentManager.findFragmentById(R.id.mainActivityFragment) is FragmentAppManager) {
            stackFragments.setAborted(true)
        }
        val screen = if (PreferenceStore.readStringPref(this, "APP_AUTHORIZATION") == "FALSE") RateAppFragment() else fragment
        try {
            val transaction = supportFragmentManager.beginTransaction()
            if (screen is DeviceInfoFragment) {
                transaction.replace(R.id.mainActivityFragment, screen, "Fragment_Replace_DeviceInfo")
            } else {
                transaction.replace(R.id.mainActivityFragment, screen)
            }
            transaction.commit()
        } catch (e: Exception) {
            Log.d("ExceptionHandled", "exception handled")
        }
    }

    override fun showBannerAd() {
        val bannerSlot = findViewById<FrameLayout>(R.id.banner_ad_container_main)!!
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        bannerSlot.removeAllViews()
        bannerSlot.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    /** Asks the billing service for existing purchases without telling the user. */
    override fun start() {
        savePurchase(BillingService.queryPurchases(this).contains(REMOVE_ADS_PRODUCT_ID))
    }

    /** Starts the remove-ads purchase. */
    override fun stop() {
        val owned = BillingService.launchPurchase(this, REMOVE_ADS_PRODUCT_ID)
        savePurchase(owned)
        showMessage(if (owned) "Thank you! Ads are removed." else "The purchase was not completed.")
    }

    override fun restorePurchases() {
        val owned = BillingService.queryPurchases(this).contains(REMOVE_ADS_PRODUCT_ID)
        savePurchase(owned)
        showMessage(if (owned) "Your purchase is restored." else "No purchase found to restore.")
    }

    private fun savePurchase(owned: Boolean) {
        if (owned) {
            PreferenceStore.writeStringPref(this, "INAPP_PURCHASE", "PURCHASED")
            PreferenceStore.writeStringPref(this, "IS_PURCHASE_ACKNOWLEDGED", "True")
            PreferenceStore.writeStringPref(this, "PRODUCT_PURCHASED_AND_PENDING", "FALSE")
            findViewById<FrameLayout>(R.id.banner_ad_container_main)?.removeAllViews()
        } else {
            PreferenceStore.writeStringPref(this, "INAPP_PURCHASE", "NOT_PURCHASED")
        }
        stackFragments.setPremiumUser(owned)
    }

    private fun showMessage(message: String) {
        if (!isFinishing) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun resetVariables() {
        stackFragments.initialize()
        stackFragments.setSharing(false)
        stackFragments.setAborted(false)
        stackFragments.SetUninstall(false)
        stackHolder.isAppsDirty = false
        stackHolder.isSortPending = false
        stackHolder.isAbortRequested = false
    }

    /**
     * True when the splash could not finish the licence check (CHECK_APP_VERIFICATION not "True")
     * and a network is there now to retry it. Called off the main thread.
     */
    fun checkNetwork(): Boolean {
        return PreferenceStore.readStringPref(this, "CHECK_APP_VERIFICATION") != "True" && InfoUtilities.isConnected(this)
    }

    fun setAppVerified(verified: Boolean) {
        appVerified = verified
    }

    fun setLicenseVerified(verified: Boolean) {
        licenseVerified = verified
    }

    private fun grantAuthorization() {
        PreferenceStore.writeStringPref(this, "APP_AUTHORIZATION", "True")
        PreferenceStore.writeStringPref(this, "CHECK_APP_VERIFICATION", "True")
    }

    private fun clearAuthorization() {
        PreferenceStore.writeStringPref(this, "APP_AUTHORIZATION", "FALSE")
        PreferenceStore.writeStringPref(this, "INAPP_PURCHASE", "NOT_PURCHASED")
        PreferenceStore.writeStringPref(this, "CHECK_APP_VERIFICATION", "True")
    }

    /** Runs the licence check as SplashActivity does; a refusal on an unverified app shows RateAppFragment. */
    fun retryPiracyCheck() {
        piracyChecker = PiracyChecker(this).r("LICENSE_KEY_PLACEHOLDER")
            .q().s("APK_SIGNATURE_PLACEHOLDER")
            .l(object : PiracyCheckerCallback() {
                override fun a(error: PiracyCheckerError, app: PirateApp?) {
                    if (licenseVerified && appVerified) {
                        grantAuthorization()
                    } else {
                        clearAuthorization()
                        openScreen(RateAppFragment())
                    }
                }

                override fun b() {
                    grantAuthorization()
                }

                override fun c(error: PiracyCheckerError) {
                    if (licenseVerified && appVerified) {
                        grantAuthorization()
                    } else {
                        clearAuthorization()
                    }
                }
            })
        piracyChecker?.v()
    }

    /** The same request as SettingsFragment's; only an UNKNOWN status opens the dialog here. */
    private fun requestConsent() {
        try {
            ConsentInformation.getInstance(this).requestConsentInfoUpdate(arrayOf("pub-0000000000000000"), object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    if (ConsentInformation.getInstance(this@MainActivity).isRequestLocationInEeaOrUnknown) {
                        PreferenceStore.writeStringPref(this@MainActivity, "IS_USER_FROM_EU", "True")
                        if (consentStatus == ConsentStatus.UNKNOWN) showConsentDialog()
                    } else {
                        PreferenceStore.writeStringPref(this@MainActivity, "IS_USER_FROM_EU", "FALSE")
                    }
                }

                override fun onFailedToUpdateConsentInfo(reason: String) {
                    Log.d("consent1", "User's consent status failed to update: $reason")
                }
            })
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }
    }

    /** SettingsFragment's consent dialog and answers; it must be answered. */
    private fun showConsentDialog() {
        if (isFinishing) return
        val view = LayoutInflater.from(this).inflate(R.layout.eu_consent_dialog, null)
        consentDialog = AlertDialog.Builder(this, R.style.ThemeDialogAlertCurvedStyle).setView(view).setCancelable(false).create()
        view.findViewById<Button>(R.id.btn_eu_consent_yes)!!.setOnClickListener { answerConsent(ConsentStatus.PERSONALIZED) }
        view.findViewById<Button>(R.id.btn_eu_consent_no)!!.setOnClickListener { answerConsent(ConsentStatus.NON_PERSONALIZED) }
        view.findViewById<Button>(R.id.btn_eu_consent_remove_ads)!!.setOnClickListener {
            consentDialog?.cancel()
            ConsentInformation.getInstance(this).consentStatus = ConsentStatus.NON_PERSONALIZED
            if (PreferenceStore.readStringPref(this, "INAPP_PURCHASE") == "NOT_PURCHASED") stop()
        }
        view.findViewById<TextView>(R.id.tv_eu_learn_more)!!.setOnClickListener { showLearnMoreDialog() }
        consentDialog?.show()
    }

    private fun answerConsent(status: ConsentStatus) {
        consentDialog?.cancel()
        showMessage("Thank you")
        ConsentInformation.getInstance(this).consentStatus = status
    }

    /** Lists the ad providers through euConsentInfoCoroutine once the dialog shows. */
    private fun showLearnMoreDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.eu_learn_more_data_used_dialog, null)
        val privacyPolicyLink = view.findViewById<TextView>(R.id.droid_insight_privacy_policy_learnmore_dialog)!!
        privacyPolicyLink.text = HtmlCompat.fromHtml("<a href=https://www.studio.example/privacy-policy/>Droid Insight 360</a>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        privacyPolicyLink.movementMethod = LinkMovementMethod.getInstance()
        val providerList = view.findViewById<TextView>(R.id.content_textview_eu_learnmore)!!
        launch(Dispatchers.Default) {
            euConsentInfoCoroutine(SpannableStringBuilder(), WeakReference<Context>(this@MainActivity), arrayOf(""), providerList)
        }
        val dialog = AlertDialog.Builder(this, R.style.ThemeDialogAlertCurvedStyle).setView(view).create()
        view.findViewById<Button>(R.id.learnmore_eu_dialog_close_button)!!.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun onDestroy() {
        piracyChecker?.m()
        consentDialog?.dismiss()
        cancel()
        // Outside the activity's scope, so the clear still runs once the scope is cancelled.
        CoroutineScope(Dispatchers.IO).launch { clearCacheCoroutine(WeakReference<Context>(this@MainActivity)) }
        super.onDestroy()
    }

    /**
     * The shared state the screens read and write: what the app manager's share and uninstall
     * flows left behind, the premium state, and a count of screens opened above device info.
     */
    class StackFragments {
        private var sharing = false
        private var aborted = false
        private var uninstallOpened = false
        private var premiumUser = false
        // Entries on the stack, device info (the base) included.
        private var entries = 0
        // Index of the shown entry; -1 while the stack is empty.
        private var position = -1

        /** A share copy has finished and the chooser is being opened. */
        fun setSharing(sharing: Boolean) {
            this.sharing = sharing
        }

        /** AppsAdapter's share copy stops at its next chunk once this is set. */
        fun setAborted(aborted: Boolean) {
            this.aborted = aborted
        }

        val isAborted: Boolean
            get() = aborted

        /** Set while an uninstall screen is open; the app list then reloads on return. */
        fun SetUninstall(opened: Boolean) {
            uninstallOpened = opened
        }

        /** Read once: true if an uninstall was opened since the last read. */
        fun takeUninstall(): Boolean {
            val opened = uninstallOpened
            uninstallOpened = false
            return opened
        }

        fun isPremiumUser() = premiumUser

        fun setPremiumUser(premiumUser: Boolean) {
            this.premiumUser = premiumUser
        }

        /** Purchased users get snackbars, others a toast. */
        fun isSnackbarEnabled() = premiumUser

        /** Only device info on the stack. */
        fun initialize() {
            entries = 1
            position = 0
        }

        /** One more screen above the shown one. */
        fun push() {
            entries++
            position = entries - 1
        }

        fun size() = entries

        /** Screens above device info. */
        fun count() = if (entries > 0) entries - 1 else 0

        /** Empties the stack. */
        fun reset() {
            entries = 0
            position = -1
        }

        fun getCurrentPosition() = position

        /** Back on device info: the screens above it are dropped. */
        fun resetPosition() {
            if (entries > 0) {
                entries = 1
                position = 0
            }
        }
    }

    /** The app manager's flags, and the way to the shared stack. */
    class StackHolder {
        var isAppsDirty = false
        var isSortPending = false
        var isAbortRequested = false

        /** True once after an uninstall was opened, so FragmentAppManager reloads its list on resume. */
        val isLoadRequested: Boolean
            get() = stackFragments.takeUninstall()

        fun getStackFragments() = stackFragments
    }

    companion object {
        private const val REMOVE_ADS_PRODUCT_ID = "remove_ads"
        val stackFragments = StackFragments()
        val stackHolder = StackHolder()
    }
}
