/*
 * Accepts a string when the held set contains it; the set is kept by reference, so later changes
 * to it affect results.
 */
package app.hardware;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

public final class StringSetFilter implements Predicate<String> {
    public final Set<String> names;

    public StringSetFilter(HashSet<String> names) {
        this.names = names;
    }

    @Override
    public final boolean test(String s) {
        return names.contains(s);
    }
}
