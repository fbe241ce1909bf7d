/*
 * Picks which child of a drawable container to show from the current state. A StatefulState holds
 * one state-set spec per child. On each state change the drawable shows the child with the first
 * matching spec, or else the first child that matches the wildcard state. Drawables built from the
 * same constant state share the spec array until mutate copies it, and setConstantState keeps the
 * typed state field in step with the container state.
 */
package app.drawable;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import androidx.annotation.NonNull;

/**
 * A drawable that shows the child {@link Drawable} whose state set matches its current state.
 */
@SuppressLint("RestrictedAPI")
public class StatefulDrawable extends ContainerDrawable {
    /**
     * Typed view of the container state. It is set only when setConstantState receives a
     * StatefulState, so it stays null after the no-argument constructor until then.
     */
    public StatefulState state;
    /**
     * Guards mutate so that the spec arrays are copied at most once per drawable.
     */
    public boolean mutated;

    public StatefulDrawable(@NonNull final StatefulState newState, final Resources res) {
        super();

        // Wraps the given state in a fresh StatefulState bound to this drawable. This must come
        // before the first lookup, because onStateChange reads state.
        setConstantState(new StatefulState(newState, this, res));

        onStateChange(getState());
    }

    @Override
    public final void applyTheme(@NonNull final Resources.Theme t) {
        super.applyTheme(t);
        onStateChange(getState());
    }

    @Override
    public DrawableContainerState cloneState() {
        return cloneStatefulState();
    }

    @Override
    public void setConstantState(@NonNull final DrawableContainerState newState) {
        containerState = newState;
        final int index = currentIndex;
        if (index >= 0) {
            final Drawable drawable = newState.getChild(index);
            currentDrawable = drawable;
            if (drawable != null) {
                initializeDrawable(drawable);
            }
        }
        lastDrawable = null;
        if (newState instanceof StatefulState) {
            state = (StatefulState) newState;
        }
    }

    // Copies the current state without resources.
    public StatefulState cloneStatefulState() {
        return new StatefulState(state, this, null);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @NonNull
    @Override
    public Drawable mutate() {
        if (!mutated) {
            super.mutate();
            state.mutate();
            mutated = true;
        }
        return this;
    }

    @Override
    public boolean onStateChange(@NonNull final int[] stateSet) {
        final boolean changed = super.onStateChange(stateSet);

        // Children are scanned in order and the first matching spec wins. For example, with specs
        // {pressed} and {}, a pressed state picks index 0 and any other state picks index 1.
        int idx = state.indexOfStateSet(stateSet);
        if (idx < 0) {
            idx = state.indexOfStateSet(StateSet.WILD_CARD);
        }

        // selectDrawable is on the left so that it runs even when the parent already reported a
        // change. If neither lookup matched, -1 is passed on.
        return (selectDrawable(idx) || changed);
    }

    public StatefulDrawable() {}

    public static class StatefulState extends DrawableContainerState {
        public int[][] stateSets;

        public StatefulState(final StatefulState orig,
                             @NonNull final StatefulDrawable drawable,
                             final Resources res) {
            super(orig, drawable, res);

            if (orig != null) {
                // Shares the source's array rather than copying it; mutate replaces it before any
                // edit.
                stateSets = orig.stateSets;
            } else {
                stateSets = new int[drawables.length][];
            }
        }

        @Override
        public void mutate() {
            // Copies the array of state sets and each state set in it.
            int[][] newStateSets = new int[stateSets.length][];
            for (int i = stateSets.length - 1; i >= 0; i--) {
                newStateSets[i] = stateSets[i] != null ?
                        stateSets[i].clone() : null;
            }
            stateSets = newStateSets;
        }

        public final int indexOfStateSet(final int[] stateSet) {
            final int[][] stateSets = this.stateSets;
            final int count = this.childCount;
            for (int i = 0; i < count; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @NonNull
        @Override
        public Drawable newDrawable() {
            // The new drawable wraps this state in yet another StatefulState, so it shares this
            // spec array.
            return new StatefulDrawable(this, null);
        }

        @NonNull
        @Override
        public Drawable newDrawable(final Resources res) {
            return new StatefulDrawable(this, res);
        }

    }
}
