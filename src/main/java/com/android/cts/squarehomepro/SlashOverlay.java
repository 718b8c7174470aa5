/*
 * Draws a tinted pattern as a border frame over a view while active: draw loads the drawable
 * lazily, paints it across the whole view in an offscreen layer, then clears an inner rectangle
 * inset by 10 dp. The drawable is dropped when inactive or when setColor runs, so the next active
 * draw rebuilds it with the current color. setActive and toggle invalidate the view so that draw
 * runs again.
 */
package com.android.cts.squarehomepro;

public class SlashOverlay
{
   private boolean active;
   private android.graphics.drawable.Drawable pattern;
   private int inset;
   private int color = -16384;

   public void draw(android.view.View view, android.graphics.Canvas canvas)
   {
      if(active) {
         if (pattern == null) {
            pattern = androidx.core.content.ContextCompat.getDrawable(view.getContext(), R.drawable.art_slash_pattern).mutate();
            pattern.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
            inset = (int) CommonUtils.dpToPx(view.getContext(), 10.0f);
         }
         canvas.save();
         float w = (float) view.getWidth();
         float h = (float) view.getHeight();
         // Clearing inside a separate layer erases only the pattern, not the view content already
         // drawn beneath it.
         int saved = canvas.saveLayer(0.0f, 0.0f, w, h, null, 31);
         pattern.setBounds(0, 0, view.getWidth(), view.getHeight());
         pattern.draw(canvas);
         // Clear the inner area so only a border of the pattern remains
         canvas.clipRect(inset, inset, view.getWidth() - inset, view.getHeight() - inset);
         canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
         canvas.restoreToCount(saved);
         canvas.restore();
      }
      else {
         pattern = null;
      }
   }

   public boolean isActive()
   {
      return active;
   }

   public void setActive(android.view.View view, boolean active)
   {
      this.active = active;
      view.invalidate();
   }

   public void setColor(int color)
   {
      this.color = color;
      pattern = null;
   }

   public void toggle(android.view.View view)
   {
      active = !active;
      view.invalidate();
   }
}
