/*
 * Stateless singleton comparator that casts both arguments to CloudSyncHelper.ContactItem and
 * orders them by CloudSyncHelper.compareItems.
 */
package com.android.cts.squarehomepro;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public static final SortComparator INSTANCE = new SortComparator();

    private SortComparator() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return CloudSyncHelper.compareItems((CloudSyncHelper.ContactItem) obj, (CloudSyncHelper.ContactItem) obj2);
    }
}
