package app.model;

/**
 * The value type kept in StateHolder's slot.
 */
public interface SaveState {
}
