/*
 * Creates fixed folders under the app cache directory and turns files in them into content URIs
 * through the FileProvider whose authority is the package name plus ".FileProvider".
 */
package com.belrebex.framework;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class CacheFileProvider extends FileProvider {

    //FileProvider to handle file uris within the cache directory

    public static File getCacheSubdir(Context context, int target) {
        File targetDir = null;
        // Only targets 0, 1 and 2 choose a folder; any other value returns null.
        if (target == 0)
            targetDir = new File(context.getCacheDir(), "email_attachments");
        else if (target == 1)
            targetDir = new File(context.getCacheDir(), "shared_contents");
        else if (target == 2)
            targetDir = new File(context.getCacheDir(), "internal_sync");
            
        if (targetDir != null && !targetDir.exists()) {
            // A folder that is missing and cannot be created also yields null, so callers must
            // check the result.
            if (!targetDir.mkdirs()) {
                targetDir = null;
            }
        }

        return targetDir;
    }

    public static Uri getShareUri(Context context, File file) {
        Uri shareUri = null;
        
        try {
            String providerName = context.getPackageName() + ".FileProvider";
            shareUri = FileProvider.getUriForFile(context, providerName, file);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return shareUri;
    }

}
