/*
 * Orders BaseTile items by passing them to AppSorter.compareItems along with the sort key and
 * direction fixed at construction; both arguments are cast to BaseTile first.
 */
package com.android.cts.squarehomepro;

import java.util.Comparator;

public final class ItemComparator2 implements Comparator {
   public final int sortKey;
   public final int direction;

   public ItemComparator2(final int sortKey, final int direction) {
      super();
      this.sortKey = sortKey;
      this.direction = direction;
   }

   @Override
   public final int compare(final Object o1, final Object o2) {
      return AppSorter.compareItems(this.sortKey, this.direction, (BaseTile)o1, (BaseTile)o2);
   }
}
