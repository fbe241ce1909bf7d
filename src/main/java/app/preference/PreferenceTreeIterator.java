/*
 * Walks a preference tree depth first in pre-order, yielding only preferences whose hasKey() is
 * true. Each advance() pushes a GroupFrame on entering a non-empty group and pops frames as groups
 * run out of children, so the frame chain mirrors the path from the root to current. Iteration
 * ends when current becomes null.
 */
package app.preference;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

public final class PreferenceTreeIterator extends BasePreferenceIterator {
    public PreferenceTreeIterator() {}

    // Depth-first step to the next preference, skipping those for which hasKey() is false
    @Override
    public final void advance() {
        Preference executePreference;
        do {
            Preference current = this.current;
            // A group with children is entered before its siblings, even when hasKey() skipped the
            // group itself.
            PreferenceGroup preferenceGroup = current instanceof PreferenceGroup ? (PreferenceGroup) current : null;
            if (preferenceGroup != null && preferenceGroup.getPreferenceCount() > 0) {
                this.frame = new GroupFrame(this.frame, preferenceGroup);
                this.current = preferenceGroup.getPreference(0);
            } else if (this.frame == null) {
                // No enclosing frame and no children to enter means current was the root or a
                // childless top node, so the walk is over.
                this.current = null;
            } else {
                // Move to the next sibling within the innermost group.
                this.frame.index++;
                while (true) {
                    // An exhausted group pops to its parent and steps past the group there;
                    // finishing the last child of a group at index 1 of its parent resumes at the
                    // parent's index 2, and climbing repeats until a frame has children left or
                    // the root frame is popped.
                    if (this.frame.index >= this.frame.group.getPreferenceCount()) {
                        this.frame = this.frame.parent;
                        if (this.frame != null) {
                            this.frame.index++;
                        }
                        if (this.frame == null) {
                            this.current = null;
                            break;
                        }
                    } else {
                        this.current = this.frame.group.getPreference(this.frame.index);
                        break;
                    }
                }
            }
            // A sibling or child without a key loops again, and a keyless group is still entered
            // on that pass.
            executePreference = this.current;
        } while (executePreference != null && !executePreference.hasKey());
    }
}
