/*
 * An IllegalStateException subtype that carries a message and its causing exception.
 */
package app.tasks;

public final class TaskStateException extends IllegalStateException {
    public static final int DEFAULT_CODE = 0;

    public TaskStateException(String message, Exception cause) {
        super(message, cause);
    }
}
