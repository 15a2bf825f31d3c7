/*
 * Continuation run after a folder sync: it yields the folder when the sync left it with a remote
 * id, otherwise null, which getCloudSession passes on to its callers.
 */
package com.belrebex.framework;

import app.drive.DriveSaveStore;
import app.drive.DriveTaskBase;
import app.tasks.Continuation;
import app.tasks.Request;

public final class SessionMapper implements Continuation {
    public final DriveTaskBase.DriveFolderBase folder;

    public SessionMapper(DriveSaveStore.DriveFolder driveFolder) {
        folder = driveFolder;
    }

    @Override
    public final Object then(Request task) {
        return folder.hasId() ? folder : null;
    }
}
