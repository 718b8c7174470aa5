/*
 * Animates a view's position and size inside its parent by rewriting its MarginLayoutParams:
 * leftMargin and topMargin give the top-left corner, width and height the extent. setTargetBounds
 * records the destination and marks it changed; startAnimation then captures the current bounds
 * and posts a step every 8 ms that interpolates between the two over the given duration until the
 * target is reached or time runs out. The getters report target bounds, not current ones, and
 * cancel or applyFinalLayout snap the view straight to the target.
 */
package com.android.cts.squarehomepro;

public class ViewBoundsAnimator
{
   private android.view.View view;
   private int startTop;
   private int startBottom;
   private int startLeft;
   private int startRight;
   private int targetLeft;
   private int targetRight;
   private int targetTop;
   private int targetBottom;
   private android.view.animation.Interpolator interpolator;
   private long startTime;
   private long endTime;
   private boolean changed;
   /**
    * Progress comes from wall-clock time, so a late step jumps ahead instead of slowing the
    * animation. Example: start 0, end 200 and now 50 give progress 0.25, so leftMargin moving from
    * 0 to 100 lands at 25.
    */
   private Runnable animationStep = new Runnable()
   {
      @Override
      public void run()
      {
         android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
         // A view taken out of its parent ends the animation without reposting.
         if (parent == null) {
            return;
         }
         long currentTime = System.currentTimeMillis();
         // Once the duration has passed, the step snaps to the target and does not repost.
         if (currentTime >= endTime) {
            applyFinalLayout();
         }
         else {
            float progress = (float)(currentTime - startTime);
            progress /= (endTime - startTime);
            if (interpolator != null) {
               progress = interpolator.getInterpolation(progress);
            }
            android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = startLeft + Math.round((targetLeft - startLeft) * progress);
            params.topMargin = startTop + Math.round((targetTop - startTop) * progress);
            // Width and height come from the interpolated right and bottom edges minus the new
            // margins, so every edge moves on its own line; e.g. left 0 to 100 and right 100 to
            // 200 at progress 0.5 give left 50, right 150, width 100.
            params.width = startRight + Math.round((targetRight - startRight) * progress) - params.leftMargin;
            params.height = startBottom + Math.round((targetBottom - startBottom) * progress) - params.topMargin;
            parent.updateViewLayout(view, params);
            // The chain stops as soon as rounding lands every edge on its target, even before
            // endTime; otherwise another step runs in 8 ms.
            if (params.leftMargin != targetLeft || params.topMargin != targetTop || params.leftMargin + params.width != targetRight || params.topMargin + params.height != targetBottom) {
               view.postDelayed(this, 8);
               return;
            }
         }
      }
   };

   public ViewBoundsAnimator(android.view.View view)
   {
      this.view = view;
   }

   public void applyFinalLayout()
   {
      android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) view.getLayoutParams();
      // Does nothing while the view has no layout params or has no parent.
      if (params != null && view.getParent() != null) {
         params.leftMargin = targetLeft;
         params.topMargin = targetTop;
         params.width = targetRight - targetLeft;
         params.height = targetBottom - targetTop;
         android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
         parent.updateViewLayout(view, params);
      }
   }

   /**
    * Stops a running animation and puts the view on its targets at once.
    */
   public void cancel()
   {
      // Removing the pending step first keeps it from overwriting the snapped layout afterwards.
      view.removeCallbacks(animationStep);
      applyFinalLayout();
   }

   public int getBottom()
   {
      return targetBottom;
   }

   public void getBounds(android.graphics.Rect bounds)
   {
      bounds.left = targetLeft;
      bounds.top = targetTop;
      bounds.right = targetRight;
      bounds.bottom = targetBottom;
   }

   public int getLeft()
   {
      return targetLeft;
   }

   public int getRight()
   {
      return targetRight;
   }

   public int getTop()
   {
      return targetTop;
   }

   public void setInterpolator(android.view.animation.Interpolator interpolator)
   {
      this.interpolator = interpolator;
   }

   public void setTargetBounds(int left, int top, int right, int bottom)
   {
      // Setting the same target again leaves changed as it was, so a running animation is not
      // restarted by it.
      if (targetLeft == left && targetTop == top && targetRight == right && targetBottom == bottom) {
         return;
      }
      targetLeft = left;
      targetTop = top;
      targetRight = right;
      targetBottom = bottom;
      changed = true;
   }

   public boolean startAnimation(long duration)
   {
      // Returns false without scheduling when detached or already at the target; otherwise it
      // returns true, even if no new target was set and nothing restarts.
      if (view.getParent() == null) {
         return false;
      }
      android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) view.getLayoutParams();
      if (params.leftMargin == targetLeft && params.topMargin == targetTop && params.leftMargin + params.width == targetRight && params.topMargin + params.height == targetBottom) {
         return false;
      }
      // Only a new target resets the clock and start bounds; with changed false, any running
      // animation keeps its old schedule.
      if (changed) {
         startTime = System.currentTimeMillis();
         // A zero duration makes the first step, 8 ms later, find endTime passed and snap, so the
         // progress division never runs with a zero span.
         endTime = startTime + duration;
         startLeft = params.leftMargin;
         startTop = params.topMargin;
         startRight = params.leftMargin + params.width;
         startBottom = params.topMargin + params.height;
         // Any pending step is removed before posting, so only one step chain runs at a time.
         view.removeCallbacks(animationStep);
         view.postDelayed(animationStep, 8);
         changed = false;
      }
      return true;
   }
}
