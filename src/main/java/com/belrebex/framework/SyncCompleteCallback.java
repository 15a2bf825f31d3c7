/*
 * Runs after a sync's downloads: unless cancelled, it unpacks every transfer with conflicts
 * allowed, then ends the sync at the host unless a conflict awaits the player.
 */
package com.belrebex.framework;

import app.tasks.Continuation;
import app.tasks.Request;

public final class SyncCompleteCallback implements Continuation {
    public final SaveSyncManager owner;

    public SyncCompleteCallback(SaveSyncManager saveSyncManager) {
        owner = saveSyncManager;
    }

    @Override
    public final Object then(Request request) {
        if (!owner.cancelled) {
            owner.processTransfers(true);

            if (!owner.changed && owner.host != null) {
                owner.host.finishDriveSync();
            }
        }

        return null;
    }
}
