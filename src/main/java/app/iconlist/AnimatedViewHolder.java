package app.iconlist;

import android.view.View;
import android.view.ViewPropertyAnimator;

/** 
 * Holds a view together with its property animator.
*/
public abstract class AnimatedViewHolder {
    /** 
     * A {@link android.view.ViewPropertyAnimator} of the held view, with a
        duration of zero. 
     */
    public final ViewPropertyAnimator animator;
    /** Whether an animation is running; initially false. */
    public boolean animating;
    /** Action for the end of an animation: it ends the running state and applies the final step. */
    public final Runnable endAction;
    /** The view to specifically access for this item. */
    public final View view;

    /**
     * Creates a new instance of the class.
     * @param viewToAnimate The view whose animations this holder runs.
     */
    public AnimatedViewHolder(View viewToAnimate) {
        this.view = viewToAnimate;
        // With duration 0, animations run through this animator jump to their end values until a
        // duration is set again.
        this.animator = this.view.animate().setDuration(0);
        this.animating = false;
        // Created once per holder, after view and animator are assigned, and given this holder.
        this.endAction = () -> {
            animating = false;
            animateStep();
        };
    }

    /**
     * Runs an animation step.
     */
    public abstract void animateStep();
}
