/*
 * Owns a list of BaseTile items: replaceItems and recycleAll call onRemoved on the held tiles,
 * drainTo moves them out into a caller's list, and hasOnlyPlainItem checks for a single tile whose
 * type is neither 3 nor 12.
 */
package com.android.cts.squarehomepro;

import java.util.LinkedList;
import java.util.List;

public class ItemList
{
   private LinkedList<BaseTile> items;

   public ItemList()
   {
      this.items = new LinkedList<BaseTile>();
   }

   public boolean hasOnlyPlainItem()
   {
      if (items.size() != 1) {
         return false;
      }
      for(BaseTile item : items) {
         int type = item.getType();
         if (type != 3 && type != 12) {
            continue;
         }
         return false;
      }
      return true;
   }

   public void drainTo(List<BaseTile> list)
   {
      list.addAll(items);
      items.clear();
   }

   public boolean isEmpty()
   {
      return items.size() == 0;
   }

   public void onReset()
   {
   }

   /**
    * Unlike replaceItems, the tiles stay in the list after onRemoved.
    */
   public void recycleAll()
   {
      for(BaseTile item : items) {
         item.onRemoved();
      }
   }

   /**
    * Only the outgoing tiles get onRemoved; the incoming ones are added with no callback.
    */
   public void replaceItems(List<BaseTile> targetItems)
   {
      for(BaseTile item : items) {
         item.onRemoved();
      }
      items.clear();
      items.addAll(targetItems);
   }
}
