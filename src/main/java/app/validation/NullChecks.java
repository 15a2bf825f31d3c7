/*
 * Static guard that throws NullPointerException carrying the caller's message when a value is
 * null.
 */
package app.validation;

public final class NullChecks {

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
