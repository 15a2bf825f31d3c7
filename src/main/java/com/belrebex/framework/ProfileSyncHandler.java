/*
 * Receives the result of a profile sync request with code 1005 and brings the returned profile
 * into the game's files. importProfile unzips the data into a cache staging folder and records the
 * pending transfer in default shared preferences. applyPendingProfile reads that record, copies
 * the staged save folders into the app's feral_app_support directory, deletes the staging folder
 * and clears the record. pendingCount counts outstanding results, and pendingCallback runs once
 * when the count reaches zero.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public abstract class ProfileSyncHandler implements FeralGameActivity.ActivityResultListener {
    
    /**
     * applyPendingProfile does nothing while this is null, because no pending record is read.
     */
    public FeralGameActivity gameActivity;
    /**
     * Must be set before onResult imports, since importProfile uses it for the content resolver
     * and cache directory.
     */
    public Activity activity;
    public Runnable pendingCallback;
    /**
     * Lowered by one for every 1005 result, whether or not the import worked.
     */
    public volatile int pendingCount;
    
    public final boolean importProfile(Uri sandboxed, String fileType) {
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream dataStream = resolver.openInputStream(sandboxed)) {
            
            // Only the "profile" type is handled; other types or a null stream fall through and
            // return false.
            if (dataStream != null && fileType.equals("profile")) {
                File targetDir = activity.getCacheDir();
                targetDir = new File(targetDir, "_sync_" + fileType);
        
                // An earlier staged copy is removed first so its files cannot mix with the new
                // archive.
                if (targetDir.exists()) {
                    Utilities.Files.deleteRecursively(targetDir);
                }
        
                // The pending record is written only after the folder was created and the whole
                // zip extracted.
                if (targetDir.mkdir() && Utilities.Files.extractZipStream(targetDir, dataStream)) {
                    //Remember which transfer is pending
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                    prefs.edit().putString("PendingProfileTransfer", fileType).apply();
        
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Applies a staged profile that a transfer left pending: copies it into feral_app_support,
     * then clears the staged folder and the pref.
     */
    public final void applyPendingProfile() {
        String token = null;
        if (gameActivity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gameActivity.getBaseContext());
            token = prefs.getString("PendingProfileTransfer", null);
        }

        if (token != null && token.equals("profile")) {
            File sourceRoot = gameActivity.getCacheDir();
            sourceRoot = new File(sourceRoot, "_sync_" + token);
            File destinationRoot = gameActivity.getExternalFilesDir("feral_app_support");

            //Sync entries plus every save location that is not already below one of them
            SaveSyncManager saveManager = gameActivity.driveSync;
            ArrayList<SaveSyncManager.Transfer> entries = saveManager.uploads;
            HashMap<?, SaveSyncManager.SaveLocation> locations = saveManager.locations;
            // The list starts with every upload's externalPath, then adds each save location whose
            // feral_app_support path is not already under a listed one, so nested folders are not
            // copied twice. For example, an upload "feral_app_support/VFS" covers a location
            // prefix "VFS/saves".
            ArrayList<String> outerPaths = new ArrayList<>(locations.size() + entries.size());
            for (SaveSyncManager.Transfer entry : entries) {
                outerPaths.add(entry.externalPath);
            }
            for (SaveSyncManager.SaveLocation location : locations.values()) {
                String locationPath = "feral_app_support/" + location.remotePrefix;
                boolean covered = false;
                for (String outerPath : outerPaths) {
                    if (locationPath.startsWith(outerPath)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    outerPaths.add(locationPath);
                }
            }
            
            for (String relative : outerPaths) {
                // Only paths inside feral_app_support are copied; 18 is the length of
                // "feral_app_support/", so "feral_app_support/VFS" becomes "VFS" and is resolved
                // against both roots.
                if (relative.startsWith("feral_app_support/")) {
                    relative = relative.substring(18);
                    File source = new File(sourceRoot, relative);
                    File destination = new File(destinationRoot, relative);
                    
                    Utilities.Files.copyRecursively(source, destination);
                    // Each copied subtree is deleted from staging, and the whole staging folder is
                    // removed afterwards to catch anything left.
                    Utilities.Files.deleteRecursively(source);
                }
            }
            
            Utilities.Files.deleteRecursively(sourceRoot);
        }

        // The record is removed for any token, even an unsupported type, so each record is acted
        // on only once.
        if (token != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gameActivity.getBaseContext());
            prefs.edit().remove("PendingProfileTransfer").apply();
        }
    }
    
    @Override
    public final void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1005) {
            return;
        }
        
        if (resultCode == Activity.RESULT_OK && data != null) {
            int intentType = data.getIntExtra(Intent.EXTRA_INTENT, 0);
            String fileType = data.getStringExtra(Intent.EXTRA_TEXT);
            
            String targetAction = "android.intent.action.SYNC";
            
            // Only type 1 results with the SYNC action, a content scheme and a non-empty file type
            // are imported; anything else is ignored.
            if (intentType == 1 && data.getAction().equals(targetAction) && data.getScheme().equals(ContentResolver.SCHEME_CONTENT) && fileType != null && !fileType.isEmpty()) {
                Uri sandboxed = data.getData();
                sandboxed.toString();
                
                if (importProfile(sandboxed, fileType)) {
                    applyPendingProfile();
                }
            } else {
                data.getAction();
                Objects.toString(data.getData());
            }
        }
        
        pendingCount--;
        
        // The callback runs once, when this result brings the count exactly to zero, and is then
        // cleared.
        if (pendingCount == 0 && pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }
}
