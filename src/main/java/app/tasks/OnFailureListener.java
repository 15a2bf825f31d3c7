package app.tasks;

/**
 * Told that a request was canceled; the name is the one its users know it by.
 */
public interface OnFailureListener {
    void onCanceled();
}
