/*
 * Base class for Robolectric tests of the app manager screen. It installs fake launchable packages
 * through the shadow package manager, launches MainActivity, opens the screen from its menu and
 * reads the list back as card views. A test must call open() before any view helper, because
 * open() sets the lateinit controller that activity, view() and counter() read. Loading runs on
 * real background threads, so waitFor() and step() both advance the paused main looper and sleep
 * in real time. setUp() pins the default zone to UTC, and restoreZone() puts back the zone saved
 * when the instance was built.
 */
package app.info.fragments

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.passLicenceCheck
import com.welteza.deviceinfo.activities.MainActivity
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.TimeZone

/** The app manager (jobs.md items 7, 8) over packages the test installs, opened as a user does: MainActivity -> menu. */
@Config(qualifiers = "w400dp-h1600dp")
abstract class AppManagerScreen {
    protected val ctx: Context = RuntimeEnvironment.getApplication()
    protected val pm get() = shadowOf(ctx.packageManager)
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity get() = controller.get()
    /**
     * Captured when the test instance is built, before setUp() switches the default to UTC.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // Shown dates depend on the default zone; with UTC, a date() value at noon never rolls
        // into the day before or after.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        passLicenceCheck(ctx)
        // FileProvider keeps each authority's roots in a static map, but every test gets a new filesDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Noon UTC of the date, as a package's install/update time. */
    protected fun date(y: Int, m: Int, d: Int) = java.time.LocalDate.of(y, m, d).toEpochDay() * 86_400_000L + 43_200_000L

    /** Installs a launchable package (a second launcher activity when [twoLaunchers]). */
    protected fun install(pkg: String, label: String, installed: Long, updated: Long, system: Boolean = false,
                          twoLaunchers: Boolean = false, more: PackageInfo.() -> Unit = {}): PackageInfo {
        // nonLocalizedLabel gives the card its name without resources; flags 0 makes a user app
        // and FLAG_SYSTEM a system app for the type spinner.
        val app = ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = label; flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        // versionName is fixed at 1.2, and [more] is applied after these defaults, so it can
        // override any of them.
        val info = PackageInfo().apply {
            packageName = pkg; versionName = "1.2"; firstInstallTime = installed; lastUpdateTime = updated; applicationInfo = app
        }.apply(more)
        pm.installPackage(info)
        // Each name adds an activity "$pkg.Main" (and "$pkg.Second"); the MAIN/LAUNCHER filter is
        // what makes the package count as launchable.
        for (name in if (twoLaunchers) listOf("Main", "Second") else listOf("Main")) {
            val c = ComponentName(pkg, "$pkg.$name")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        return info
    }

    protected fun uninstall(pkg: String) {
        // Only the Main activity is removed before the package itself.
        pm.removeActivity(ComponentName(pkg, "$pkg.Main"))
        pm.removePackage(pkg)
    }

    protected fun open() {
        // setup() takes the activity through create, start and resume before the menu click.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(activity).clickMenuItem(R.id.menu_app_manager)
        // counter() returns "null" while the counter view is absent, because a null text becomes
        // that string; both values mean the load has not finished.
        waitFor { counter() !in listOf("null", "Loading apps") }
    }

    /** Idles the main thread (20 ms steps) while background work runs, until [done]. */
    protected fun waitFor(done: () -> Boolean) {
        // At most 150 steps, about 3 s of looper time and as much real time; done() is checked
        // after each step, and the failure names the fragment in the main container and the
        // counter text.
        repeat(150) { step(); if (done()) return }
        fail("timed out on " + activity.supportFragmentManager.findFragmentById(R.id.mainActivityFragment) + " " + counter())
    }

    protected fun step() {
        // Idling the main looper only runs posted tasks; the real sleep is what gives background
        // threads time to post them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    protected fun <T : View> view(id: Int): T = activity.findViewById(id)
    protected fun counter() = activity.findViewById<TextView?>(R.id.app_Counter_App_Manager)?.text.toString()
    private fun cards(): List<View> = view<RecyclerView>(R.id.recycler_view_Apps).run {
        // Measuring at the current size and then laying out makes the recycler apply pending
        // adapter changes now, so a search or sort done just before is shown; only laid-out
        // children come back, which the tall screen in @Config makes room for.
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
        (0 until childCount).map { getChildAt(it) }
    }
    protected fun names() = cards().map { it.findViewById<TextView>(R.id.Apk_Name).text.toString() }
    /**
     * Throws NoSuchElementException when no card has that name.
     */
    protected fun card(name: String) = cards().first { it.findViewById<TextView>(R.id.Apk_Name).text == name }

    /** Opens the card's popup menu; returns its item titles and clicks [pick] if given. */
    protected fun popup(name: String, pick: String? = null): List<String> {
        card(name).findViewById<View>(R.id.more_OptionsAppManager).performClick()
        // The popup's ListView is searched for inside the latest popup window's content; the !!
        // fails the test when none is found.
        val list = listIn(shadowOf(ctx as Application).latestPopupWindow.contentView)!!
        val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
        // Clicks at the title's position, using the adapter's id for that position.
        if (pick != null) titles.indexOf(pick).let { list.performItemClick(null, it, list.adapter.getItemId(it)) }
        return titles
    }

    /**
     * Depth-first: the view itself if it is a ListView, otherwise the first ListView found among
     * its children in order; null for any other leaf.
     */
    private fun listIn(v: View): ListView? = v as? ListView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
}
