/*
 * Continues the listing of one duplicate folder by moving each found entry into root, the folder
 * sync keeps, and returns a task that combines those moves.
 */
package app.drive;

import app.drive.DriveTaskBase.DriveFileBase;
import app.drive.DriveTaskBase.DriveFolderBase;
import app.tasks.Continuation;
import app.tasks.Request;

import com.belrebex.framework.TaskExecutor.CallableTask;

import java.util.ArrayList;

public final class MergeResultsFunction implements Continuation<ArrayList<DriveFileBase>, Object> {
    public final ArrayList<DriveFolderBase> list;
    public final DriveFolderBase root;
    public final DriveTaskBase owner;

    public MergeResultsFunction(DriveTaskBase owner, ArrayList<DriveFolderBase> list, DriveFolderBase root) {
        this.owner = owner;
        this.list = list;
        this.root = root;
    }

    @Override
    public Object then(Request<ArrayList<DriveFileBase>> task) {
        final ArrayList<CallableTask> tasks = new ArrayList<>();
        // A failed listing joins the combine, so it fails too.
        if (task.isSuccessful() && task.getResult() != null) {
            // An empty folder yields no moves, so combine gets an empty list.
            for (var entry : task.getResult()) {
                // moveTo switches the entry's parent to root at once; its Drive update runs later
                // on the executor.
                var newTask = entry.moveTo(root);
                tasks.add(newTask);
            }
        } else {
            tasks.add((CallableTask) task);
        }
        return owner.combine(tasks);
    }
}
