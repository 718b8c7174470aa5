/*
 * Keeps up to 10 spare AppTile views for reuse: release resets a detached tile and stores it,
 * obtain hands one out or builds a new one, and a task on a TaskQueue adds a fresh tile whenever
 * obtain leaves the pool empty. The refill goes through the synchronized release.
 */
package com.android.cts.squarehomepro;

import android.content.Context;

import app.display.TaskQueue;

import java.util.LinkedList;

class TileViewPool
{
   private final int maxSize;
   private Context context;
   private LinkedList<AppTile> views;
   private TaskQueue scheduler;
   private TaskQueue.Task poolListener;

   TileViewPool(final android.app.Activity context)
   {
      this.maxSize = 10;
      views = new LinkedList<AppTile>();
      scheduler = new TaskQueue(1);
      this.context = context;
      poolListener = new TaskQueue.Task()
      {
         @Override
         public void execute()
         {
            // Each run adds at most one tile, and a tile that fails to build leaves the pool
            // unchanged.
            if (views.size() < 10) {
               try {
                  release(new AppTile(context));
               } catch (Exception ex) {

               }
            }
         }

         @Override
         public void run()
         {
         }
      };
      scheduler.add(poolListener);
   }

   synchronized void release(AppTile view)
   {
      // Tiles still attached to a parent or already pooled are refused, so the list never holds
      // one view twice.
      if (views.size() >= 10 || view.getParent() != null || views.contains(view)) {
         return;
      }
      views.add(view);
      view.resetAll();
      view.setVisibility(android.view.View.VISIBLE);
      view.clearAnimation();
      view.setAlpha(1.0f);
      view.setChecked(false);
      view.setShowMatchedLabel(false);
      view.setTvIconEnabled(false);
      view.setClickable(true);
      view.setLongClickable(true);
      view.setFocusable(true);
   }

   synchronized AppTile obtain()
   {
      try {
         if (views.size() == 0) {
            return new AppTile(context);
         }
         // A tile that is null or has gained a parent since release is dropped, and obtain
         // recurses until it finds a usable tile or builds a new one.
         AppTile view = views.remove(0);
         if (view != null && view.getParent() == null) {
            return view;
         } else {
            return obtain();
         }
      }
      finally {
         // Runs on every return path, so an emptied pool is always queued for refill.
         if (views.size() == 0) {
            scheduler.add(poolListener);
         }
      }
   }
}
