/*
 * Robolectric tests of MainActivity's device-info tab host, its device, CPU, RAM/GPU and battery
 * tabs, and the rate dialog shown on launch. Each test fixes the inputs a tab reads (shadow Build
 * fields, memory info, stored prefs, a system feature or a battery broadcast), then starts the
 * activity, selects a tab and compares the shown text. Tabs fill their fields off the main thread
 * and show "-" until then, so idle() alternates main-looper runs with real sleeps until a field
 * changes. Pages are found in the host's child fragment manager by the tag "f" plus position. The
 * rate dialog tests make repeated launches by picking Device Info from the menu again.
 */
package app.info.fragments

import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.util.PreferenceStore
import com.google.android.material.tabs.TabLayout
import com.welteza.deviceinfo.Fragments.Fragment4BatteryInfo
import com.welteza.deviceinfo.Fragments.Fragment6NetworkInfo
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.passLicenceCheck
import com.welteza.deviceinfo.Utilities.InfoUtilities
import com.welteza.deviceinfo.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Jobs 5 (tab host), 5a-5d (device, CPU, RAM/GPU, battery tabs) and 6 (rate dialog), from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DeviceInfoTabsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Runs before any activity is built.
        passLicenceCheck(context)
    }

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the first screen's background loads come back.
        idle()
    }

    private fun idle(until: () -> Boolean = { false }) {
        // Up to 50 rounds: run the main-looper tasks due now, stop once until() holds, otherwise
        // sleep 20 ms of real time so background threads can post; the default never holds, so all
        // 50 rounds run.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    /**
     * The cast fails while another screen fills the main container.
     */
    private fun host() = activity.supportFragmentManager.findFragmentById(R.id.mainActivityFragment) as DeviceInfoFragment

    private fun openTab(position: Int): Fragment {
        host().requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(position)!!.select()
        // 500 ms of looper time lets the pager switch and create the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The pager tags its fragments "f" plus the item id, which here equals the position.
        return host().childFragmentManager.findFragmentByTag("f$position")!!
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun setMemory(totalMb: Long, availMb: Long) {
        // shl 20 turns MB into bytes: 3750 MB is 3,932,160,000 bytes.
        val info = ActivityManager.MemoryInfo().apply { totalMem = totalMb shl 20; availMem = availMb shl 20 }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(info)
    }

    @Test
    fun tabHost_showsEightTabsEachWithItsScreen() {
        start()
        val tabs = host().requireView().findViewById<TabLayout>(R.id.tab_layout)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        // Eight tabs, in this fixed order.
        assertEquals(listOf("Device Info", "CPU Info", "RAM/GPU Info", "Battery Info", "Storage Info", "Network Info", "Sensor Info", "Misc Info"), titles)
        val screens = listOf(DeviceInfoFragment2::class, CpuInfoFragment::class, RamGpuFragment::class, Fragment4BatteryInfo::class,
            StorageFragment::class, Fragment6NetworkInfo::class, SensorInfoFragment::class, MiscInfoFragment::class)
        // Selecting each tab in turn must create a page of the class at the same index.
        screens.forEachIndexed { i, cls -> assertEquals(cls, openTab(i)::class) }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun deviceTab_showsBuildAndDisplay() {
        // Build fields are set before start() because the tab reads them when it loads.
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-G991B")
        ShadowBuild.setHardware("exynos2100")
        ShadowBuild.setBoard("universal2100")
        ShadowBuild.setVersionSecurityPatch("2024-05-01")
        start()
        val tab = openTab(0)
        // The tab shows "-" until its load comes back.
        idle { tab.text(R.id.Device_Model) != "-" }
        assertEquals("SM-G991B", tab.text(R.id.Device_Model))
        // The manufacturer is capitalized and joined to the model with a space.
        assertEquals("Samsung SM-G991B", tab.text(R.id.Device_Name))
        // Hardware and board, joined with a slash.
        assertEquals("exynos2100/universal2100", tab.text(R.id.hardware_Board_TV))
        assertEquals(Build.BOOTLOADER, tab.text(R.id.Bootloader))
        assertEquals("2024-05-01", tab.text(R.id.android_security_patch))
        assertEquals(" ${Build.VERSION.SDK_INT}", tab.text(R.id.android_version_code))
        // The qualifiers give 360x640 dp at xxhdpi (480 dpi), which is 1080x1920 px; the height is
        // shown first.
        assertEquals("1920 x 1080/Full HD", tab.text(R.id.Resolution))
        // The diagonal √(1080² + 1920²) ≈ 2202.9 px over 480 dpi gives about 4.59 in.
        assertEquals("4.59 in/480 ppi", tab.text(R.id.Display_Size_PPI))
    }

    @Test
    fun cpuTab_showsCpuFieldsAndLiveCoreClocks() {
        start()
        val tab = openTab(1)
        idle { tab.text(R.id.Number_Of_Cores) != "-" }
        // The core count is the host JVM's, so the expected rows depend on the machine.
        val cores = Runtime.getRuntime().availableProcessors()
        assertEquals("$cores", tab.text(R.id.Number_Of_Cores))
        // The expected range is built from the same utility calls, so only the joining is checked.
        assertEquals(InfoUtilities.getCpuMinFrequency() + " - " + InfoUtilities.getCpuMaxFrequency(), tab.text(R.id.CPU_Clock_Speed_Range))
        assertEquals(Build.SUPPORTED_ABIS[0], tab.text(R.id.CPU_ABI_TV))
        // One row a core (at most 30) when there are several; each row gets its core's clock after 400 ms.
        val rows = (0..30).map { tab.requireView().findViewById<View>(resId("linlayout_clock_$it")) }
        // Rows are looked up by name, linlayout_clock_0 to linlayout_clock_30; with 8 cores 8 rows
        // show, and with 1 core none.
        val shown = if (cores > 1) minOf(cores, 30) else 0
        assertEquals(shown, rows.count { it.visibility == View.VISIBLE })
        // Lets the periodic clock update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        for (core in 0 until shown) {
            // A number with a unit, or Unknown when the clock could not be read.
            assertTrue(tab.text(resId("core_${core}_clock")).matches(Regex("Unknown|[0-9.,]+ (KHz|MHz|GHz|THz)")))
        }
    }

    @Test
    fun cpuTab_leftBeforeItsLoadEndsIsNotFilledAfterwards() {
        start()
        // Selected without idling, so the page and its load are still pending.
        host().requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        // One task at a time, so the page's view exists but its load has not come back yet.
        var page: Fragment? = null
        // Runs one task at a time, up to 1000, until the page has a view; after that each round
        // does nothing.
        repeat(1000) { if (page?.view == null) { shadowOf(Looper.getMainLooper()).runOneTask(); page = host().childFragmentManager.findFragmentByTag("f1") } }
        val view = page!!.requireView()
        // Switching to About replaces the host, and running the pending transaction at once tears
        // the page's view down before its load ends.
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        activity.supportFragmentManager.executePendingTransactions()
        // Real time for the background load to finish, then idle() delivers its result on the main
        // thread.
        Thread.sleep(300)
        idle()
        // The detached view keeps its placeholder.
        assertEquals("-", view.findViewById<TextView>(R.id.Number_Of_Cores).text.toString())
    }

    @Test
    fun cpuTab_onEmulatorShowsPlaceholdersAndNoCoreRows() {
        // With this fingerprint, the tab fills these fields with "Emulator Hardware" and hides the
        // core rows.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15")
        start()
        val tab = openTab(1)
        idle { tab.text(R.id.Number_Of_Cores) != "-" }
        listOf(R.id.Number_Of_Cores, R.id.CPU_Clock_Speed_Range, R.id.CPU_Hardware, R.id.CPU_Model)
            .forEach { assertEquals("Emulator Hardware", tab.text(it)) }
        assertEquals(View.GONE, tab.requireView().findViewById<View>(R.id.linlayout_clock_0).visibility)
    }

    private fun resId(name: String) = context.resources.getIdentifier(name, "id", context.packageName)

    @Test
    fun ramGpuTab_showsRamStoredGpuAndRefreshesUsedRam() {
        setMemory(3750, 1000)
        // Stored GPU values, which the tab shows as they are.
        PreferenceStore.writeStringPref(context, "GPU_VENDOR", "Qualcomm")
        PreferenceStore.writeStringPref(context, "GPU_RENDERER", "Adreno (TM) 660")
        PreferenceStore.writeStringPref(context, "VULKAN_API_LEVEL", "v1.1.128")
        // Vulkan support is reported through this feature; without it the field reads No/-, as the
        // next test checks.
        shadowOf(context.packageManager).setSystemFeature("android.hardware.vulkan.version", true)
        start()
        val tab = openTab(2)
        idle { tab.text(R.id.GPU_Vendor) == "Qualcomm" }
        // A total of 3750 MB is shown as 4.0 GB of device RAM.
        assertEquals(" 4.0 GB", tab.text(R.id.Device_Ram))
        // The total itself: 3750 / 1024 ≈ 3.66 GB.
        assertEquals("3.66 GB", tab.text(R.id.Available_RAM))
        // Used is total minus available: 2750 / 1024 ≈ 2.69 GB.
        assertEquals("2.69 GB", tab.text(R.id.Used_Ram))
        // 1000 MB stays in MB; the 2000 MB set below shows in GB (2000 / 1024 ≈ 1.95).
        assertEquals("1000 MB", tab.text(R.id.Free_Ram))
        assertEquals("Adreno (TM) 660", tab.text(R.id.GPU_Renderer))
        assertEquals("Yes/v1.1.128", tab.text(R.id.Vulkan_Supported_version))
        setMemory(3750, 2000)
        // Within 950 ms of looper time, the used and free fields refresh: 1750 / 1024 ≈ 1.71 GB
        // used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950))
        assertEquals("1.71 GB", tab.text(R.id.Used_Ram))
        assertEquals("1.95 GB", tab.text(R.id.Free_Ram))
    }

    /**
     * A battery-changed broadcast with scale 100, so the level is a percent; the tab shows
     * temperature 315 as 31.5° C / 88.7 F, voltage 3850 as 3.85 V and max_charging_current
     * 2,000,000 as 2.0 A.
     */
    private fun battery(present: Boolean, level: Int, plugged: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PRESENT, present).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 3850)
        .putExtra("max_charging_current", 2_000_000)

    /**
     * Drawables loaded from the same resource share a constant state, so this compares which image
     * is set.
     */
    private fun Fragment.imageIs(drawable: Int) = requireView().findViewById<ImageView>(R.id.battery_Imageview).drawable.constantState ==
        ContextCompat.getDrawable(requireContext(), drawable)!!.constantState

    @Test
    fun ramGpuTab_withoutTheVulkanFeatureSaysNo() {
        start()
        val tab = openTab(2)
        idle { tab.text(R.id.Vulkan_Supported_version) != "-" }
        assertEquals("No/-", tab.text(R.id.Vulkan_Supported_version))
    }

    @Test
    fun batteryTab_showsTheBroadcastState() {
        start()
        val tab = openTab(3)
        // Sent after the tab is shown, so its receiver gets it.
        context.sendBroadcast(battery(true, 45, BatteryManager.BATTERY_PLUGGED_USB))
        idle { tab.text(R.id.Battery_Level) == "45%" }
        assertEquals("45%", tab.text(R.id.Battery_Level))
        assertEquals("Charging", tab.text(R.id.Battery_Status))
        assertEquals("USB", tab.text(R.id.Power_Source))
        assertEquals("Good", tab.text(R.id.Battery_Health))
        assertEquals("Li-ion", tab.text(R.id.Battery_Type))
        assertEquals(" 31.5° C / 88.7 F", tab.text(R.id.Battery_Temp))
        assertEquals(" 3.85 V", tab.text(R.id.Battery_Voltage))
        assertEquals(" 2.0 A", tab.text(R.id.Max_Charging_Current))
        // Level 45 while charging uses the 50 % charging image.
        assertTrue(tab.imageIs(R.drawable.battery_50_charging))
    }

    @Test
    fun batteryTab_wirelessCountsAsNotPluggedAndNoBatteryShowsDashes() {
        start()
        val tab = openTab(3)
        context.sendBroadcast(battery(true, 95, BatteryManager.BATTERY_PLUGGED_WIRELESS))
        idle { tab.text(R.id.Battery_Level) == "95%" }
        // Wireless reads as an Unknown source, and level 95 gets the non-charging image even
        // though the status says charging.
        assertEquals("Unknown", tab.text(R.id.Power_Source))
        assertTrue(tab.imageIs(R.drawable.battery_100_normal) && !tab.imageIs(R.drawable.battery_100_charging))
        // With EXTRA_PRESENT false, every listed field goes back to "-", whatever the other extras
        // say.
        context.sendBroadcast(battery(false, 95, BatteryManager.BATTERY_PLUGGED_AC))
        idle { tab.text(R.id.Battery_Level) == "-" }
        listOf(R.id.Battery_Level, R.id.Battery_Status, R.id.Power_Source, R.id.Battery_Temp, R.id.txtProgress_Battery)
            .forEach { assertEquals("-", tab.text(it)) }
    }

    /**
     * getShownDialogs also keeps dismissed dialogs, so this returns the latest rate dialog ever
     * shown, or null.
     */
    private fun rateDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<View>(R.id.rate_App_RateNow) != null }

    private fun reopen() {
        // Picking Device Info again counts as another launch for the rate dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_device_info)
        idle()
    }

    @Test
    fun rateDialog_rateNowOpensTheStoreAndStopsAsking() {
        // A second launch, a day after the first.
        PreferenceStore.writeLongPref(context, "RATE_DIALOG_APP_LAUNCH_COUNT", 1)
        PreferenceStore.writeLongPref(context, "RATE_DIALOG_APP_FIRST_LAUNCH_DATE", System.currentTimeMillis() - 86400000)
        start()
        val dialog = rateDialog()!!
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.rate_App_RateNow).performClick()
        // The rated flag is stored as the string True.
        assertEquals("True", PreferenceStore.readStringPref(context, "RATE_DIALOG_RATED"))
        // Rate Now opens the store page for the app's package.
        assertEquals("market://details?id=com.welteza.deviceinfo", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(!dialog.isShowing)
        reopen()
        // The same dismissed dialog is still the latest, so no new one appeared after rating.
        assertEquals(dialog, rateDialog())
    }

    @Test
    fun rateDialog_waitsForTwoLaunchesAndADay_laterAsksAgain_noThanksStops() {
        start()
        // The first start records its launch time.
        val first = PreferenceStore.readLongPref(context, "RATE_DIALOG_APP_FIRST_LAUNCH_DATE")
        assertTrue(first != 0L)
        reopen()
        // Second launch, but less than a day after the first: no dialog.
        assertNull(rateDialog())
        assertEquals(2, PreferenceStore.readLongPref(context, "RATE_DIALOG_APP_LAUNCH_COUNT"))
        // Moves the first launch a day back, so the next launch qualifies.
        PreferenceStore.writeLongPref(context, "RATE_DIALOG_APP_FIRST_LAUNCH_DATE", first - 86400000)
        reopen()
        val later = rateDialog()!!
        // Later stores the remind flag and closes the dialog.
        later.findViewById<Button>(R.id.rate_App_LaterButton).performClick()
        assertEquals("True", PreferenceStore.readStringPref(context, "RATE_DIALOG_REMIND_ME_AGAIN"))
        assertTrue(!later.isShowing)
        reopen()
        // The next launch shows a new dialog.
        val noThanks = rateDialog()!!
        assertTrue(noThanks != later && noThanks.isShowing)
        noThanks.findViewById<Button>(R.id.rate_App_NoThanksButton).performClick()
        assertEquals("True", PreferenceStore.readStringPref(context, "RATE_DIALOG_DONT_SHOW_AGAIN"))
        reopen()
        // After No Thanks, no newer dialog appears.
        assertEquals(noThanks, rateDialog())
        // Five openings in all, yet the count is 4: the opening after No Thanks was not counted.
        assertEquals(4, PreferenceStore.readLongPref(context, "RATE_DIALOG_APP_LAUNCH_COUNT"))
    }
}
