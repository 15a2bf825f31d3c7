/*
 * Turns each item that listChildren reports into a DriveFile under the listing task's folder,
 * reading back the ETAG and SAVE_TYPE properties that buildMetadata writes, and appends it to the
 * task's result list.
 */
package app.drive;

import app.drive.DriveTaskBase.DriveFileBase;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

public final class EntryCollector implements DriveSaveStore.ListCallback {
    public final ArrayList<DriveFileBase> list;
    public final ListEntriesTask task;

    public EntryCollector(ListEntriesTask task, ArrayList<DriveFileBase> list) {
        this.task = task;
        this.list = list;
    }

    @Override
    public void onEntry(File entry) {
        // Items without appProperties (such as subfolders) are not save entries.
        final var properties = entry.getAppProperties();
        if (properties == null) {
            return;
        }
        final var found = this.task.owner.store().new DriveFile(
                entry.getId(), this.task.owner, entry.getName(),
                properties.get("ETAG"),
                properties.get("SAVE_TYPE"));
        // Caches under the lookup's key followed by its name, the way findEntries reads them; for
        // example, key "auto" and name "s1" give "autos1".
        this.task.owner.cachedEntries.put(
                this.task.key + this.task.name, found);
        this.list.add(found);
    }
}
