package app.util2;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/** Class objects for internal collections classes. Yes, we're doing reflection. */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class CollectionClasses {
    // The stored class is that of the wrapper Collections returns, so comparing an object's
    // getClass() against it detects such wrappers.
    public static final Class<? extends Collection> unmodifiableCollectionClass =
            Collections.unmodifiableCollection(Collections.emptyList()).getClass();
    public static final Class<? extends Set> unmodifiableSetClass =
            Collections.unmodifiableSet(Collections.emptySet()).getClass();
    public static final Class<? extends Set> abstractSetClass;

    static {
        // Results of these lookups are not kept; only the set class is stored.
        Collections.unmodifiableMap(Collections.emptyMap()).getClass();
        Collections.emptyList().getClass().getSuperclass();
        // Only the superclass of the empty set's class is kept, narrowed to a Set subtype by an
        // unchecked cast.
        abstractSetClass = (Class<? extends Set>) Collections.emptySet().getClass().getSuperclass();
        Collections.emptyMap().getClass().getSuperclass();
    }
}
