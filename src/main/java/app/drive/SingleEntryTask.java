/*
 * Answers a cache hit in findEntries with a one-element list holding the cached entry, the same
 * result shape ListEntriesTask returns, without calling Drive.
 */
package app.drive;

import app.drive.DriveTaskBase.DriveFileBase;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class SingleEntryTask implements Callable<ArrayList<DriveFileBase>> {
    public final DriveFileBase cachedEntry;

    public SingleEntryTask(String type, String name, DriveFileBase cachedEntry) {
        this.cachedEntry = cachedEntry;
    }

    @Override
    public ArrayList<DriveFileBase> call() {
        var details = new ArrayList<DriveFileBase>();
        details.add(cachedEntry);
        return details;
    }
}
