/*
 * Stateless file filter, shared through one instance, that accepts a path only when
 * File.isDirectory is true for it. Plain files and missing paths are rejected.
 */
package com.android.cts.squarehomepro;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {
    public static final DirectoryFilter INSTANCE;
    private DirectoryFilter() {

    }

    static {
        INSTANCE = new DirectoryFilter();
    }

    @Override
    public final boolean accept(File file) {
        return file.isDirectory();
    }
}
