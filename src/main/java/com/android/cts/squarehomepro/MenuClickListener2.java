package com.android.cts.squarehomepro;

import android.view.View;

import app.display.RepeatingAnimator;

import com.ss.view.MenuLayout;

/**
 * Passes menu close events, with the tile given at construction, to AppDrawerView.runMenuCloseAnimation.
 */
public final class MenuClickListener2 implements MenuLayout.OnMenuCloseListener {
   public final RepeatingAnimator tile;

   public MenuClickListener2(final RepeatingAnimator tile) {
      this.tile = tile;
   }

   @Override
   public final void onClose(final View view) {
      AppDrawerView.runMenuCloseAnimation(this.tile, view);
   }
}
