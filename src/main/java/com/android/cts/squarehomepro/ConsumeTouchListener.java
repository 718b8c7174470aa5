/*
 * Stateless touch listener shared through INSTANCE; each touch goes to TagPopupLayout.access$1200,
 * whose return value decides whether the event is consumed.
 */
package com.android.cts.squarehomepro;

public final class ConsumeTouchListener implements android.view.View.OnTouchListener
{
   public static final ConsumeTouchListener INSTANCE = new ConsumeTouchListener();

   private ConsumeTouchListener()
   {
   }

   @Override
   public boolean onTouch(android.view.View view, android.view.MotionEvent event)
   {
      return TagPopupLayout.access$1200(view, event);
   }
}
