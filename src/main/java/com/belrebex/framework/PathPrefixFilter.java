/*
 * Accepts a path that lies under basePath joined with any prefix, and also any ancestor of such a
 * path, so a recursive walk can descend to the prefixed folders.
 */
package com.belrebex.framework;

import java.io.File;
import java.io.FileFilter;

public final class PathPrefixFilter implements FileFilter {

    //FileFilter to test that a path either fully matches or begins with a set of base path strings
    public final String[] prefixes;
    public final String basePath;

    public PathPrefixFilter(String[] prefixes, String basePath) {
        this.prefixes = prefixes;
        this.basePath = basePath;
    }

    @Override
    public boolean accept(File pathname) {
        for (String prefix : prefixes) {
            String resolvedPrefix = basePath + "/" + prefix;
            String actual = pathname.getAbsolutePath();

            // For example, with base "/x" and prefix "a/b", "/x/a/b/c" passes the first test and
            // "/x/a" passes the second.
            if (actual.startsWith(resolvedPrefix) || resolvedPrefix.startsWith(actual)) {
                return true;
            }
        }

        return false;
    }
}
