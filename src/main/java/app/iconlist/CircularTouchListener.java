package app.iconlist;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/** 
 * Helpful for {@link android.view.View.OnTouchListener} implementations.
 *
 *    <p>For instance, in a picture widget, this class would let a click
 *    through only when the touch X/Y coordinates are within the inscribed
 *    circle of the image.</p>
 * 
 * @see CircularTouchHandler
 */
public class CircularTouchListener implements View.OnTouchListener {
    /**
     * Set on ACTION_DOWN and kept for the whole gesture, so later events of that gesture get the
     * same result.
     */
    public boolean outsideTouch;

    /**
     * Creates a new instance with an off outsideTouch state .
     */
    public CircularTouchListener() {
        super();
        this.outsideTouch = false;
    }

    /** 
     * Consumes a gesture that started outside the inscribed circle of the
     * view's bounds.
     * 
     * @param v One of the {@code android.view.View}
     * @param evt Touch event as an{@code MotionEvent}
     * @return Whether the event is consumed.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouch(View v, MotionEvent evt) {
        int action = evt.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            float x = evt.getX();
            float y = evt.getY();
            int w = v.getWidth();
            int h = v.getHeight();

            boolean inBounds = false;

            // A zero-sized view has no circle, so a touch there counts as outside and is consumed.
            if (w > 0 && h > 0) {
                // Normalize the touch to [-1, 1] on both axes
                float left = 2.0f * x / w - 1.0f;
                float top = 2.0f * y / h - 1.0f;

                // Non-square views get an ellipse. With w=100, h=200, touch (50, 0) gives left 0
                // and top -1, sum 1: on the edge, so it is let through.
                inBounds = (left * left + top * top) <= 1.0f;
            }

            this.outsideTouch = !inBounds;
            return this.outsideTouch;
        }
        // The gesture's state is reported until it ends
        boolean wasOutside = this.outsideTouch;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Reset only after being read, so UP or CANCEL is still consumed when the gesture
            // began outside.
            this.outsideTouch = false;
        }
        return wasOutside;
    }
}
