/*
 * Tests the main activity with the licence check already passed and ad consent set to personalised
 * before each test, and clears recorded purchases after each. Each start builds the activity
 * through Robolectric and idles the main looper while background work finishes. Screens are read
 * from the fragment in the main container, and state from stored preferences and the activity's
 * static stack. The tests cover menu navigation, the app-manager shortcut, the banner and consent
 * dialog for unpaid users, purchase and restore, recreation after a theme change, and the licence
 * retry that ends on the rate-app fragment.
 */
package com.welteza.deviceinfo.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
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
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdView
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.passLicenceCheck
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The main screen (jobs.md items 3 and 13), built as the splash starts it, behind the licence check. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Kept so a test can recreate or destroy the activity; main reads the activity from it on each
     * access, so after recreate it gives the new instance.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    /**
     * The stack belongs to the activity class, not an instance, so its flags carry over through
     * recreate and a second start.
     */
    private val stack get() = MainActivity.stackFragments

    @Before
    fun setUp() {
        passLicenceCheck(ctx)
        ConsentInformation.getInstance(ctx).consentStatus = ConsentStatus.PERSONALIZED
    }

    @After
    fun tearDown() = BillingService.clear()

    /**
     * A null active network reports no connection, and the connected Wi-Fi info reports one.
     */
    private fun online(connected: Boolean) = shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)

    private fun start(intent: Intent = Intent(ctx, MainActivity::class.java)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return main
    }

    /** Idles the main looper while background work runs: a fixed while, or until [until] holds (at most ~5 s). */
    private fun idle(until: (() -> Boolean)? = null) {
        // Without a condition it idles 20 rounds with 20 ms sleeps, about 0.4 s. With a condition
        // it stops as soon as the condition holds, after at most 250 rounds.
        repeat(if (until == null) 20 else 250) { shadowOf(Looper.getMainLooper()).idle(); if (until?.invoke() == true) return; Thread.sleep(20) }
    }

    private fun screen() = main.supportFragmentManager.findFragmentById(R.id.mainActivityFragment)
    private fun menu(id: Int) { shadowOf(main).clickMenuItem(id); idle() }
    private fun pref(key: String) = PreferenceStore.readStringPref(ctx, key)
    private fun banner() = main.findViewById<FrameLayout>(R.id.banner_ad_container_main)

    @Test
    fun menuOpensEachScreenAndTheShortcutOpensTheAppManager() {
        start()
        assertTrue(screen() is DeviceInfoFragment)
        assertEquals("Fragment_Replace_DeviceInfo", screen()!!.tag)
        val screens = listOf(R.id.menu_overview to OverviewFragment::class.java, R.id.menu_app_manager to FragmentAppManager::class.java,
            R.id.menu_root_check to RootCheckFragment::class.java, R.id.menu_export to DeviceInfoExportFragment::class.java,
            R.id.menu_settings to SettingsFragment::class.java, R.id.menu_about to AboutFragment::class.java,
            R.id.menu_device_info to DeviceInfoFragment::class.java)
        for ((id, cls) in screens) {
            // The abort flag is cleared before each click, so each step shows only its own effect.
            stack.setAborted(false)
            menu(id)
            assertEquals(cls, screen()!!.javaClass)
            // Leaving the app manager aborts a share still copying.
            assertEquals(id == R.id.menu_root_check, stack.isAborted)
        }
        // Behind a passed check the licence is not re-checked, though a network is up.
        assertEquals("True", pref("APP_AUTHORIZATION"))

        // A second start with the shortcut extra opens the app manager instead of the device-info
        // screen.
        start(Intent(ctx, MainActivity::class.java).putExtra("FragmentToStartFromShortcut_Main", "AppManager_Shortcut"))
        assertTrue(screen() is FragmentAppManager)
    }

    @Test
    fun bannerAndConsentDialogForUnpaidUsersOnly() {
        // UNKNOWN consent, unlike the personalised status set up for the other tests, is the case
        // where the consent dialog shows.
        ConsentInformation.getInstance(ctx).consentStatus = ConsentStatus.UNKNOWN
        start()
        val ad = banner().getChildAt(0) as AdView
        assertEquals(View.VISIBLE, ad.visibility)
        val consent = ShadowDialog.getLatestDialog()
        assertTrue(consent.isShowing)
        // Learn more lists the ad providers (none without the consent server).
        consent.findViewById<View>(R.id.tv_eu_learn_more).performClick()
        val providers = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.content_textview_eu_learnmore)
        // The provider list fills in from background work, so the test waits until the text is not
        // empty.
        idle { providers.text.isNotEmpty() }
        assertEquals("Google and its partners:\n", providers.text.toString())
        consent.findViewById<View>(R.id.btn_eu_consent_yes).performClick()
        assertFalse(consent.isShowing)
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(ctx).consentStatus)
        assertEquals("True", pref("IS_USER_FROM_EU"))

        // A purchase found on start: no banner, no consent dialog.
        ConsentInformation.getInstance(ctx).consentStatus = ConsentStatus.UNKNOWN
        BillingService.recordPurchase("remove_ads")
        // Shown dialogs are counted before the second start; an unchanged count means no new
        // consent dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        start()
        assertEquals("PURCHASED", pref("INAPP_PURCHASE"))
        assertEquals(0, banner().childCount)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun purchaseAndRestoreAnswerFromTheBillingService() {
        start()
        // With no recorded purchase, both the purchase attempt and the restore end with a failure
        // toast, leaving the user unpaid with one ad in the banner.
        main.stop()
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast())
        main.restorePurchases()
        assertEquals("No purchase found to restore.", ShadowToast.getTextOfLatestToast())
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        assertFalse(stack.isPremiumUser())
        assertEquals(1, banner().childCount)

        // Once a purchase is recorded, restore stores it as purchased and acknowledged, turns on
        // premium and the snackbar, and removes the banner ad.
        BillingService.recordPurchase("remove_ads")
        main.restorePurchases()
        assertEquals("Your purchase is restored.", ShadowToast.getTextOfLatestToast())
        assertEquals("PURCHASED", pref("INAPP_PURCHASE"))
        assertEquals("True", pref("IS_PURCHASE_ACKNOWLEDGED"))
        assertTrue(stack.isPremiumUser() && stack.isSnackbarEnabled())
        assertEquals(0, banner().childCount)
    }

    @Test
    fun themeRecreateEmptiesTheStackUntilResetVariables() {
        start()
        menu(R.id.menu_settings)
        // As SettingsFragment does on a theme change.
        PreferenceStore.writeStringPref(ctx, "Current_Theme", "FIRE_RED")
        PreferenceStore.writeStringPref(ctx, "THEME_CHANGED_ACTION", "Yes")
        // The new instance applies the red theme, reopens settings, clears the theme-change flag
        // and records that it was recreated.
        controller.recreate()
        idle()
        assertEquals(R.style.AppThemeRed, ReflectionHelpers.getField<Int>(main, "mThemeResource"))
        assertTrue(screen() is SettingsFragment)
        assertEquals("No", pref("THEME_CHANGED_ACTION"))
        assertEquals("Yes", pref("ACTIVITY_RECREATED_THEME_CHANGED"))
        // After recreate the stack is left empty, at position -1, until resetVariables runs.
        assertEquals(-1, stack.getCurrentPosition())

        MainActivity.stackHolder.isAppsDirty = true
        stack.setAborted(true)
        stack.SetUninstall(true)
        // resetVariables puts back one entry at position 0 and clears the dirty, aborted and
        // load-requested flags.
        main.resetVariables()
        assertEquals(0, stack.getCurrentPosition())
        assertEquals(1, stack.size())
        assertFalse(MainActivity.stackHolder.isAppsDirty || stack.isAborted || MainActivity.stackHolder.isLoadRequested)
    }

    @Test
    fun licenceRetryOnlineShowsRateAppFragmentWhoseButtonOpensTheStore() {
        // As the splash leaves it when a network is up but its internet probe gets no answer.
        PreferenceStore.writeStringPref(ctx, "CHECK_APP_VERIFICATION", "FALSE")
        // With a network up, the start retries the licence check. The check refuses, so
        // authorisation is stored as FALSE and the verification flag as True.
        online(true)
        start()
        idle { screen() is RateAppFragment }
        assertTrue(screen() is RateAppFragment)
        assertEquals("FALSE", pref("APP_AUTHORIZATION"))
        assertEquals("True", pref("CHECK_APP_VERIFICATION"))
        // Unlicensed: every screen opens as the licence screen.
        menu(R.id.menu_settings)
        assertTrue(screen() is RateAppFragment)

        main.findViewById<View>(R.id.fragment_license_get_latestversion).performClick()
        // The button opens the app's store page through a market URI and finishes the activity.
        assertEquals("market://details?id=com.welteza.deviceinfo", shadowOf(main).nextStartedActivity.data.toString())
        assertTrue(main.isFinishing)
        controller.destroy()
    }
}
