/*
 * Pairs the manager and transfer that startSync hands to each remote entry download.
 */
package com.belrebex.framework;

public final class SyncRequest {
    public final SaveSyncManager manager;
    public final SaveSyncManager.Transfer transfer;

    public SyncRequest(SaveSyncManager manager, SaveSyncManager.Transfer transfer) {
        this.manager = manager;
        this.transfer = transfer;
    }
}
