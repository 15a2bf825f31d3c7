/*
 * Accepts only file names ending in "_core.obb"; a null name is rejected instead of throwing.
 */
package com.belrebex.framework;

import java.io.File;
import java.io.FilenameFilter;

public final class CoreObbFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name != null && name.endsWith("_core.obb");
    }
}
