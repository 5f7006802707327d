/*
 * Robolectric tests of the About screen, reached through MainActivity's menu: each link button
 * starts a view intent for its page, rate records the rating and falls back to a toast without a
 * store app, feedback opens a mail chooser, and the credits dialog toggles and survives a
 * recreate. setUp opens the screen once per test, and every click is followed by draining the main
 * looper, so the work it posted has run before anything is asserted.
 */
package app.info.fragments

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.util.PreferenceStore
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.passLicenceCheck
import com.welteza.deviceinfo.activities.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** About (jobs.md item 12): MainActivity -> menu -> About. */
@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // Called before the activity is built, because onCreate's openScreen reads
        // APP_AUTHORIZATION and shows RateAppFragment when it is "FALSE".
        passLicenceCheck(ctx)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The menu click goes through onOptionsItemSelected to openScreen, whose commit does not
        // run at once, hence the idle.
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.mainActivityFragment)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    /**
     * Takes the next recorded started intent off the queue, so one click's intent is not seen by
     * the next check; null when none was started.
     */
    private fun opened(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun eachLinkOpensItsPage() {
        val links = mapOf(
            R.id.get_Droid_Insight360_Button to "https://www.appmaker.example/droid-insight-360/",
            R.id.other_Apps to "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID",
            R.id.social_Web to "http://www.appmaker.example",
            R.id.social_Fb to "https://www.facebook.com/appmaker/",
            R.id.social_Twitter to "https://twitter.com/appmaker",
            R.id.social_Instagram to "https://www.instagram.com/appmaker/?hl=en",
            R.id.about_Ender_Sub_Terms to "https://www.appmaker.example/eula/",
            R.id.about_privacy_Policy to "https://www.appmaker.example/privacy-policy/",
        )
        for ((id, url) in links) {
            click(id)
            val intent = opened()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun rateMarksRatedAndOpensTheStoreOrSaysThereIsNone() {
        click(R.id.rate_App_About)
        assertEquals("True", PreferenceStore.readStringPref(ctx, "RATE_DIALOG_RATED"))
        // The store intent names the app's own application id.
        assertEquals("market://details?id=com.welteza.deviceinfo", opened()!!.dataString)

        // No store app: the custom toast says so (unpaid users get toasts, not snackbars).
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        click(R.id.rate_App_About)
        assertNull(opened())
        assertEquals("Unable to find Market App",
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString())
    }

    @Test
    fun feedbackOpensMailChooserEasterEggToastsAndBackReturnsToDeviceInfo() {
        click(R.id.feedback_Button)
        val chooser = opened()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The mail travels inside the chooser as its extra intent, addressed to a single
        // recipient.
        assertArrayEquals(arrayOf("support@appmaker.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))

        activity.findViewById<View>(R.id.about_Ender).performLongClick()
        assertEquals("Congratulations! You have found an Easter Egg.", ShadowToast.getTextOfLatestToast())

        click(R.id.about_back_Button)
        assertTrue(screen() is DeviceInfoFragment)
    }

    @Test
    fun creditsDialogTogglesDeveloperAndReopensAfterRecreate() {
        // The developer section starts hidden, and each tap on the credits image flips it.
        click(R.id.about_Credits)
        val dialog = ShadowDialog.getLatestDialog()
        val developer = dialog.findViewById<View>(R.id.credits_developer_layout)
        assertEquals(View.GONE, developer.visibility)
        dialog.findViewById<View>(R.id.vishtek_credits_image_view).performClick()
        assertEquals(View.VISIBLE, developer.visibility)
        dialog.findViewById<View>(R.id.vishtek_credits_image_view).performClick()
        assertEquals(View.GONE, developer.visibility)

        // Open across a recreate: the restored About screen shows it again.
        controller.recreate()
        idle()
        // The shown dialogs still include the one from before the recreate, so the newest one with
        // the credits close button is taken.
        val reopened = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.credits_DialogPositive) != null }
        assertTrue(reopened !== dialog && reopened.isShowing)
        reopened.findViewById<View>(R.id.credits_DialogPositive).performClick()
        assertFalse(reopened.isShowing)
    }
}
