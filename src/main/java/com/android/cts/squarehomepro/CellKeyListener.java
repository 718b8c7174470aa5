/*
 * Routes key events from a view to PickTypefaceFragment.onKey and returns its result, which tells
 * the framework whether the key was consumed.
 */
package com.android.cts.squarehomepro;

public final class CellKeyListener implements android.view.View.OnKeyListener
{
   public final PickTypefaceFragment owner;

   public CellKeyListener(PickTypefaceFragment owner)
   {
      this.owner = owner;
   }

   @Override
   public boolean onKey(android.view.View view, int keyCode, android.view.KeyEvent event)
   {
      return owner.onKey(view, keyCode, event);
   }
}
