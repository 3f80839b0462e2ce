/*
 * Animates a view turning half a revolution around its vertical axis, switching the ViewFlipper to
 * its next child at the midpoint so the new child appears on the way back. The view is pushed away
 * from the camera until halfway and brought back by the end.
 */
package com.jallerio.neuriohome.utils.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import com.jallerio.neuriohome.utils.CustomAnimation;

public class FlipAnimation extends Animation {

    private ViewFlipper viewFlipper;
    private View fromView;
    private View toView;

    private float centerX;
    private float centerY;
    private Camera camera;
    private float mDepthZ;
    private boolean forward = true;
    private boolean cardFlipped;


    /**
     * Runs for 500 ms with acceleration and deceleration; FLIP_OUT reverses the turn direction.
     */
    public FlipAnimation(ViewFlipper viewFlipper, View fromView, View toView, CustomAnimation.AnimationType animationType) {
        this.viewFlipper = viewFlipper;
        this.fromView = fromView;
        this.toView = toView;
        cardFlipped = false;

        mDepthZ = 280;


        setDuration(500);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());

        if (animationType == CustomAnimation.AnimationType.FLIP_OUT) {
            reverse();
        }
    }


    /**
     * Swaps the two views and clears forward, which flips the sign of the angle in
     * applyTransformation.
     */
    public void reverse() {
        forward = false;
        View switchView = toView;
        toView = fromView;
        fromView = switchView;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division, so an odd width such as 101 gives a center of 50.
        centerX = width / 2;
        centerY = height / 2;
        mDepthZ = 280;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Angle around the y-axis of the rotation at the given time
        // calculated both in radians and degrees.
        final double radians = Math.PI * interpolatedTime;
        // The angle runs from 0 to -180 over the run; adding 180 past halfway makes it jump to +90
        // and return to 0, e.g. t=0.25 gives -45 and t=0.75 gives 45, so the view is never drawn
        // mirrored.
        float degrees = -(float) (180.0 * radians / Math.PI);
        if (interpolatedTime >= 0.5f) {
            degrees = degrees + 180.f;
            // At the midpoint the view is edge-on, so swapping the child is not visible; the flag
            // keeps showNext to a single call during the run.
            if(!cardFlipped) {
                    viewFlipper.showNext();
                    cardFlipped = true;
                }
        }

        if (forward) degrees = -degrees; //determines direction of rotation when flip begins

        final Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        // Depth peaks at 140 (0.5 × 280) at the midpoint and returns to 0 at both ends.
        camera.translate(0, 0, interpolatedTime < 0.5f ? interpolatedTime * mDepthZ : (1 - interpolatedTime) * mDepthZ);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the center to the origin before the camera matrix and back after it makes the
        // view rotate about its own center, not its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
