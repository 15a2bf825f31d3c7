/*
 * Only a namespace for Slot; it has no state or methods.
 */
package app.util;

public final class Registry {
    /**
     * A typed key; each instance is its own slot.
     */
    public static final class Slot<T> {
    }
}
