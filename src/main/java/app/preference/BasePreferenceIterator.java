/*
 * Base for iterators that hand out preferences one at a time. current holds the element next()
 * will return, and next() captures it before advance() moves on, so hasNext() is true exactly
 * while current is non-null.
 */
package app.preference;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BasePreferenceIterator implements Iterator {
    /**
     * One link in a stack of groups being walked, holding the enclosing frame and the index of the
     * child reached in its group.
     */
    public static final class GroupFrame {
        public final GroupFrame parent;
        public int index;
        public final PreferenceGroup group;

        public GroupFrame(GroupFrame parent, PreferenceGroup group) {
            this.parent = parent;
            this.group = group;
            this.index = 0;
        }
    }

    public Preference current;
    public GroupFrame frame;

    public BasePreferenceIterator() {}

    @Override
    public final Object next() {
        Preference current = this.current;
        if (current == null) {
            throw new NoSuchElementException();
        }
        advance();
        return current;
    }

    @Override
    public final boolean hasNext() {
        return current != null;
    }

    public void advance() { throw null; }
}
