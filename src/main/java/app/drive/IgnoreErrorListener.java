/*
 * A failure listener that does nothing with the exception it receives.
 */
package app.drive;

import app.tasks.OnFailureListener;

public final class IgnoreErrorListener implements OnFailureListener {
    @Override
    public void onFailure(Exception e) {
    }
}
