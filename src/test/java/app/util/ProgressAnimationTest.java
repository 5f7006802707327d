/*
 * Calls ProgressAnimation's transformation step directly, without running an animation, and reads
 * the horizontal bar's progress after each call.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.view.animation.Transformation;
import android.widget.ProgressBar;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 21: the bar follows start + (end - start) * interpolatedTime, cut to an int. */
@RunWith(RobolectricTestRunner.class)
public class ProgressAnimationTest {
    @Test
    public void applyTransformation_interpolatesLinearlyAndTruncates() {
        ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        new ProgressAnimation(bar, 20f, 80f).applyTransformation(0.5f, new Transformation());
        assertEquals(50, bar.getProgress());
        // 0 + 99.8 × 0.5 = 49.9, which becomes 49 rather than rounding up to 50.
        new ProgressAnimation(bar, 0f, 99.8f).applyTransformation(0.5f, new Transformation());
        assertEquals(49, bar.getProgress());
        // At time 1 the end value, 75, is reached exactly.
        new ProgressAnimation(bar, 0f, 75f).applyTransformation(1f, new Transformation());
        assertEquals(75, bar.getProgress());
    }
}
