/*
 * Immutable wrapper around one File; SaveSyncManager hands it to a remote entry's update call.
 */
package com.belrebex.framework;

import java.io.File;

public final class FileHolder {
    public final File file;

    public FileHolder(File file) {
        this.file = file;
    }
}
