package app.tasks;

/**
 * Told of a failure; the name is the one its users know it by.
 */
public interface OnSuccessListener {
    void onFailure(Exception exception);
}
