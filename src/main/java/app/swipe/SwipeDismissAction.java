package app.swipe;

import L.ViewUtil;

import M.DismissCallback;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

/** Delegates view dismissal to SwipeDismissBehavior. */
public final class SwipeDismissAction implements DismissCallback {
    public final SwipeDismissBehavior behavior;

    /**
     * Creates a new instance.
     * @param behavior The {@code SwipeDismissBehavior<? extends View>} to
     * dismiss views with.
     */
    public SwipeDismissAction(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    /**
     * Dismisses a swipe-dismissible view by moving it out by its width and
     * making it transparent. The side it moves to depends on the behavior's
     * swipe direction and the view's layout direction.
     *
     * @param view the View to be dismissed
     * @return true if the view could be dismissed, false else
     */
    @Override
    public boolean dismissView(View view) {
        boolean viewDismissed = false;
        // Views the behavior refuses are left untouched and reported as not dismissed.
        if (behavior.canSwipeDismissView(view)) {
            boolean layoutRtl = ViewUtil.Direction.getLayoutDirection(view)
                == View.LAYOUT_DIRECTION_RTL;
            int dir = behavior.swipeDirection;
            int offset;
            // Moves left when the swipe heads to the left edge: start-to-end under RTL or
            // end-to-start under LTR. For width 300, END_TO_START in LTR gives -300. Any other
            // direction setting moves right.
            if (dir == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && layoutRtl
                    || dir == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START
                            && !layoutRtl) {
                offset = -view.getWidth();
            } else {
                offset = view.getWidth();
            }
            // A full width puts the view just outside its old bounds, and alpha 0 hides it.
            view.offsetLeftAndRight(offset);
            view.setAlpha(0);
            viewDismissed = true;
        }
        return viewDismissed;
    }
}
