/*
 * Holds one mutable instance in a nested holder class, which is created on first access.
 */
package app.context;

import android.app.Application;

/** Holds the application, set by AICapture when the process starts. */
public final class AppContextHolder {

    public Application application;

    public static final class Holder {
        public static final AppContextHolder INSTANCE = new AppContextHolder();
    }
}
