/*
 * Forwards an adapter item click to AppSorter.onItemClicked, putting the Integer array captured at
 * construction first; all other click arguments pass through unchanged.
 */
package com.android.cts.squarehomepro;

public final class GridItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
   public final AppSorter owner;
   public final Integer[] items;

   public GridItemClickListener(AppSorter owner, Integer[] items)
   {
      this.owner = owner;
      this.items = items;
   }

   @Override
   public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id)
   {
      owner.onItemClicked(items, parent, view, position, id);
   }
}
