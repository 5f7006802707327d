/*
 * Tests the onboarding intro activity, started with defaults written and with the shortcut extra
 * handed on. Each test clicks the intro's skip, next or done button, idles the main looper after
 * each click, and inspects the single current slide fragment. Skip jumps to the licence-agreement
 * slide, where only Done shows. Done records that the slides were displayed, starts the main
 * activity with the shortcut value under a new key, and finishes. Clicking Next instead shows
 * eight slides in a fixed order.
 */
package com.welteza.deviceinfo.activities

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import app.info.fragments.EulaSlideFragment
import app.info.fragments.WelcomeSlide0Fragment
import app.info.fragments.WelcomeSlide1Fragment
import app.info.fragments.WelcomeSlide2Fragment
import app.info.fragments.WelcomeSlide3Fragment
import app.info.fragments.WelcomeSlide4Fragment
import app.info.fragments.WelcomeSlide5Fragment
import app.info.fragments.WelcomeSlideWearFragment
import app.util.PreferenceStore
import com.github.appintro.AppIntro
import com.welteza.deviceinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Onboarding (jobs.md item 2), as the splash opens it on a first launch. */
@RunWith(RobolectricTestRunner::class)
class LandingPageTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var page: LandingPage

    @Before
    fun setUp() {
        // initDefaults leaves APP_LANDING_SLIDER_DISPLAYED as No, which the skip test reads before
        // Done changes it.
        PreferenceStore.initDefaults(ctx)
        // Opened from the app manager's shortcut, as the splash hands it on.
        val intent = Intent(ctx, LandingPage::class.java).putExtra("FragmentToStartFromShortcut_Landing", "AppManager_Shortcut")
        page = Robolectric.buildActivity(LandingPage::class.java, intent).setup().get()
    }

    /**
     * single() fails unless exactly one fragment is attached, so a slide left behind would fail
     * the test.
     */
    private fun slide() = page.supportFragmentManager.fragments.single()
    private fun click(id: Int) { page.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun shown(id: Int) = page.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun skipRunsToTheEulaSlideAndDoneOpensMain() {
        click(AppIntro.SKIP_BUTTON_ID)
        assertTrue(slide() is EulaSlideFragment)
        assertTrue(shown(AppIntro.DONE_BUTTON_ID) && !shown(AppIntro.SKIP_BUTTON_ID))
        // Skip alone does not mark the slides as displayed; Done is what writes Yes.
        assertEquals("No", PreferenceStore.readStringPref(ctx, "APP_LANDING_SLIDER_DISPLAYED"))
        click(AppIntro.DONE_BUTTON_ID)
        assertEquals("Yes", PreferenceStore.readStringPref(ctx, "APP_LANDING_SLIDER_DISPLAYED"))
        val main = shadowOf(page).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The value arrives under the landing key and leaves under the main key unchanged.
        assertEquals("AppManager_Shortcut", main.getStringExtra("FragmentToStartFromShortcut_Main"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun eightSlidesInOrderEndingWithTheEulaLink() {
        val seen = mutableListOf<Class<*>>(slide().javaClass)
        // Seven Next clicks from the first slide reach the eighth, the agreement slide.
        repeat(7) { click(AppIntro.NEXT_BUTTON_ID); seen += slide().javaClass }
        assertEquals(listOf(WelcomeSlide0Fragment::class.java, WelcomeSlide1Fragment::class.java, WelcomeSlide2Fragment::class.java,
            WelcomeSlide3Fragment::class.java, WelcomeSlideWearFragment::class.java, WelcomeSlide4Fragment::class.java,
            WelcomeSlide5Fragment::class.java, EulaSlideFragment::class.java), seen)
        val eula = page.findViewById<TextView>(R.id.textview_license_Agreement_text).text as Spanned
        // The agreement text must hold exactly one link span, and that span must cover the word
        // EULA.
        val link = eula.getSpans(0, eula.length, URLSpan::class.java).single()
        assertEquals("EULA", eula.subSequence(eula.getSpanStart(link), eula.getSpanEnd(link)).toString())
        assertEquals("https://www.appmaker.example/eula/", link.url)
    }
}
