package app.drive;

import app.tasks.OnSuccessListener;

/**
 * Failures are discarded without logging; this listener is attached to duplicate-folder cleanup.
 */
public final class IgnoreErrorListener implements OnSuccessListener {
    @Override
    public void onFailure(Exception e) {
    }
}
