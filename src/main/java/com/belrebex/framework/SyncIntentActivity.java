/*
 * Answers SYNC intents from other apps and finishes at once with a result. Type 1 imports a
 * profile that an allowed caller sends as a content URI, records the pending transfer and brings
 * the game forward. Type 2 zips the VFS and preferences folders of feral_app_support into a cache
 * file and returns a readable FileProvider URI. Type 3 just answers RESULT_OK. Subclasses supply
 * the TransferState that lists allowed callers and performs the import.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.belrebex.tropico3demo.FileTransferActivity;

import java.io.File;
import java.util.Arrays;

public abstract class SyncIntentActivity extends Activity {
    public abstract FileTransferActivity.TransferState getTransferHelper();
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Passing null means no saved state is restored; each launch starts fresh.
        super.onCreate(null);

        FileTransferActivity.TransferState transferHelper = getTransferHelper();
        // Set first because the branches below use transferHelper.activity for preferences, the
        // package manager and files.
        transferHelper.activity = this;

        Intent intent = getIntent();
                Intent resultIntent = null;
                // The result stays RESULT_CANCELED with no data unless a branch below succeeds.
                int result = RESULT_CANCELED;
        
                int intentType = intent.getIntExtra(Intent.EXTRA_INTENT, 0);
                String fileType = intent.getStringExtra(Intent.EXTRA_TEXT);
                // getCallingPackage is non-null only when the caller used startActivityForResult,
                // so a plain startActivity fails the referrer checks.
                String callingPackage = getCallingPackage();
                String targetAction = "android.intent.action.SYNC";
        
                String action = intent.getAction();
                // A different action, or a missing or empty file type, cancels the request.
                if (action.equals(targetAction) && (fileType != null && !fileType.isEmpty())) {
                    if (intentType == 1) {
                        Uri contentUri = intent.getData();
                        Uri sandboxUri = null;
        
                        contentUri.toString();
        
                        String[] targets = transferHelper.getContentReferrers();
                        // Imports only for callers listed by getContentReferrers, and only for
                        // content URIs.
                        if (Arrays.asList(targets).contains(callingPackage)) {
                            if (intent.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                                if (transferHelper.importProfile(contentUri, fileType)) {
                                    sandboxUri = contentUri;
                                }
                            }
                        }
        
                        if (sandboxUri != null) {
                            //Return the content uri to the caller
                            Intent gameIntent = new Intent(targetAction);
                            // The reply carries type 3 and the same URI back to the caller.
                            gameIntent.putExtra(Intent.EXTRA_INTENT, 3);
                            gameIntent.setData(sandboxUri);
                            resultIntent = gameIntent;
        
                            //Remember which transfer is pending
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(transferHelper.activity.getBaseContext());
                            // Recorded so that applyPendingProfile, which reads this key, applies
                            // the staged profile later.
                            prefs.edit().putString("PendingProfileTransfer", fileType).apply();
        
                            //Bring the game activity back to the front
                            Intent game = transferHelper.activity.getPackageManager().getLaunchIntentForPackage(transferHelper.activity.getPackageName());
                            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                            // game instance, bringing that instance to the front.
                            game.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            transferHelper.activity.startActivity(game);
        
                            result = RESULT_OK;
                        }
        
                    } else if (intentType == 2) {
                        Uri file = null;
        
                        String[] targets = transferHelper.getProfileReferrers();
                        if (Arrays.asList(targets).contains(callingPackage)) {
                            if (fileType.equals("profile")) {
                                //Profiles exist in the "VFS" and "preferences" directories of FeralAppSupport
                                File sourceRoot = transferHelper.activity.getExternalFilesDir("feral_app_support");
                                // The filter's base is the parent of feral_app_support, so the
                                // prefixes resolve to that parent plus "/feral_app_support/VFS"
                                // and "/feral_app_support/preferences".
                                File sourceBase = sourceRoot.getParentFile();
        
                                String[] prefixes = new String[2];
                                prefixes[0] = "feral_app_support/VFS";
                                prefixes[1] = "feral_app_support/preferences";
        
                                // An empty or null listing leaves file null, so nothing is zipped
                                // and the request is cancelled.
                                String[] contents = Utilities.Files.listFilesRecursively(sourceRoot, new PathPrefixFilter(prefixes, sourceBase.getAbsolutePath()));
                                if (contents != null && contents.length > 0) {
                                    // Target 2 is the internal_sync cache folder served by
                                    // CacheFileProvider.
                                    File destinationRoot = CacheFileProvider.getCacheSubdir(transferHelper.activity, 2);
                                    File destinationFile = new File(destinationRoot, "profile.zip");
        
                                    if (Utilities.Files.zipFiles(destinationFile, contents, sourceRoot, null, null)) {
                                        file = CacheFileProvider.getShareUri(transferHelper.activity, destinationFile);
                                    }
                                }
                            }
                        }
        
                        if (file != null) {
                            Intent sourceIntent = new Intent(targetAction, file);
                            // The read grant lets the caller open the FileProvider URI without
                            // holding any other permission.
                            sourceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Type 1 and the file type match what ProfileSyncHandler.onResult
                            // requires before it imports a reply.
                            sourceIntent.putExtra(Intent.EXTRA_INTENT, 1);
                            sourceIntent.putExtra(Intent.EXTRA_TEXT, fileType);
                            resultIntent = sourceIntent;
        
                            result = RESULT_OK;
                        }
                    } else if (intentType == 3) {
                        // Type 3 is an acknowledgement and goes through no caller or data checks.
                        result = RESULT_OK;
                    }
                }
        
                // finish runs on every path, so the activity never stays open.
                setResult(result, resultIntent);
                finish();
    }
}
