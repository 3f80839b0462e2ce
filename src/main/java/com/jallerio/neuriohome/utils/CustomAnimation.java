/*
 * Static helpers for view animations driven by ValueAnimator update listeners: resizing a card's
 * height, fading a view's alpha, and flipping a ViewFlipper around its Y axis. Each call builds
 * and starts a new animator.
 */
package com.jallerio.neuriohome.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ViewFlipper;

public class CustomAnimation {

    public enum AnimationType {
        EXPAND,
        COLLAPSE,
        FADE_IN,
        FADE_OUT,
        FLIP_IN,
        FLIP_OUT
    }

    /**
     * EXPAND animates from the given height up to the view's content height. COLLAPSE animates
     * from the current measured height down to the given height. Any other type does nothing. The
     * duration is the from-height in dp, taken as milliseconds: 300 px at density 2.0 gives 150
     * ms.
     */
    public static void toggleCard(final View v, final int to, AnimationType type) {
        final int from;
        ValueAnimator animator = null;
        if (type == AnimationType.EXPAND) {
            // Full width as laid out, height as its content needs.
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            from = v.getMeasuredHeight();
        }
        else {
            // For COLLAPSE this is the height from the last measure pass, so the view should
            // already have been laid out.
            from = v.getMeasuredHeight();
        }

        Context context = v.getContext();
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int duration = (int) (from / metrics.density);

        if (type == AnimationType.EXPAND) {
            // Here `to` is the start value and the measured content height is the end value.
            animator = ValueAnimator.ofInt(to, from);
        }
        else if (type == AnimationType.COLLAPSE){
            animator = ValueAnimator.ofInt(from, to);
            // Pins the height to a fixed pixel value before the first frame, so a wrap_content
            // height does not snap during the animation.
            v.getLayoutParams().height = from;
        }

        if (animator != null) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    v.getLayoutParams().height = value;
                    v.requestLayout();
                }
            });

            animator.setInterpolator(new DecelerateInterpolator(1.0f));
            animator.setDuration(duration);
            animator.start();
        }
    }

    public static void fadeInOut(View v, AnimationType type) {
        fadeInOut(v, type, 100);
    }

    /**
     * FADE_OUT sets the view to GONE once alpha reaches exactly 0.0, which the last frame delivers
     * as the end value. FADE_IN only changes alpha, so the view must already be visible.
     */
    public static void fadeInOut(final View v, final AnimationType type, long duration) {
        ValueAnimator animator = null;

        if (type == AnimationType.FADE_IN) {
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        }
        else if (type == AnimationType.FADE_OUT) {
            animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        }

        if (animator != null) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();

                    v.setAlpha(alpha);

                    if (type == AnimationType.FADE_OUT && alpha == 0.0f) {
                        v.setVisibility(View.GONE);
                    }
                }
            });

            animator.setInterpolator(new AccelerateInterpolator(1.0f));
            animator.setDuration(duration);
            animator.start();
        }
    }

    /**
     * Runs in two 100 ms halves. First the current child turns edge-on (0 to 90 degrees for
     * FLIP_IN, 0 to -90 for FLIP_OUT). The flipper then switches to the next child, which turns
     * back in from the opposite edge to 0. Any other type returns without animating.
     */
    public static void flipCard(final ViewFlipper v, final AnimationType type) {
        float from = 0.0f;
        float to = 0.0f;

        if (type == AnimationType.FLIP_IN) {
            from = 0.0f;
            to = 90.0f;
        }
        else if (type == AnimationType.FLIP_OUT) {
            from = 0.0f;
            to = -90.0f;
        }
        else {
            return;
        }

        ValueAnimator forwardAnimator = ValueAnimator.ofFloat(from, to);
        forwardAnimator.setInterpolator(new AccelerateInterpolator(1.0f));
        forwardAnimator.setDuration(100);

        // Starts at the negated end angle, so the new child keeps rotating in the same direction.
        final ValueAnimator reverseAnimator = ValueAnimator.ofFloat(0.0f - to, 0.0f);
        reverseAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
        reverseAnimator.setDuration(100);

        forwardAnimator.addUpdateListener(new CustomUpdateListener(v, to, new Runnable() {
            @Override
            public void run() {
                v.showNext();
                reverseAnimator.start();
            }
        }));
        reverseAnimator.addUpdateListener(new CustomUpdateListener(v, 0.0f, null));

        forwardAnimator.start();
    }

    /**
     * Applies each animated value as the Y rotation. It runs the callback when the value equals
     * the end angle exactly, which happens on the final frame. With a null callback it only
     * rotates.
     */
    public static class CustomUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private float end;
        private ViewFlipper v;
        private Runnable onFinishedRunnable;

        public CustomUpdateListener(ViewFlipper view, float value, Runnable onFinished) {
            end = value;
            onFinishedRunnable = onFinished;
            v = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float rotation = (float) animation.getAnimatedValue();
            v.setRotationY(rotation);

            if (rotation == end && this.onFinishedRunnable != null) {
                this.onFinishedRunnable.run();
            }
        }
    }
}
