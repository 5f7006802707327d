/*
 * Robolectric tests that start MainActivity, select the storage (4), network (5), sensors (6) and
 * misc (7) pages of the device info tabs, and check the text each page shows. Each test sets fake
 * device state through Robolectric shadows (StatFs, ConnectivityManager, SensorManager,
 * PackageManager). The network test changes that state after its page is open; the other tests set
 * it before. openTab builds the activity, selects a tab and finds the page in the host's child
 * fragment manager. idle then drives the main looper until a readiness check holds, because the
 * pages fill their views only after background work posts back.
 */
package app.info.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SensorAdapter
import com.google.android.material.tabs.TabLayout
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import com.welteza.deviceinfo.passLicenceCheck
import com.welteza.deviceinfo.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/** Jobs 5e-5h (storage, network, sensors, misc tabs), reached from MainActivity's device info tabs. */
@RunWith(RobolectricTestRunner::class)
class DeviceTabs2Test {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Only the network test uses this, swapping the active network through its shadow.
     */
    private val cm = context.getSystemService(ConnectivityManager::class.java)

    @Before
    fun setUp() {
        // The cast to DeviceInfoFragment in openTab needs device info to be the shown screen.
        // openScreen shows RateAppFragment instead while APP_AUTHORIZATION is "FALSE".
        passLicenceCheck(context)
    }

    /** Builds MainActivity, selects the tab and waits until [ready] holds for its page. */
    private fun openTab(position: Int, ready: (Fragment) -> Boolean = { true }): Fragment {
        // setup() runs the activity through create, start and resume. A null savedInstanceState
        // with no shortcut extra makes onCreate open DeviceInfoFragment.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Because the condition is never true, this runs all 50 rounds, about a second of
        // sleeping, so work launched during onCreate can post its results.
        idle { false }
        val host = activity.supportFragmentManager.findFragmentById(R.id.mainActivityFragment) as DeviceInfoFragment
        host.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(position)!!.select()
        // Moves the main looper clock forward 500 ms, so messages delayed by the tab switch run
        // before the page is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The page is found by the tag "f" plus its position. The !! fails the test at once if the
        // page was not created.
        val page = host.childFragmentManager.findFragmentByTag("f$position")!!
        idle { ready(page) }
        return page
    }

    /**
     * Up to 50 rounds: each round runs the queued main-looper work, returns as soon as until()
     * holds, and otherwise sleeps 20 ms. It never fails by itself; a timeout shows up in the
     * assertions that follow.
     */
    private fun idle(until: () -> Boolean) {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun storageTabShowsInternalSizesAndNoExternalCard() {
        // 4 GiB of 4096-byte blocks, 1 GiB of them available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1048576, 262144, 262144)
        // "-" is the text the size fields hold until the storage figures arrive.
        val page = openTab(4) { it.text(R.id.total_Internal) != "-" }
        assertEquals("4 GB", page.text(R.id.total_Internal))
        assertEquals("3 GB", page.text(R.id.internal_Used))
        assertEquals("1 GB", page.text(R.id.internal_Free))
        // No removable card under /storage: "No", and the external sizes stay "-".
        assertEquals("No", page.text(R.id.external_Storage_Present))
        assertEquals("-", page.text(R.id.total_External))
    }

    @Test
    fun networkTabFollowsConnectivityBroadcasts() {
        // The page opens before any network is set, so every value checked below must come from
        // the connectivity broadcasts.
        val page = openTab(5)
        // The page shows this as "72 Mbps", and the row holding it is visible only while Wi-Fi is
        // connected.
        shadowOf(context.getSystemService(WifiManager::class.java).connectionInfo).setLinkSpeed(72)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Registered receivers get this broadcast when the main looper is idled, which idle() does
        // until the status text changes.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle { page.text(R.id.Connection_Status) == "Connected" }
        assertEquals("Connected", page.text(R.id.Connection_Status))
        assertEquals("WIFI", page.text(R.id.Data_Type))
        assertEquals("WIFI", page.text(R.id.Network_Type))
        assertEquals("Yes", page.text(R.id.Fast_Internet_Connectivity))
        assertEquals("72 Mbps", page.text(R.id.wifi_link_speedtv))
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.linewifilinkspeedLL).visibility)

        // Mobile EDGE: slow, named by its subtype.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED))
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle { page.text(R.id.Data_Type) == "Mobile" }
        assertEquals("Mobile", page.text(R.id.Data_Type))
        // The network type comes from the mobile subtype (EDGE here), and that subtype counts as
        // not fast.
        assertEquals("EDGE", page.text(R.id.Network_Type))
        assertEquals("No", page.text(R.id.Fast_Internet_Connectivity))

        // Offline: dashes, the link speed row hidden, and a tap on the IP shows "-".
        shadowOf(cm).setActiveNetworkInfo(null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle { page.text(R.id.Connection_Status) == "Disconnected" }
        assertEquals("-", page.text(R.id.Data_Type))
        assertEquals(View.GONE, page.requireView().findViewById<View>(R.id.linewifilinkspeedLL).visibility)
        page.requireView().findViewById<View>(R.id.ip_Address_TextView).performClick()
        assertEquals("-", page.text(R.id.ip_Address_TextView))
    }

