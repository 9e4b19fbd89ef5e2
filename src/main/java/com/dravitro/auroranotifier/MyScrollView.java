/*
 * A ScrollView that also recognises pinch gestures and applies a zero-length scale animation
 * around the pinch focus, zooming its content between 1x and 10x. Every touch event goes to normal
 * scrolling first, then to a scale detector and a gesture detector.
 */
package com.dravitro.auroranotifier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    /**
     * Kept within [0.1, 1]. The view is drawn at 1/zoomScale, so 1 means no magnification and 0.1
     * means ten times.
     */
    private float zoomScale = 1.0f;

    public MyScrollView(Context ctx, AttributeSet attrs) {

        super(ctx, attrs);

    }

    /**
     * The field initializer runs after the superclass constructor, so getContext() is already
     * available.
     */
    GestureDetector gestureDetector = new GestureDetector(MyScrollView.this.getContext(), new TapGestureListener());
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev)
    {
        // Scrolling and child handling happen first, but their result is ignored. The return value
        // comes from gestureDetector, which is true for down events because onDown returns true.
        super.dispatchTouchEvent(ev);

        // let the scale gesture detector inspect all events.
        scaleDetector.onTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }


    private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Spreading the fingers gives a factor above 1 and lowers zoomScale, which enlarges
            // the content. For example, at zoomScale 1 a factor of 1.25 gives 0.75, animating from
            // 1x to about 1.33x.
            float scale = 1 - detector.getScaleFactor();

            float prevScale = zoomScale;

            zoomScale += scale;

            if (zoomScale < 0.1f) // Minimum scale condition:
                zoomScale = 0.1f;

            if (zoomScale > 1f) // Maximum scale condition:
                zoomScale = 1f;

            // Scales from the previous magnification to the new one around the focus point, so
            // successive steps continue from where the last one ended.
            Animation scaleAnim = new ScaleAnimation(
                    1.0f/prevScale,
                    1.0f/zoomScale,
                    1.0f/prevScale,
                    1.0f/zoomScale,
                    detector.getFocusX(),
                    detector.getFocusY());

            // Zero duration with fillAfter keeps the final transform, making each step an
            // immediate, persistent zoom.
            scaleAnim.setDuration(0);
            scaleAnim.setFillAfter(true);

            startAnimation(scaleAnim);

            return true;

        }

    });

    /**
     * Returning true from onDown keeps the detector tracking the rest of the gesture. Double taps
     * are consumed without any further action.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

}
