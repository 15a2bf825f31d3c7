/*
 * Provides the profile-sync handler that SyncIntentActivity uses to answer sync requests.
 * TransferState lists one partner package that may both push a profile here and pull this game's
 * profile.
 */
package com.belrebex.tropico3demo;

import com.belrebex.framework.ProfileSyncHandler;
import com.belrebex.framework.SyncIntentActivity;

/**
 * Answers android.intent.action.SYNC from the other editions of the game (profile export and import).
 */
public class FileTransferActivity extends SyncIntentActivity {

    /**
     * Profile transfers with the trusted editions: the same packages may push a profile to this
     * game and pull this game's profile.
     */
    public static class TransferState extends ProfileSyncHandler {
        /**
         * Both referrer getters return this same array, so a package added here is allowed in both
         * directions.
         */
        public static final String[] PARTNERS = {"com.belrebex.harbourisle"};

        public String[] getContentReferrers() {
            return PARTNERS;
        }

        public String[] getProfileReferrers() {
            return PARTNERS;
        }
    }

    @Override
    public TransferState getTransferHelper() {
        return new TransferState();
    }
}
