package app.startup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.trace.TraceFlags;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The {@code AppInitializer} performs application component initialization
 * as well as providing access to the initialized components themselves.
 * <p>
 * Components are discovered from a meta-data bundle, see {@link StartupComponent}.
 * <p>
 * Each component is initialized only once and the result of that initialization
 * is made available to all consumers.
 * <p>
 * The order components are initialized in is dependent on the declaration
 * in the {@link StartupComponent#dependencies()} method; a cycle in the
 * dependencies is rejected with an exception.
 */
public final class AppInitializer {
    /**
     * Only the application context is kept (see the constructor), not the Context passed in.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile AppInitializer instance;

    public static final Object lock = new Object();

    public final Context appContext;
    public final HashSet discoveredClasses;
    public final HashMap initialized;

    public AppInitializer(final Context context) {
        this.appContext = context.getApplicationContext();
        this.discoveredClasses = new HashSet();
        this.initialized = new HashMap();
    }

    @NonNull
    public static AppInitializer getInstance(@NonNull final Context context) {
        // Double-checked locking. Because the field is volatile, a thread that reads it outside
        // the lock sees a fully built instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // Only the context from the first call is used; contexts passed in later calls
                    // are ignored.
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Discovers the {@link StartupComponent} classes whose key in {@code metadata}
     * maps to the startup marker, then initializes each of them.
     * <p>
     * All dependent components will also be initialized prior to initializing the target.
     */
    public synchronized void discover(@Nullable final Bundle metadata) {
        final String startupMarker = this.appContext.getString(R.string.startup_marker);
        // Without meta-data there is nothing to discover.
        if (metadata == null) {
            return;
        }

        try {
            // Holds the classes whose initialization is in progress on the current dependency
            // path. It is shared by every top-level initialize call below.
            final HashSet set = new HashSet();
            for (final String key : metadata.keySet()) {
                // A key counts only if its value is a string equal to the marker. Other keys are
                // skipped.
                if (startupMarker.equals(metadata.getString(key, null))) {
                    // A marked key that names no class aborts discovery with StartupException.
                    // Classes that are not StartupComponents are skipped silently.
                    final Class keyClass = Class.forName(key); // throw if missing.
                    if (StartupComponent.class.isAssignableFrom(keyClass)) {
                        this.discoveredClasses.add(keyClass);
                    }
                }
            }
            // discoveredClasses accumulates across calls. Classes that are already initialized
            // return their cached value without running create again.
            final Iterator iter = this.discoveredClasses.iterator();
            while (iter.hasNext()) {
                final Class keyClass = (Class) iter.next();
                initialize(keyClass, set);
            }
        } catch(final ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public final synchronized Object initialize(final Class classKey, final HashSet leaves) {
        boolean trace = TraceFlags.isEnabled();

        try {
            if (trace) Trace.beginSection(classKey.getSimpleName());

            // Meeting a class again while it is still in progress means a dependency cycle.
            if (leaves.contains(classKey)) {
                throw new IllegalStateException("Cannot initialize " +
                        classKey.getName() + ". Cycle detected.");
            }

            if (!this.initialized.containsKey(classKey)) {
                // The class is added before its dependencies run, so a cycle that leads back here
                // is caught above.
                leaves.add(classKey);

                try { // new instance may throw
                // A component must have a no-arg constructor. Any failure in construction,
                // dependencies or create is wrapped as StartupException, including a cycle found
                // in a nested call.
                final Constructor noArgCtor = classKey.getDeclaredConstructor();
                final StartupComponent newComponent = (StartupComponent) noArgCtor.newInstance();

                final List<Class> dependencies = newComponent.dependencies();
                if (!dependencies.isEmpty()) {
                    for (final Class key : dependencies) {
                        if (!this.initialized.containsKey(key)) {
                            initialize(key, leaves);
                        }
                    }
                }
                final Object newValue = newComponent.create(appContext);

                // The class leaves the path and its result is cached only on success. Each class
                // is created at most once per AppInitializer.
                leaves.remove(classKey);
                this.initialized.put(classKey, newValue);
                } catch (final Throwable t) {
                    throw new StartupException(t);
                }
            }
            return this.initialized.get(classKey);
        } finally {
            Trace.endSection();
        }
    }
}
