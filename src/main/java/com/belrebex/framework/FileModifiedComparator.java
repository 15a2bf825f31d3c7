/*
 * Orders files oldest first by modification time, reducing the long difference to its sign so no
 * int cast can overflow.
 */
package com.belrebex.framework;

import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator<File> {
    @Override
    public final int compare(File file1, File file2) {
        long diff = file1.lastModified() - file2.lastModified();
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }
}
