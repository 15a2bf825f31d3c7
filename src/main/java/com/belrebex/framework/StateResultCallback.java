/*
 * Continuation that stores a successful request's result, cast to DriveFolderBase, as the save
 * location's session; failures leave session unchanged, and it always returns null.
 */
package com.belrebex.framework;

import app.drive.DriveTaskBase;
import app.tasks.Continuation;
import app.tasks.Request;

public final class StateResultCallback implements Continuation {
    public final SaveSyncManager.SaveLocation state;

    public StateResultCallback(SaveSyncManager.SaveLocation state) {
        this.state = state;
    }

    @Override
    public final Object then(Request request) {
        if (request.isSuccessful()) {
            this.state.session = (DriveTaskBase.DriveFolderBase)request.getResult();
        }

        return null;
    }
}
