package app.info.fragments

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.util.PreferenceStore
import com.android.billingclient.api.BillingService
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.passLicenceCheck
import com.welteza.deviceinfo.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings (jobs.md item 11), reached as a user does: MainActivity -> menu -> Settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val connectivity = ctx.getSystemService(ConnectivityManager::class.java)
    private var network: NetworkInfo? = null

    @Before
    fun setUp() {
        // Offline: EU consent is asked again only once a network is up.
        network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        BillingService.clear()
        passLicenceCheck(ctx)
        ConsentInformation.getInstance(ctx).consentStatus = ConsentStatus.PERSONALIZED
    }

    private fun idle() = repeat(15) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    private fun waitFor(done: () -> Boolean) = repeat(100) { if (!done()) idle() }

    private fun openSettings(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        shadowOf(controller.get()).clickMenuItem(R.id.menu_settings)
        idle()
        assertTrue(screen() is SettingsFragment)
        return controller.get()
    }

    private fun screen() = controller.get().supportFragmentManager.findFragmentById(R.id.mainActivityFragment)
    private fun click(id: Int) = controller.get().findViewById<View>(id).performClick().also { idle() }
    private fun press(id: Int) = controller.get().findViewById<View>(id).run { isPressed = true; performClick(); isPressed = false }
    private fun pref(key: String) = PreferenceStore.readStringPref(ctx, key)
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString()
    private fun colorPrimary(): Int =
        TypedValue().also { controller.get().theme.resolveAttribute(R.attr.colorPrimary, it, true) }.data

    @Test
    fun themeDialogSavesThemeRecreatesInItAndBackReturnsToDeviceInfo() {
        val first = openSettings()
        click(R.id.theme_Settings_TextView)
        val d = dialog()
        // Unpaid: the pro night themes are locked.
        assertFalse(d.findViewById<View>(R.id.radiotheme_Night_AMOLED).isEnabled)
        assertEquals("Bluish Night Mode (Unlocked by upgrading to pro version)", d.text(R.id.radiotheme_Night_Blue))
        d.click(R.id.radiotheme_Red)
        d.click(R.id.dialog_ok_themes)

        assertEquals("FIRE_RED", pref("Current_Theme"))
        assertNotSame(first, controller.get())
        assertEquals(ContextCompat.getColor(ctx, R.color.redPrimary), colorPrimary())
        assertTrue(screen() is SettingsFragment)
        assertEquals("Yes", pref("ACTIVITY_RECREATED_THEME_CHANGED"))

        click(R.id.settings_Back_Button)
        assertTrue(screen() is DeviceInfoFragment)
        assertEquals("No", pref("ACTIVITY_RECREATED_THEME_CHANGED"))
    }

    @Test
    fun openThemeOrProDialogReopensAfterRecreation() {
        openSettings()
        click(R.id.theme_Settings_TextView)
        val theme = dialog()
        controller.recreate()
        idle()
        assertNotSame(theme, dialog())
        assertTrue(dialog().isShowing)
        assertTrue(dialog().findViewById<View>(R.id.dialog_ok_themes) != null)
        dialog().click(R.id.dialog_cancel_themes)

        click(R.id.remove_Ads_Settings)
        val pro = dialog()
        controller.recreate()
        idle()
        assertNotSame(pro, dialog())
        assertTrue(dialog().findViewById<View>(R.id.dialog_upgradetopro_probenefits) != null)
    }

    @Test
    fun backReturnsToDeviceInfo() {
        openSettings()
        click(R.id.settings_Back_Button)
        assertTrue(screen() is DeviceInfoFragment)
    }

    @Test
    fun matchSystemThemeSwitchWritesOnlyOnUserPress() {
        val a = openSettings()
        val switch = a.findViewById<CompoundButton>(R.id.switch_match_system_theme)
        assertFalse(switch.isChecked)
        press(R.id.switch_match_system_theme)
        assertEquals("True", pref("MATCH_SYSTEM_THEME"))
        switch.isChecked = false // not a press: nothing written
        assertEquals("True", pref("MATCH_SYSTEM_THEME"))
        switch.isChecked = true
        press(R.id.switch_match_system_theme)
        assertEquals("FALSE", pref("MATCH_SYSTEM_THEME"))
    }

    @Test
    fun analyticsBoxOptsOutAndInAndInfoDialogShows() {
        val a = openSettings()
        val analytics = ctx.getSharedPreferences("firebase_analytics_standin", 0)
        assertTrue(a.findViewById<CompoundButton>(R.id.checkbox_Opt_Out_Firebase_Analytics).isChecked)
        press(R.id.checkbox_Opt_Out_Firebase_Analytics)
        assertEquals("FALSE", pref("ANONYMOUS_DATA_COLLECTION_FIREBASE"))
        assertFalse(analytics.getBoolean("collection_enabled", true))
        assertEquals("Basic usage statistics is disabled", toast())
        press(R.id.checkbox_Opt_Out_Firebase_Analytics)
        assertEquals("True", pref("ANONYMOUS_DATA_COLLECTION_FIREBASE"))
        assertTrue(analytics.getBoolean("collection_enabled", false))
        assertEquals("Basic usage statistics is enabled", toast())

        click(R.id.textViewAnalytics_TextviewButton)
        val info = dialog()
        assertTrue(info.isShowing)
        info.click(R.id.analytics_info_Privacy_Policy)
        assertEquals("https://www.studio.example/privacy-policy/", shadowOf(a).nextStartedActivity.dataString)
        info.click(R.id.analytics_info_DialogPositive)
        assertFalse(info.isShowing)
    }

    @Test
    fun removeAdsOffersProAndStaysUnpaidOrPending() {
        openSettings()
        click(R.id.remove_Ads_Settings)
        dialog().click(R.id.dialog_upgradetopro_probenefits)
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog().isShowing)

        // A pending purchase blocks a second attempt: a message instead of the dialog.
        PreferenceStore.writeStringPref(ctx, "PRODUCT_PURCHASED_AND_PENDING", "True")
        val before = dialog()
        click(R.id.remove_Ads_Settings)
        assertSame(before, dialog())
        assertEquals("Your purchase is pending. You'll be notified once when the purchase is complete.", toast())
    }

    @Test
    fun restoreFindsNothingUnpaidAndRestoresARecordedPurchase() {
        openSettings()
        click(R.id.settings_Restore_IAP)
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        assertEquals("No purchase found to restore.", ShadowToast.getTextOfLatestToast())

        BillingService.recordPurchase("remove_ads")
        click(R.id.settings_Restore_IAP)
        assertEquals("PURCHASED", pref("INAPP_PURCHASE"))
        assertTrue(MainActivity.stackHolder.getStackFragments().isPremiumUser())
        assertEquals("Your purchase is restored.", ShadowToast.getTextOfLatestToast())
        shadowOf(controller.get()).clickMenuItem(R.id.menu_settings)
        idle()
        assertEquals("Yes", controller.get().findViewById<TextView>(R.id.text_IAP_Purchased).text.toString())
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.remove_Ads_Settings).visibility)
    }

    @Test
    fun rewardedAdUnlocksAmoledForOneHour() {
        val a = openSettings()
        val watchLayout = a.findViewById<View>(R.id.settings_watch_ad_layoutRl)
        assertEquals(View.VISIBLE, watchLayout.visibility)
        assertTrue(a.findViewById<View>(R.id.settings_watch_videoad_gettheme_btn).isEnabled)
        val start = System.currentTimeMillis()
        click(R.id.settings_watch_videoad_gettheme_btn)
        val unlocked = PreferenceStore.readLongPref(ctx, "TIME_WHEN_AMOLED_THEME_UNLOCKED")
        assertTrue(unlocked in start..System.currentTimeMillis())
        assertEquals(View.GONE, watchLayout.visibility)
        assertEquals("Success! You've unlocked AMOLED night theme for an hour.", toast())

        click(R.id.theme_Settings_TextView)
        val d = dialog()
        assertTrue(d.findViewById<View>(R.id.radiotheme_Night_AMOLED).isEnabled)
        assertTrue(d.text(R.id.radiotheme_Night_AMOLED).startsWith("AMOLED Night Mode (Unlocked for "))
        d.click(R.id.radiotheme_Night_AMOLED)
        d.click(R.id.dialog_ok_themes)
        assertEquals("NIGHT_MODE_AMOLED", pref("Current_Theme"))
        assertEquals(ContextCompat.getColor(ctx, R.color.nightAmoledAccent), colorPrimary())

        // An hour and a minute later the reward has run out: back to plain night mode.
        PreferenceStore.writeLongPref(ctx, "TIME_WHEN_AMOLED_THEME_UNLOCKED", unlocked - 61 * 60 * 1000)
        controller.pause().resume()
        idle()
        assertEquals("NIGHT_MODE", pref("Current_Theme"))
        assertEquals(0L, PreferenceStore.readLongPref(ctx, "TIME_WHEN_AMOLED_THEME_UNLOCKED"))
        assertEquals(ContextCompat.getColor(ctx, R.color.nightAccent), colorPrimary())
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.settings_watch_ad_layoutRl).visibility)
        click(R.id.theme_Settings_TextView)
        assertFalse(dialog().findViewById<View>(R.id.radiotheme_Night_AMOLED).isEnabled)
    }

    @Test
    fun euConsentChangeAsksAgainOnlyOnlineAndLearnMoreListsPartners() {
        val a = openSettings()
        assertEquals("True", pref("IS_USER_FROM_EU")) // the consent stand-in can't place the user
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.eu_data_consent_Settings_LL).visibility)

        val before = ShadowDialog.getLatestDialog()
        click(R.id.eu_data_consent_Change_Button_Settings)
        assertSame(before, ShadowDialog.getLatestDialog())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        click(R.id.eu_data_consent_Change_Button_Settings)
        val consent = dialog()
        consent.click(R.id.tv_eu_learn_more)
        val learnMore = dialog()
        assertNotSame(consent, learnMore)
        val partners = { learnMore.text(R.id.content_textview_eu_learnmore) }
        waitFor { partners() != "Loading ad providers..." } // filled in on Dispatchers.Default
        assertEquals("Google and its partners:\n", partners())
        learnMore.click(R.id.learnmore_eu_dialog_close_button)
        assertFalse(learnMore.isShowing)

        consent.click(R.id.btn_eu_consent_no)
        assertFalse(consent.isShowing)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(ctx).consentStatus)
        assertEquals("Thank you", toast())
    }
}
