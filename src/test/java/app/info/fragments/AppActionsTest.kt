/*
 * Robolectric tests of the actions each app offers in the app manager: the card buttons, APK
 * sharing, the More Info dialog, the popup menu's choices, and the fallbacks when no store app or
 * details page answers. Each test installs made-up packages, opens the screen, then checks the
 * intent recorded as started or the text of the dialog shown. Work that finishes off the main
 * thread is waited for by polling rather than checked at once.
 */
package app.info.fragments

import android.Manifest
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.welteza.deviceinfo.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppActionsTest : AppManagerScreen() {
    private val day = date(2021, 1, 1)
    /**
     * Takes the next recorded started intent, so each assertion sees the one its click produced.
     */
    private fun started() = shadowOf(activity).nextStartedActivity
    /**
     * Clicks a button inside the card of the app with that label.
     */
    private fun click(app: String, button: Int) = card(app).findViewById<View>(button).performClick()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun openAndAppInfoButtonsStartTheirIntents() {
        install("com.m.beta", "Beta", day, day)
        open()
        click("Beta", R.id.buttontv_OpenApp)
        assertEquals(ComponentName("com.m.beta", "com.m.beta.Main"), started().component)
        click("Beta", R.id.buttontv_OpenAppDetails)
        started().run {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, action)
            assertEquals("package:com.m.beta", dataString)
        }
    }

    @Test
    fun shareCopiesTheApkIntoSharedAndOffersItThroughTheFileProvider() {
        // 10,000 bytes where byte i is i mod 256 as a signed byte (byte 300 is 44), so a copy that
        // is cut short or out of order fails the final compare.
        val apk = File(ctx.cacheDir, "base.apk").apply { writeBytes(ByteArray(10_000) { it.toByte() }) }
        // Both source paths point at that file, so the share reads these bytes.
        install("com.m.beta", "Beta Tools", day, day) { applicationInfo.sourceDir = apk.path; applicationInfo.publicSourceDir = apk.path }
        val shared = File(ctx.filesDir, "shared").apply { mkdirs() }
        // A leftover file in the shared folder, which the share must remove.
        val earlier = File(shared, "old.apk").apply { writeText("old") }
        open()
        popup("Beta Tools", "Share")
        // The chooser is awaited with peek, which leaves it queued for started() to take.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/vnd.android.package-archive", send.type)
        // The file name comes from the label: "Beta Tools" becomes betatools.apk, lowercased with
        // the space dropped, under the application id plus ".provider".
        assertEquals(Uri.parse("content://com.welteza.deviceinfo.provider/shared/betatools.apk"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertArrayEquals(apk.readBytes(), File(shared, "betatools.apk").readBytes())
        assertFalse(earlier.exists())
        // Leaving the app manager empties the shared folder.
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        waitFor { shared.listFiles()!!.isEmpty() }
    }

    @Test
    fun moreInfoListsWhatThePackageDeclares() {
        install("com.m.beta", "Beta", day, day) {
            // Each field set here has a row checked below; CATEGORY_GAME is expected to read
            // "Games".
            applicationInfo.apply { targetSdkVersion = 33; minSdkVersion = 26; dataDir = "/data/user/0/com.m.beta"; category = ApplicationInfo.CATEGORY_GAME }
            requestedPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.INTERNET)
            services = arrayOf(ServiceInfo().apply { packageName = "com.m.beta"; name = "com.m.beta.SyncService" })
            providers = arrayOf(ProviderInfo().apply { packageName = "com.m.beta"; name = "com.m.beta.Files"; authority = "com.m.beta.files" })
            receivers = arrayOf(ActivityInfo().apply { packageName = "com.m.beta"; name = "com.m.beta.BootReceiver" })
        }
        // A package that declares nothing, for the empty-list texts and the hidden category row.
        install("com.plain", "Plain", day, day)
        open()
        // Holding the package manager's lock keeps the lookups waiting until the dialog is shown
        // and laid out, as when they take longer on a device.
        synchronized(ShadowPackageManager::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(null)!!) {
            popup("Beta", "More Info")
            step()
        }
        val d = ShadowDialog.getLatestDialog()
        // The permissions text being filled marks the lookups as written; before that it is empty.
        waitFor { d.text(R.id.app_more_info_permissions).isNotEmpty() }
        assertEquals("Beta", d.text(R.id.app_more_info_App_Name))
        assertEquals("com.m.beta", d.text(R.id.app_more_info_Package_Name))
        assertEquals("33", d.text(R.id.app_more_info_Target_SDK))
        assertEquals("26", d.text(R.id.app_more_info_Min_SDK))
        assertEquals("/data/user/0/com.m.beta", d.text(R.id.app_more_info_Data_Dir))
        assertEquals("Games", d.text(R.id.app_more_info_category_info_top))
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.min_sdk_app_info_Lin_layout).visibility)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.category_app_info_Lin_layout_app_manager).visibility)
        // Every entry ends in a newline, the last one too: two permissions give two lines plus a
        // trailing break.
        assertEquals("android.permission.CAMERA\nandroid.permission.INTERNET\n", d.text(R.id.app_more_info_permissions))
        assertEquals("com.m.beta.SyncService\n", d.text(R.id.app_more_info_services))
        assertEquals("com.m.beta.Files\n", d.text(R.id.app_more_info_providers))
        assertEquals("com.m.beta.BootReceiver\n", d.text(R.id.app_more_info_receivers))
        assertEquals("com.m.beta.Main\n", d.text(R.id.app_more_info_activities))
        d.findViewById<View>(R.id.app_more_info_close_dialog).performClick()
        assertFalse(d.isShowing)

        popup("Plain", "More Info")
        val plain = ShadowDialog.getLatestDialog()
        waitFor { plain.text(R.id.app_more_info_permissions).isNotEmpty() }
        assertEquals("No permissions found", plain.text(R.id.app_more_info_permissions))
        assertEquals("No services found", plain.text(R.id.app_more_info_services))
        assertEquals("No providers found", plain.text(R.id.app_more_info_providers))
        assertEquals("No receivers found", plain.text(R.id.app_more_info_receivers))
        assertEquals(View.GONE, plain.findViewById<View>(R.id.category_app_info_Lin_layout_app_manager).visibility)
    }

    @Test
    fun popupOffersUninstallOnlyForUserAppsAndOpensTheStore() {
        install("com.m.beta", "Beta", day, day)
        install("com.android.phone", "Phone", day, day, system = true)
        open()
        // A user app gets four choices, in this order.
        assertEquals(listOf("Share", "More Info", "Uninstall", "View in Play Store"), popup("Beta"))
        popup("Beta", "View in Play Store")
        started().run {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("market://details?id=com.m.beta", dataString)
        }
        // Index 1 of the type spinner switches the list to system apps; the counter text confirms
        // the reload before the popup is read.
        view<Spinner>(R.id.spinner_App_Type).setSelection(1, false)
        waitFor { counter() == " 1 system apps" }
        // The system app's popup lacks Uninstall.
        assertEquals(listOf("Share", "More Info", "View in Play Store"), popup("Phone"))
    }

    @Test
    fun withoutStoreAppOrDetailsPageTheWebStoreAndAppListOpen() {
        install("com.m.beta", "Beta", day, day)
        install("com.browser", "Browser", day, day)
        val handler = ComponentName("com.browser", "com.browser.Main")
        // Only these two filters are added, for https views and the all-apps settings action.
        pm.addIntentFilterForActivity(handler, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        pm.addIntentFilterForActivity(handler, IntentFilter(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        open()
        // Unresolved intents now fail rather than being recorded, which sends the details button
        // and the store choice to their fallbacks.
        shadowOf(ctx as Application).checkActivities(true)
        click("Beta", R.id.buttontv_OpenAppDetails)
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, started().action)
        popup("Beta", "View in Play Store")
        // The fallback is the store's https page for the package id.
        assertEquals("https://play.google.com/store/apps/details?id=com.m.beta", started().dataString)
    }
}
