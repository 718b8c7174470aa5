/*
 * A single shared Comparator that casts both arguments to File and leaves the ordering to
 * BackupManagementActivity.compareByModified. Arguments that are not Files throw
 * ClassCastException.
 */
package com.android.cts.squarehomepro;

import java.io.File;
import java.util.Comparator;

public final class NewestFirstComparator implements Comparator {
    public static final NewestFirstComparator INSTANCE = new NewestFirstComparator();

    private NewestFirstComparator() {
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return BackupManagementActivity.compareByModified((File) obj, (File) obj2);
    }
}
