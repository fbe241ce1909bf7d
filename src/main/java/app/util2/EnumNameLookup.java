/*
 * Resolves an enum constant from its exact name through a shared cache holding one
 * name-to-constant map per enum class. findByName asks nameCache for the class's map, and on a
 * miss LruCache calls create, which invokes the class's values() method reflectively and builds an
 * unmodifiable map keyed by name(). The cache keeps at most 64 classes, evicting the least
 * recently used.
 */
package app.util2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import androidx.collection.LruCache;

public final class EnumNameLookup {
    public static final EnumNameCache nameCache = new EnumNameCache();

    private static final class EnumNameCache extends LruCache<Class<?>, Map<String, ? extends Enum<?>>> {
        EnumNameCache() {
            super(64);
        }

        @Override
        public final Map<String, ? extends Enum<?>> create(Class<?> enumClass) {
            // Returning null for a non-enum class makes LruCache.get return null without storing
            // anything, so findByName yields null.
            if (enumClass.isEnum()) {
                Method getEnumConstants;
                Enum<?>[] enumConstants;
                try {
                    getEnumConstants = enumClass.getDeclaredMethod("values");
                    enumConstants = (Enum<?>[]) getEnumConstants.invoke(null);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    // Reflection failures are rethrown unchecked, since create declares no
                    // checked exceptions.
                    throw new RuntimeException(e);
                }
                HashMap<String, Enum<?>> mappings = new HashMap<>();
                for (Enum<?> constant : enumConstants) {
                    mappings.put(constant.name(), constant);
                }
                return Collections.unmodifiableMap(mappings);
            }
            return null;
        }
    }

    public static <E extends Enum<E>> E findByName(Class<E> enumClass, String name) {
        if (name == null) {
            return null;
        }
        Map<String, ? extends Enum<?>> mappings = nameCache.get(enumClass);
        if (mappings != null) {
            // An unknown name gives null from the map, and cast passes null through unchanged.
            return enumClass.cast(mappings.get(name));
        } else {
            return null;
        }
    }
}
