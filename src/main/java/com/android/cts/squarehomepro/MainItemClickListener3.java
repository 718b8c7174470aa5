/*
 * Forwards an adapter item click to MainActivity.onAppSpinner, putting the Integer array and
 * position fixed at construction before the click's own parent, view, index and id.
 */
package com.android.cts.squarehomepro;

public final class MainItemClickListener3 implements android.widget.AdapterView.OnItemClickListener
{
   public final MainActivity activity;
   public final Integer[] items;
   public final int position;

   public MainItemClickListener3(MainActivity activity, Integer[] items, int position)
   {
      this.activity = activity;
      this.items = items;
      this.position = position;
   }

   @Override
   public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int index, long id)
   {
      activity.onAppSpinner(items, position, parent, view, index, id);
   }
}
