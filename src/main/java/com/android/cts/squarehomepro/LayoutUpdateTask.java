/*
 * Runnable that asks the ImageGridFragment to request focus for its grid when run.
 */
package com.android.cts.squarehomepro;

public final class LayoutUpdateTask
implements Runnable {
  public final ImageGridFragment fragment;

  public LayoutUpdateTask(ImageGridFragment fragment) {
    this.fragment = fragment;
  }

  public final void run() {
    this.fragment.requestGridFocus();
  }
}
