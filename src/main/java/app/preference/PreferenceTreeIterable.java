package app.preference;

import androidx.preference.Preference;

import java.util.Iterator;

public final class PreferenceTreeIterable implements Iterable<Preference> {
    public Preference root;
    public PreferenceTreeIterable() {}
    @Override
    public final Iterator<Preference> iterator() {
        Preference root = this.root;
        if (root == null) {
            throw new IllegalStateException();
        }

        PreferenceTreeIterator iterator = new PreferenceTreeIterator();
        iterator.frame = null;

        iterator.current = root;
        // The root is returned first unless hasKey() is false, in which case iteration starts at the
        // next match.
        if (root != null && !root.hasKey()) {
            iterator.advance();
        }
        return iterator;
    }
}
