/*
 * Animates a ProgressBar from a start value to an end value by linear interpolation, setting the
 * bar's integer progress on each animation frame.
 */
package app.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import kotlin.jvm.internal.Intrinsics;

public final class ProgressAnimation extends Animation{
    private final ProgressBar progressBar;
    private final float startProgress;
    private final float endProgress;

    public ProgressAnimation(ProgressBar progressBar, float startProgress, float endProgress) {
        super();
        this.progressBar = progressBar;
        this.startProgress = startProgress;
        this.endProgress = endProgress;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        Intrinsics.checkNotNullParameter(transformation, "t");
        float progress;
        try {
            super.applyTransformation(interpolatedTime, transformation);
            // For example, start 20, end 80 and interpolatedTime 0.5 give 20 + 60 * 0.5 = 50; the
            // int cast truncates, so 49.9 would show as 49.
            progress = this.startProgress + ((this.endProgress - this.startProgress) * interpolatedTime);
            if (this.progressBar != null) {
                this.progressBar.setProgress((int) progress);
            }
        }catch (Exception exception){
            // On failure jump straight to the final value
            if (progressBar != null){
                progressBar.setProgress((int) endProgress);
            }
        }
    }
}
