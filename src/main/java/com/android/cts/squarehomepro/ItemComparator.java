/*
 * Singleton comparator that orders BaseTile objects through AppSorter.compareTiles; the private
 * constructor leaves the shared instance as the only one.
 */
package com.android.cts.squarehomepro;

import java.util.Comparator;

public final class ItemComparator implements Comparator<BaseTile> {

    public static final ItemComparator instance = new ItemComparator();
    private ItemComparator() {
    }

    @Override
    public final int compare(BaseTile lhs, BaseTile rhs) {
        return AppSorter.compareTiles(lhs, rhs);
    }

}
