/*
 * Process-wide singleton that runs tasks on the main looper and creates its handler lazily on the
 * first post.
 */
package executor;

import settings.SettingsHolder;

import android.os.Looper;

public final class MainThreadExecutor extends SettingsHolder {
  public static volatile MainThreadExecutor instance;

  public final MainHandlerHolder handlerHolder = new MainHandlerHolder();

  /**
   * Double-checked locking on the volatile field means that threads racing on first use still
   * create only one instance.
   */
  public static MainThreadExecutor getInstance() {
    if (instance != null) {
      return instance;
    }
    synchronized (MainThreadExecutor.class) {
      if (instance == null) {
        instance = new MainThreadExecutor();
      }
    }
    return instance;
  }

  public final void postToMainThread(Runnable runnable) {
    MainHandlerHolder h = handlerHolder;

    // The handler is built once under the holder's lock, and later posts skip the lock entirely.
    if (h.handler == null) {
      synchronized (h.lock) {
        if (h.handler == null) {
          h.handler = MainHandlerHolder.createHandler(Looper.getMainLooper());
        }
      }
    }

    h.handler.post(runnable);
  }
}
