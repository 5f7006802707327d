/*
 * Robolectric tests of the app manager screen, built on AppManagerScreen. They cover listing by
 * type with counts, the stored sort order and the sort dialog, search filtering, the empty state,
 * and reloading after an uninstall. Most tests install the same three user apps and one system
 * app, open the screen and compare the card names in order. The app under test is itself a
 * launchable user app, so it shows in every user list. Dates come from date() at noon UTC and are
 * shown day first.
 */
package app.info.fragments

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import app.util.PreferenceStore
import com.welteza.deviceinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppManagerTest : AppManagerScreen() {
    // With the app itself (Device Info 360, installed 1970) the user apps differ in every one of the eight orders;
    // dates are picked so that comparing them as text would give other orders.
    private fun installFour() {
        // Package names are picked so that package order (com.a.cobalt, com.m.beta, the app,
        // com.z.cam) differs from name order.
        install("com.z.cam", "alpha Cam", date(2021, 3, 5), date(2021, 4, 1))
        install("com.m.beta", "Beta", date(2020, 1, 12), date(2022, 1, 2))
        // Two launcher activities, yet the package is counted and listed once.
        install("com.a.cobalt", "cobalt", date(2020, 6, 20), date(2021, 5, 15), twoLaunchers = true)
        // The only system app; it shows under the second spinner entry and is left out of the user
        // count.
        install("com.android.phone", "Phone", date(2019, 1, 1), date(2019, 1, 1), system = true)
    }

    @Test
    fun listsUserAndSystemAppsByTypeWithCounts() {
        installFour()
        // The counter then reads " 4 user apps": the three installed user apps plus the app
        // itself, with a leading space.
        open()
        // Stored default order: name ascending; a package with two launcher activities is listed once.
        assertEquals(" 4 user apps", counter())
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // the loading dialog
        // Name order ignores case: a case-sensitive sort would put "Beta" and "Device Info 360"
        // before "alpha Cam".
        assertEquals(listOf("alpha Cam", "Beta", "cobalt", "Device Info 360"), names())
        val beta = card("Beta")
        assertEquals("com.m.beta", beta.text(R.id.Apk_Package_Name))
        assertEquals("v1.2", beta.text(R.id.app_VersionName))
        // Day/month/year: the install on 12 Jan 2020 reads 12/01/2020.
        assertEquals("Installed 12/01/2020", beta.text(R.id.installed_On))
        assertEquals("Updated 02/01/2022", beta.text(R.id.last_Updated_Text))

        // (Robolectric's one-argument setSelection reports no selected view; the real spinner does.)
        view<Spinner>(R.id.spinner_App_Type).setSelection(1, false)
        // The reload after the spinner change runs in the background, so it is awaited.
        waitFor { counter() == " 1 system apps" }
        assertEquals(listOf("Phone"), names())
    }

    @Test
    fun storedOrderSortsTheLoadAndTheDialogSavesEachOfEightOrders() {
        installFour()
        // Written before open(), so the first load already uses this order: updates on 2022-01-02,
        // 2021-05-15 and 2021-04-01, then the app itself.
        PreferenceStore.writeStringPref(ctx, "SORT_APPS_BY", "SORT_APPS_BY_UPDATED_DATE_DESCENDING")
        open()
        assertEquals(listOf("Beta", "cobalt", "alpha Cam", "Device Info 360"), names())

        val (a, b, c, d) = listOf("alpha Cam", "Beta", "cobalt", "Device Info 360")
        // Each entry holds the radio to pick, the suffix stored under SORT_APPS_BY and the
        // expected names; for example, package ascending is com.a.cobalt, com.m.beta, the app,
        // com.z.cam.
        val orders = listOf(
            Triple(R.id.radio_appmanager_sort_by_name_asc, "NAME_ASCENDING", listOf(a, b, c, d)),
            Triple(R.id.radio_appmanager_sort_by_name_desc, "NAME_DESCENDING", listOf(d, c, b, a)),
            Triple(R.id.radio_appmanager_sort_by_packagename_asc, "PACKAGE_NAME_ASCENDING", listOf(c, b, d, a)),
            Triple(R.id.radio_appmanager_sort_by_packagename_desc, "PACKAGE_NAME_DESCENDING", listOf(a, d, b, c)),
            Triple(R.id.radio_appmanager_sort_by_installeddate_asc, "INSTALLED_DATE_ASCENDING", listOf(d, b, c, a)),
            Triple(R.id.radio_appmanager_sort_by_installeddate_desc, "INSTALLED_DATE_DESCENDING", listOf(a, c, b, d)),
            Triple(R.id.radio_appmanager_sort_by_updateddate_asc, "UPDATED_DATE_ASCENDING", listOf(d, a, c, b)),
            Triple(R.id.radio_appmanager_sort_by_updateddate_desc, "UPDATED_DATE_DESCENDING", listOf(b, c, a, d)))
        // The radio the dialog must show as checked when it opens: the stored order at first, then
        // the previous pick.
        var shown = R.id.radio_appmanager_sort_by_updateddate_desc
        for ((radio, order, expected) in orders) {
            view<View>(R.id.sortviewAppManagerButton).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            // The dialog preselects the current order.
            assertTrue(dialog.findViewById<RadioButton>(shown).isChecked)
            dialog.findViewById<RadioButton>(radio).performClick()
            dialog.findViewById<Button>(R.id.dialog_sort_appmanager_positive_app_view).performClick()
            assertEquals("SORT_APPS_BY_$order", PreferenceStore.readStringPref(ctx, "SORT_APPS_BY"))
            // The order name serves as the failure message.
            assertEquals(order, expected, names())
            assertFalse(dialog.isShowing)
            // The loop ends on updated date descending, the value the cancel check below expects
            // to stay.
            shown = radio
        }
        // Cancel keeps the order.
        view<View>(R.id.sortviewAppManagerButton).performClick()
        // Cancel must leave the stored pref as it was.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_sort_appmanager_negative_app_view).performClick()
        assertEquals("SORT_APPS_BY_UPDATED_DATE_DESCENDING", PreferenceStore.readStringPref(ctx, "SORT_APPS_BY"))
    }

    @Test
    fun searchFiltersTheShownTypeAndSortingClearsIt() {
        installFour()
        open()
        val search = view<EditText>(R.id.search_Box_Apps)
        // Matching goes by label and ignores case: every package here starts with "com", so
        // matching package names would keep all four cards.
        search.setText("CO")
        assertEquals(listOf("cobalt"), names())
        search.setText("zzz")
        assertEquals(emptyList<String>(), names())
        // The counter counts the whole type, not the filtered cards.
        assertEquals(" 4 user apps", counter())
        search.setText("")
        // Clearing the text brings back all four cards.
        assertEquals(4, names().size)
        // Sorting while a search is typed clears the search and shows the whole list in the new order.
        search.setText("b")
        // With "b" typed, Beta and cobalt match; the sort dialog is opened over that filtered
        // list.
        view<View>(R.id.sortviewAppManagerButton).performClick()
        ShadowDialog.getLatestDialog().run {
            findViewById<RadioButton>(R.id.radio_appmanager_sort_by_name_desc).performClick()
            findViewById<Button>(R.id.dialog_sort_appmanager_positive_app_view).performClick()
        }
        // Confirming a sort empties the search box.
        assertEquals("", search.text.toString())
        assertEquals(listOf("Device Info 360", "cobalt", "Beta", "alpha Cam"), names())
    }

    @Test
    fun withNoLaunchableAppTheScreenSaysNoApps() {
        // The app's own launcher entry is removed, so no package has a launcher activity and the
        // list is empty.
        pm.removeActivity(ComponentName(ctx, "com.welteza.deviceinfo.activities.SplashActivity"))
        open()
        assertEquals("No apps", counter())
        // Empty state: the placeholder is visible, the search box hidden and the type spinner
        // disabled.
        assertEquals(View.VISIBLE, view<View>(R.id.list_empty_Apps_Appmanager).visibility)
        assertEquals(View.GONE, view<View>(R.id.search_App_searchbox_Layout).visibility)
        assertFalse(view<Spinner>(R.id.spinner_App_Type).isEnabled)
    }

    @Test
    fun listReloadsOnResumeOnlyAfterAnUninstallWasOpened() {
        installFour()
        open()
        // The package leaves the package manager without going through the screen's uninstall
        // action.
        uninstall("com.z.cam")
        controller.pause().resume()
        // About 400 ms of steps, time enough for a reload to finish if one had started; the count
        // stays at 4.
        repeat(20) { step() }
        assertEquals(" 4 user apps", counter())

        // Uninstall from Beta's card menu starts the system uninstall, with a package: URI for
        // that package.
        popup("Beta", "Uninstall")
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.action)
        assertEquals("package:com.m.beta", uninstall.dataString)
        // com.z.cam and com.m.beta are both gone now, so the reload on resume counts 2.
        uninstall("com.m.beta")
        controller.pause().resume()
        waitFor { counter() == " 2 user apps" }
        // The reload's loading dialog is closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("cobalt", "Device Info 360"), names())
    }

    /**
     * Text of a TextView inside a card.
     */
    private fun View.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()
}
