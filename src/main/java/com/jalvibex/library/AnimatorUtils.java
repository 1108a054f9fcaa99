/*
 * Wraps ValueAnimator.getTotalDuration, with the NewApi lint warning suppressed at this one call
 * site.
 */
package com.jalvibex.library;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;

public class AnimatorUtils {
    @SuppressLint("NewApi")
    public static long getAnimatorTotalDuration(ValueAnimator animator) {
        return animator.getTotalDuration();
    }
}
