/*
 * Runs the first-launch intro: eight welcome slides ending with the EULA slide, shown with a depth
 * transition. Skip moves forward toward the last slide instead of leaving, so the user still
 * reaches the EULA. In this class only Done calls launchMainActivity. That call records in
 * PreferenceStore that the slider was shown and opens MainActivity, forwarding any shortcut target
 * from the incoming intent. clickedOnce stops a repeated Done from starting MainActivity twice.
 */
package com.welteza.deviceinfo.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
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
import com.github.appintro.AppIntroPageTransformerType
import com.welteza.deviceinfo.Utilities.InfoUtilities

@Keep
class LandingPage : AppIntro() {
    /**
     * Ensures launchMainActivity starts MainActivity at most once per instance; onCreate resets
     * it.
     */
    private var clickedOnce: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        clickedOnce = false

        addSlide(WelcomeSlide0Fragment())
        addSlide(WelcomeSlide1Fragment())
        addSlide(WelcomeSlide2Fragment())
        addSlide(WelcomeSlide3Fragment())
        addSlide(WelcomeSlideWearFragment())
        addSlide(WelcomeSlide4Fragment())
        addSlide(WelcomeSlide5Fragment())
        addSlide(EulaSlideFragment())

        //this line enables animation from slide to slide
        setTransformer(AppIntroPageTransformerType.Depth)

        try {
            // If hiding the status bar fails, the failure is logged and ignored so the intro still
            // opens.
            showStatusBar(false)
        } catch (e: Exception) {
            Log.d("ExceptionHandled", "Exception Handled")
        }

        setButtonsEnabled(true)

        try {
            // On a TV device the intro is locked to landscape; if the device check throws, the
            // default orientation stays.
            if (InfoUtilities.isCurDeviceTV(this)) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        } catch (e: Exception) {
            Log.d("ExceptionHandled", "Exception Handled")
        }
    }

    private fun launchMainActivity() {
        // Written on every Done press, before the guard, so the flag is saved even if the launch
        // below fails.
        PreferenceStore.writeStringPref(this, "APP_LANDING_SLIDER_DISPLAYED", "Yes")
        if (!clickedOnce) {
            try {
                val intent = Intent(this, MainActivity::class.java)
                // The splash hands a shortcut on to this page; it goes on to MainActivity.
                intent.putExtra("FragmentToStartFromShortcut_Main", getIntent().getStringExtra("FragmentToStartFromShortcut_Landing"))
                startActivity(intent)
                finish()
                // Set only after startActivity and finish both succeed; if either throws, a later
                // Done press tries again.
                clickedOnce = true
            } catch (exception: Exception) {
                Log.d("Exception", "Handled")
            }
        }
    }

    override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)
    }

    public override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        // Skip advances through the remaining slides, at most seven times
        for (i in 0..6) {
            try {
                goToNextSlide()
                Log.d("Appintro1", "curSlideNum : ${i + 1}")
                if (i == 6) {
                    Log.d("Appintro1", "break encountered")
                    break
                }
            } catch (e: Exception) {
                Log.d("Exception Handled", "Handled")
                break
            }
        }
    }

    public override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        launchMainActivity()
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }
}
