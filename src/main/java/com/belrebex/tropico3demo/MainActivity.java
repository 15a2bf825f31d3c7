package com.belrebex.tropico3demo;

import android.content.Context;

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
    }

    @Override
    public String[] getInAppProductsList() {
        return new String[]{"expansion_pack", "coins_100"};
    }

    @Override
    public void onSyncManagerReady(SaveSyncManager manager) {
        // TODO(drive): register at least one save location and entry
    }

    @Override
    public void onPreStartup() {
        // TODO(profile): ask the trusted editions for a profile (request 1005)
    }

    /** Files of a save folder that are backed up. */
    public static class BackupFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return true;
        }
    }
}
