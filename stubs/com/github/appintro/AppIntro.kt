// Stand-in for com.github.appintro.AppIntro (the AppIntro library, which is not served): an activity
// that shows the slides added with addSlide one at a time, with Skip, Next and Done buttons.
package com.github.appintro

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * Its view is built in code: a FrameLayout holding the current slide, above a row of Skip, Next
 * and Done buttons. The buttons' ids are in [SKIP_BUTTON_ID], [NEXT_BUTTON_ID] and
 * [DONE_BUTTON_ID] (e.g. `activity.findViewById<Button>(AppIntro.NEXT_BUTTON_ID).performClick()`);
 * their texts are "Skip", "Next" and "Done". Skip and Next show before the last slide, Done only on
 * it. The first slide shows in onPostCreate, so slides added in onCreate are shown.
 */
abstract class AppIntro : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    private var current = 0
    private var transformer: AppIntroPageTransformerType? = null
    private var buttonsEnabled = true
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button
    private lateinit var doneButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = savedInstanceState?.getInt(KEY_CURRENT) ?: 0
        skipButton = button("Skip", SKIP_BUTTON_ID) { onSkipPressed(slides.getOrNull(current)) }
        nextButton = button("Next", NEXT_BUTTON_ID) { goToNextSlide() }
        doneButton = button("Done", DONE_BUTTON_ID) { onDonePressed(slides.getOrNull(current)) }
        val buttonRow = LinearLayout(this)
        buttonRow.addView(skipButton)
        buttonRow.addView(nextButton)
        buttonRow.addView(doneButton)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(FrameLayout(this).apply { id = CONTAINER_ID }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(buttonRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        setContentView(root)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (slides.isNotEmpty()) showCurrentSlide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURRENT, current)
    }

    private fun button(label: String, viewId: Int, onClick: () -> Unit): Button {
        val button = Button(this)
        button.id = viewId
        button.text = label
        button.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        button.setOnClickListener { onClick() }
        return button
    }

    private fun showCurrentSlide() {
        val transaction = supportFragmentManager.beginTransaction()
        if (transformer != null) transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(CONTAINER_ID, slides[current]).commitNow()
        updateButtons()
    }

    private fun updateButtons() {
        val last = current == slides.size - 1
        skipButton.visibility = if (buttonsEnabled && !last) View.VISIBLE else View.GONE
        nextButton.visibility = if (buttonsEnabled && !last) View.VISIBLE else View.GONE
        doneButton.visibility = if (buttonsEnabled && last) View.VISIBLE else View.GONE
    }

    /** Slides show in the order they are added. */
    protected fun addSlide(fragment: Fragment) {
        slides.add(fragment)
    }

    /** Shows the next slide; on the last slide it stays (Done ends the intro there). */
    protected fun goToNextSlide() {
        if (current >= slides.size - 1) return
        val oldFragment = slides[current]
        current++
        showCurrentSlide()
        onSlideChanged(oldFragment, slides[current])
    }

    protected fun setTransformer(transformer: AppIntroPageTransformerType) {
        this.transformer = transformer
    }

    protected fun showStatusBar(show: Boolean) {
        if (show) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /** With false, no Skip, Next or Done button shows. */
    protected fun setButtonsEnabled(enabled: Boolean) {
        buttonsEnabled = enabled
        updateButtons()
    }

    protected open fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {}

    protected open fun onSkipPressed(currentFragment: Fragment?) {}

    protected open fun onDonePressed(currentFragment: Fragment?) {}

    companion object {
        private const val KEY_CURRENT = "appintro_current_slide"
        private val CONTAINER_ID = View.generateViewId()
        @JvmField val SKIP_BUTTON_ID = View.generateViewId()
        @JvmField val NEXT_BUTTON_ID = View.generateViewId()
        @JvmField val DONE_BUTTON_ID = View.generateViewId()
    }
}
