/*
 * Hands key events on the grid view to TagPopupLayout.onGridKey and returns its answer on whether
 * the key was consumed.
 */
package com.android.cts.squarehomepro;

public final class TagGridKeyListener implements android.view.View.OnKeyListener
{
   public final TagPopupLayout owner;

   public TagGridKeyListener(TagPopupLayout owner)
   {
      this.owner = owner;
   }

   @Override
   public boolean onKey(android.view.View view, int keyCode, android.view.KeyEvent event)
   {
      return owner.onGridKey(view, keyCode, event);
   }
}
