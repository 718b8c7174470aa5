/*
 * Holds an image holder, a target ImageView, an action and an item index, all fixed at
 * construction. When run, it calls loadImage with exactly these arguments, so the load can be
 * handed off as a Runnable.
 */
package com.android.cts.squarehomepro;

import android.widget.ImageView;

public final class ImageLoadTask
  implements Runnable {

  public final MainActivity.ImageHolder imageHolder;
  public final ImageView destinationView;
  public final MainActivity.Action resultAction;
  public final int itemIndex;

  public ImageLoadTask(MainActivity.ImageHolder imageHolder, ImageView imageView, MainActivity.Action action, int itemIndex) {
    super();
    this.imageHolder = imageHolder;
    this.destinationView = imageView;
    this.resultAction = action;
    this.itemIndex = itemIndex;
  }

  public final void run() {
    this.imageHolder.loadImage(this.destinationView, this.resultAction, this.itemIndex);
  }
}
