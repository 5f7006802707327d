/*
 * Runs SplashActivity under Robolectric through four paths: a first offline launch, launches after
 * a passed licence check, an online launch whose licence is refused, and the system night theme.
 * Each test sets up state first, through PreferenceStore and the shadowed ConnectivityManager.
 * Then splash() builds the activity, and the test reads the outcome from preferences, views, the
 * next started intent or the latest dialog. settle() is the shared loop that lets posted work and
 * timers run until the activity routes somewhere. Preferences last for the whole test, so a second
 * launch in the same test sees what the first one wrote.
 */
package com.welteza.deviceinfo.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.util.PreferenceStore
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.passLicenceCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** The splash (jobs.md item 1): theme, GPU record, then the routing of its licence check. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * The application context, shared by the test and the activity, so the preferences written
     * here are the ones the activity reads.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private fun pref(key: String) = PreferenceStore.readStringPref(ctx, key)

    /**
     * With true, it sets an active Wi-Fi network in the CONNECTED state; with false, it sets null,
     * so no active network exists.
     */
    private fun online(connected: Boolean) = shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)

    /**
     * setup() takes the activity through its start-up lifecycle before returning. The
     * "shortcut_intent" extra is added only when one is given, and the tests expect it back under
     * a key that depends on the route.
     */
    private fun splash(shortcut: String? = null): Activity =
        Robolectric.buildActivity(SplashActivity::class.java, Intent(ctx, SplashActivity::class.java).apply {
            if (shortcut != null) putExtra("shortcut_intent", shortcut)
        }).setup().get()

    /** Runs the animations and the background probe until an activity starts or a dialog shows. */
    private fun settle(activity: Activity): Intent? {
        // There are at most 100 rounds of 300 ms of looper time each, about 30 s in all. A timeout
        // and a shown dialog both return null, so callers check the dialog afterwards.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            shadowOf(activity).peekNextStartedActivity()?.let { return shadowOf(activity).nextStartedActivity }
            if (ShadowDialog.getLatestDialog()?.isShowing == true) return null
            // idleFor moves only the looper's fake clock. This real pause gives work on other
            // threads time to post its result.
            Thread.sleep(50)
        }
        return null
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads the theme that was applied, taken by reflection from Activity's mThemeResource field.
     */
    private fun themeOf(activity: Activity) = ReflectionHelpers.getField<Int>(activity, "mThemeResource")

    @Test
    fun firstLaunchOfflineRecordsGpuThenMarksThisSignatureUnlicensed() {
        online(false)
        // Frames advance the clock only when the test says, so the 150 ms GL window can be seen.
        ShadowChoreographer.setPaused(true)
        val activity = splash("AppManager_Shortcut")
        // Defaults written, no stored theme: purple is chosen and stored.
        assertEquals("DEEP_PURPLE", pref("Current_Theme"))
        assertEquals(R.style.AppThemePurple, themeOf(activity))
        assertEquals("App Manager", activity.text(R.id.splash_Main_TextviewHeader))
        // First launch: the GL surface shows so its renderer can read the GPU.
        val surface = activity.findViewById<GLSurfaceView>(R.id.surfaceViewGPU)
        assertEquals(View.VISIBLE, surface.visibility)
        // The proxy answers glGetString with the vendor or renderer name, picked by its argument,
        // and null for every other GL10 call.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, m, args ->
            if (m.name == "glGetString") (if (args[0] == GL10.GL_VENDOR) "TestVendor" else "TestRenderer") else null
        } as GL10
        // The renderer is called directly, since no real GL surface is created. The three
        // preferences checked next show what it stored.
        ReflectionHelpers.getField<GLSurfaceView.Renderer>(surface, "mRenderer").onSurfaceCreated(gl, object : EGLConfig() {})
        assertEquals("TestVendor", pref("GPU_VENDOR"))
        assertEquals("TestRenderer", pref("GPU_RENDERER"))
        assertEquals("True", pref("GPU_DETAILS_SAVED"))

        // Unpausing lets frames run again, so settle() can drive the routing.
        ShadowChoreographer.setPaused(false)
        // Offline, only the signature is checked; this host's is not the expected one.
        assertNull(settle(activity))
        assertEquals(View.GONE, surface.visibility)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_license_header_text).text.contains("unlicensed"))
        assertEquals("FALSE", pref("APP_AUTHORIZATION"))
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        assertEquals("True", pref("CHECK_APP_VERIFICATION"))
    }

    @Test
    fun behindAPassedCheckOpensOnboardingThenMainWithTheShortcut() {
        online(false)
        // With the check passed and the slider not yet seen, the route goes to LandingPage first.
        passLicenceCheck(ctx)
        PreferenceStore.writeStringPref(ctx, "APP_LANDING_SLIDER_DISPLAYED", "No")
        val first = splash("AppManager_Shortcut")
        val landing = settle(first)!!
        assertEquals(LandingPage::class.java.name, landing.component!!.className)
        assertEquals("AppManager_Shortcut", landing.getStringExtra("FragmentToStartFromShortcut_Landing"))
        // The splash finishes once it has routed.
        assertTrue(first.isFinishing)

        // Slider seen and GPU stored, so the surface stays GONE and the route goes to
        // MainActivity. FIRE_RED maps to AppThemeRed.
        PreferenceStore.writeStringPref(ctx, "APP_LANDING_SLIDER_DISPLAYED", "Yes")
        PreferenceStore.writeStringPref(ctx, "GPU_DETAILS_SAVED", "True")
        PreferenceStore.writeStringPref(ctx, "Current_Theme", "FIRE_RED")
        val activity = splash("AppManager_Shortcut")
        assertEquals(R.style.AppThemeRed, themeOf(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.surfaceViewGPU).visibility)
        val next = settle(activity)!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("AppManager_Shortcut", next.getStringExtra("FragmentToStartFromShortcut_Main"))
    }

    @Test
    fun onlineWithTheLicenceRefusedShowsTheUnlicensedDialog() {
        online(true)
        // Port 0 lets the system pick a free port, bound to loopback only. The property passes
        // that port to the activity's probe, and it is cleared after the socket closes.
        ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1")).use { server ->
            System.setProperty("deviceinfo.probe.port", server.localPort.toString())
            val activity = splash()
            // With no shortcut extra, the header shows the app's name.
            assertEquals("Device Info 360", activity.text(R.id.splash_Main_TextviewHeader))
            assertNull(settle(activity))
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.findViewById<TextView>(R.id.dialog_license_header_text).text.contains("unlicensed"))
            assertEquals("FALSE", pref("APP_AUTHORIZATION"))
            assertEquals("True", pref("CHECK_APP_VERIFICATION"))
            // Its button opens the store listing.
            dialog.findViewById<View>(R.id.dialog_license_get_latestversion).performClick()
            // Started intent's data is the store URI for this package.
            assertEquals("market://details?id=com.welteza.deviceinfo", shadowOf(activity).nextStartedActivity.data.toString())
        }
        System.clearProperty("deviceinfo.probe.port")
    }

    @Test
    @Config(qualifiers = "night")
    fun matchSystemThemeInNightModeSwitchesToTheNightTheme() {
        // In night configuration, with matching on, a day theme such as DEEP_PINK is replaced by
        // NIGHT_MODE and written back.
        PreferenceStore.initDefaults(ctx)
        PreferenceStore.writeStringPref(ctx, "MATCH_SYSTEM_THEME", "True")
        PreferenceStore.writeStringPref(ctx, "Current_Theme", "DEEP_PINK")
        assertEquals(R.style.AppThemeNight, themeOf(splash()))
        assertEquals("NIGHT_MODE", pref("Current_Theme"))
        // A night theme already chosen is kept.
        PreferenceStore.writeStringPref(ctx, "Current_Theme", "NIGHT_BLUE_MODE")
        assertEquals(R.style.AppThemeNightBlue, themeOf(splash()))
        assertEquals("NIGHT_BLUE_MODE", pref("Current_Theme"))
    }
}
