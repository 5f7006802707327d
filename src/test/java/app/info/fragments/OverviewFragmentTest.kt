package app.info.fragments

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.passLicenceCheck
import com.welteza.deviceinfo.Utilities.InfoUtilities
import com.welteza.deviceinfo.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/** Job 4: the overview screen, opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner::class)
class OverviewFragmentTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun setMemory(totalMb: Long, availMb: Long) {
        val info = ActivityManager.MemoryInfo().apply { totalMem = totalMb shl 20; availMem = availMb shl 20 }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(info)
    }

    /** Idles the main thread while the background load runs, until the RAM usage reads [percent]. */
    private fun waitForRam(activity: MainActivity, percent: String) {
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.findViewById<TextView>(R.id.textView_RamUsageOverview).text.toString() == percent) break
            Thread.sleep(20)
        }
    }

    @Test
    fun overview_showsDeviceMemoryStorageAndCpu_refreshesRam() {
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-G991B")
        setMemory(4000, 1000)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250)
        passLicenceCheck(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.menu_overview)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        waitForRam(activity, "75%")
        assertEquals("Samsung SM-G991B", text(R.id.device_Name_Overview))
        assertEquals("Unsupported v" + Build.VERSION.RELEASE, text(R.id.device_AndroidVersion_Overview))
        assertEquals("75%", text(R.id.textView_RamUsageOverview))
        assertEquals("3.91 GB", text(R.id.Total_RAM_Overview_TV))
        assertEquals("2.93 GB", text(R.id.Used_Ram_Overview_TV))
        assertEquals("1000 MB", text(R.id.Free_Ram_Overview_TV))
        // 1000 blocks of 4096 bytes, 250 of them available.
        assertEquals("75%", text(R.id.textView_StorageUsageOverview))
        assertEquals("3.91 MB", text(R.id.Total_Storage_Overview_TV))
        assertEquals("2.93 MB", text(R.id.Used_Storage_Overview_TV))
        assertEquals("1000 KB", text(R.id.Free_Storage_Overview_TV))
        assertEquals("${Runtime.getRuntime().availableProcessors()}", text(R.id.curr_NoofCores_OverView))
        assertEquals(InfoUtilities.getCpuMinFrequency(), text(R.id.min_ClockSpeed_OverView))
        assertEquals(InfoUtilities.getCpuMaxFrequency(), text(R.id.max_ClockSpeed_OverView))

        // The RAM figures are read again 1200 ms after loading, then every 950 ms.
        setMemory(4000, 2000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals("50%", text(R.id.textView_RamUsageOverview))
        assertEquals(50, activity.findViewById<ProgressBar>(R.id.progressBarRamUsageOverview).progress)
        setMemory(4000, 3000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950))
        assertEquals("25%", text(R.id.textView_RamUsageOverview))
        assertEquals("2.93 GB", text(R.id.Free_Ram_Overview_TV))
        assertEquals("3.91 GB", text(R.id.Total_RAM_Overview_TV))
    }

    @Test
    fun overview_pausedBeforeItsLoadEndsRefreshesOnlyAfterResume() {
        setMemory(4000, 1000)
        passLicenceCheck(context)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(activity).clickMenuItem(R.id.menu_overview)
        activity.supportFragmentManager.executePendingTransactions()
        controller.pause()
        fun ram() = activity.findViewById<TextView>(R.id.textView_RamUsageOverview).text.toString()
        waitForRam(activity, "75%")
        setMemory(4000, 2000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals("75%", ram())
        controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950))
        assertEquals("50%", ram())
    }
}