    /**
     * The new sensor joins the shadow SensorManager's list. It must be added before openTab,
     * because the page reads the list when it loads.
     */
    private fun addSensor(type: Int, name: String) {
        val sensor = ShadowSensor.newInstance(type)
        shadowOf(sensor).setName(name)
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(sensor)
    }

    @Test
    fun sensorTabListsSensorsAndSearchFiltersThem() {
        addSensor(Sensor.TYPE_GYROSCOPE, "BMI160 Gyroscope")
        addSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, "BMI160 Gyroscope Uncalibrated")
        addSensor(Sensor.TYPE_LIGHT, "TMD4903 Light")
        // The page is ready once its adapter has at least one row.
        val page = openTab(6) { (it.requireView().findViewById<RecyclerView>(R.id.sensor_List_RecyclerView).adapter?.itemCount ?: 0) > 0 }
        val list = page.requireView().findViewById<RecyclerView>(R.id.sensor_List_RecyclerView)
        val search = page.requireView().findViewById<EditText>(R.id.search_Box_Sensor)
        assertEquals(3, list.adapter!!.itemCount)
        // The hint holds the sensor count after two leading spaces.
        assertEquals("  3 Sensors Present. Search a Sensor.", search.hint.toString())
        val adapter = list.adapter as SensorAdapter
        // Binds each of the three rows by hand into fresh view holders, so the card texts can be
        // read without relying on RecyclerView layout.
        val cards = (0 until 3).map { adapter.createViewHolder(list, 0).also { h -> adapter.bindViewHolder(h, it) }.itemView }
        fun TextView.str() = text.toString()
        assertEquals(setOf("BMI160 Gyroscope", "BMI160 Gyroscope Uncalibrated", "TMD4903 Light"),
            cards.map { it.findViewById<TextView>(R.id.sensor_Name_Text).str() }.toSet())
        val light = cards.single { it.findViewById<TextView>(R.id.sensor_Name_Text).str() == "TMD4903 Light" }
        // Sensor.TYPE_LIGHT is 5 in the Android API.
        assertEquals("Int Type : 5", light.findViewById<TextView>(R.id.sensor_IntType_Text).str())
        assertEquals("Pressure", InfoUtilities.sensorTypeToString(Sensor.TYPE_PRESSURE))

        // Spaces and case are ignored.
        search.setText("gyro SCOPE unc")
        assertEquals(1, list.adapter!!.itemCount)
        search.setText("barometer")
        assertEquals(0, list.adapter!!.itemCount)
        // An empty query brings back all three rows.
        search.setText("")
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun sensorTabWithNoSensorsShowsTheEmptyView() {
        // No sensors are added, so the page waits for the empty view instead of a list.
        val page = openTab(6) { it.requireView().findViewById<View>(R.id.list_empty_Sensors).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.list_empty_Sensors).visibility)
        // The search box is hidden when there is nothing to search.
        assertEquals(View.GONE, page.requireView().findViewById<View>(R.id.searchsensorLayout).visibility)
    }

    @Test
    fun miscTabShowsTheDeviceFeatures() {
        // The features are stored in the shadow PackageManager before the page opens and reads
        // them.
        val pm = shadowOf(context.packageManager)
        for ((feature, present) in listOf(
            PackageManager.FEATURE_NFC to true, PackageManager.FEATURE_SENSOR_HEART_RATE to false,
            PackageManager.FEATURE_SENSOR_GYROSCOPE to true, PackageManager.FEATURE_SENSOR_BAROMETER to false,
            PackageManager.FEATURE_SENSOR_STEP_COUNTER to false, PackageManager.FEATURE_SENSOR_STEP_DETECTOR to true,
            PackageManager.FEATURE_USB_ACCESSORY to true, PackageManager.FEATURE_USB_HOST to true,
        )) pm.setSystemFeature(feature, present)
        addSensor(Sensor.TYPE_LIGHT, "Light")
        val page = openTab(7) { it.text(R.id.Gyro_TV) != "-" }
        assertEquals(" 1", page.text(R.id.Number_Of_Apps)) // this app: a user app with a launcher activity
        assertEquals("  1", page.text(R.id.Number_Of_Sensors))
        // A pair shows NFC first and the heart-rate sensor second, matching true/false.
        assertEquals("Available/Unavailable", page.text(R.id.NFC_Present_Heart_Rate_Sensor))
        assertEquals("Available", page.text(R.id.Gyro_TV))
        assertEquals("Unavailable", page.text(R.id.Barometer_Sensor))
        // The step counter is false and the step detector is true, giving "Unavailable/Available".
        assertEquals("Unavailable/Available", page.text(R.id.HasStepCounterDetector))
        assertEquals("Available/Available", page.text(R.id.HasUSBHostAccessory))
    }
}
