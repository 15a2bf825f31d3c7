/*
 * Yields a parentless, unnamed DriveFolder whose id is "root", Drive's alias for the account's
 * root folder; sync hangs top-level folders on it.
 */
package app.drive;

import app.drive.DriveSaveStore.DriveFolder;

import java.util.concurrent.Callable;

public final class RootFolderTask implements Callable<DriveFolder> {
    public final DriveFolder entry;

    public RootFolderTask(DriveFolder entry) {
        this.entry = entry;
    }

    @Override
    public DriveFolder call() {
        return entry.store().new DriveFolder("root", null, "");
    }
}
