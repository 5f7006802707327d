package com.welteza.deviceinfo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welteza.deviceinfo.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host, Robolectric, as a launcher would: `mvn -B test -Dtest=AppStart`.
 * It builds SplashActivity, lets its animations and checks run, follows each activity that it
 * starts, and prints the texts that each screen and each dialog shows (PNGs under target/screens/).
 * On LandingPage it presses Skip, then Done, as a user would. It sets no preference and leaves
 * the network as Robolectric has it (connected); the internet probe goes to this machine.
 * The licence stand-in always refuses, so the start ends where the app then goes: the licence
 * screen (or the splash's unlicensed dialog).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        System.setProperty("deviceinfo.probe.host", "127.0.0.1")
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        repeat(4) {
            val next = settle(activity)
            show(activity)
            val intent = next ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            if (cls.simpleName == "LandingPage") {
                settle(activity)
                show(activity)
                click(activity, "Skip")
                click(activity, "Done")
            }
        }
    }

    /** Runs the main looper (and waits for background work) until an activity is started. */
    private fun settle(activity: Activity): Intent? {
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            shadowOf(activity).peekNextStartedActivity()?.let { return shadowOf(activity).nextStartedActivity }
            Thread.sleep(50)
        }
        return null
    }

    private fun click(activity: Activity, text: String) {
        views(activity.window.decorView).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }?.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun show(activity: Activity) {
        show(activity.window.decorView, activity.javaClass.simpleName)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEachIndexed { i, dialog ->
            show(dialog.window!!.decorView, "${activity.javaClass.simpleName}-dialog$i")
        }
    }

    private fun show(root: View, name: String) {
        println("== $name")
        views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.forEach { println("  " + it.text) }
        try {
            val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screens").mkdirs()
            File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Throwable) {
            println("  (no screenshot: $e)")
        }
    }
}
