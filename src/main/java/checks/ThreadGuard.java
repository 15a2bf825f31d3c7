/*
 * Guards work that must stay off the main thread; a thread without a Looper passes, since
 * myLooper() returns null there.
 */
package checks;

import android.os.Looper;

public final class ThreadGuard {
    /**
     * Throws IllegalStateException with the given message when called on the main thread.
     */
    public static void checkNotMainThread(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
