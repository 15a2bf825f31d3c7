package app.drive;

import app.drive.DriveTaskBase.DriveFolderBase;
import app.tasks.Continuation;
import app.tasks.Request;

import java.util.ArrayList;

/**
 * Deletes every folder after the first once all their entries were moved; index 0 is the copy
 * that sync keeps.
 */
public final class CloseAllFunction implements Continuation<Void, Object> {
    public final ArrayList<DriveFolderBase> list;

    public CloseAllFunction(ArrayList<DriveFolderBase> list) {
        this.list = list;
    }

    @Override
    public Object then(Request<Void> task) {
        // A failed listing or move leaves entries in the duplicates, so none is deleted.
        if (!task.isSuccessful()) {
            return null;
        }
        for (int i = 1; i < list.size(); i++) {
            // The returned delete tasks are not awaited.
            list.get(i).delete();
        }
        return null;
    }
}
