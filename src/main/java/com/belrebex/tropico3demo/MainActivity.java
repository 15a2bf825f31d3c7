/*
 * Supplies the game-specific answers the FeralGameActivity base asks for: locales, display name,
 * product IDs, the options entry, save-sync locations and a profile exchange before startup.
 * onPreStartup builds a TransferState and registers it both as the startup helper and as the
 * handler for request code 1005. It then sends one SYNC request per installed partner, counting
 * each in pendingCount.
 */
package com.belrebex.tropico3demo;

import android.content.Context;
import android.content.Intent;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.SaveSyncManager;

import java.io.File;
import java.io.FileFilter;

/**
 * The game's activity: what the framework leaves to the game (locales, name, products, saves).
 */
public class MainActivity extends FeralGameActivity {
    @Override
    public String[] getAvailableLocales(Context context) {
        return new String[]{"en_GB", "fr_FR", "de_DE"};
    }

    @Override
    public String getGameName() {
        return getString(R.string.app_name);
    }

    @Override
    public void onGameReady() {
        // The storage permission dialog calls this before onStartupDialog creates the overlay; the
        // startup's own call registers the options then.
        if (overlay != null) {
            getOptionsFragment().addEntry(R.xml.options, "options", 0, R.string.GenericUI_MenuTitleOptions);
        }
    }

    @Override
    public String[] getInAppProductsList() {
        // These IDs are the products billing lists and sells; the billing tests use the same two.
        return new String[]{"expansion_pack", "coins_100"};
    }

    @Override
    public void onSyncManagerReady(SaveSyncManager manager) {
        // The saves folder (feral_app_support/VFS/Local/AppData/ExSaves, Drive folder "Saves") and
        // the preferences folder, kept whole in the app's Drive folder.
        manager.locations.put("Saves", new SaveSyncManager.SaveLocation(getExternalFilesDir(null)));
        // The preferences folder is uploaded as one zip, passed through BackupFileFilter so .etag
        // files stay out.
        manager.uploads.add(new SaveSyncManager.Transfer("feral_drive/preferences.zip", "feral_app_support/preferences",
                true, new BackupFileFilter(), new SaveSyncManager.SyncItem("preferences", null)));
    }

    @Override
    public void onPreStartup() {
        // Applies a profile pushed since the last start, then asks each installed trusted edition
        // for its profile; startup waits for every answer.
        FileTransferActivity.TransferState helper = new FileTransferActivity.TransferState();
        helper.gameActivity = this;
        helper.activity = this;
        helper.applyPendingProfile();
        startupHelper = helper;
        // Registered before any request starts, so every answer under 1005 reaches this helper.
        activityResultHandlers.put(1005, helper);
        for (String partner : helper.getContentReferrers()) {
            Intent request = new Intent("android.intent.action.SYNC").setPackage(partner);
            request.putExtra(Intent.EXTRA_INTENT, 2);
            request.putExtra(Intent.EXTRA_TEXT, "profile");
            request.putExtra(Intent.EXTRA_REFERRER, getPackageName());
            // Only partners that are installed and handle the SYNC action are counted and asked;
            // if none match, nothing is counted or sent.
            if (request.resolveActivity(getPackageManager()) != null) {
                helper.pendingCount++;
                startActivityForResult(request, 1005);
            }
        }
    }

    /** Files of a save folder that are backed up. */
    public static class BackupFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // The .etag files record what was last synced; they are no save data.
            return !file.getName().endsWith(".etag");
        }
    }
}
