/*
 * Runnable that makes the FolderView2 refresh its items right away through refreshItemsNow.
 */
package com.android.cts.squarehomepro;

public final class ViewRefreshTask2
  implements Runnable {
  public final FolderView2 target;

  public ViewRefreshTask2(FolderView2 folderView) {
    super();
    target = folderView;
  }

  @Override
  public final void run() {
    this.target.refreshItemsNow();
  }
}
