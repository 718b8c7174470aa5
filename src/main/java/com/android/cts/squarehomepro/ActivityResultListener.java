package com.android.cts.squarehomepro;

/**
 * Passes a result for the captured tile, plus every callback argument, to
 * MainActivity.onApplicationPicked.
 */
public final class ActivityResultListener implements app.result.ResultHost.ResultCallback
{
   public final AppTile target;

   public ActivityResultListener(AppTile target)
   {
      this.target = target;
   }

   @Override
   public void onResult(app.result.ResultHost host, int requestCode, int resultCode, android.content.Intent data)
   {
      MainActivity.onApplicationPicked(target, host, requestCode, resultCode, data);
   }
}
