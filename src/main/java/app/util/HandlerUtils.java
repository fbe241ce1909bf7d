/*
 * Guards against queuing the same runnable twice on one handler; a null handler never allows a
 * post, and below API 29 any non-null handler does.
 */
package app.util;

import android.os.Build;
import android.os.Handler;

public final class HandlerUtils {

    /**
     * Whether the runnable may be posted to the handler: there is a handler and the runnable is
     * not already queued on it (checked from API 29, where Handler.hasCallbacks is public).
     */
    public static boolean canPost(Handler handler, Runnable runnable) {
        return handler != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !handler.hasCallbacks(runnable));
    }
}
