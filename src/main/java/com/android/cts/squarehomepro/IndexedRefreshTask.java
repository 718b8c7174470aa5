/*
 * Runnable that selects the page at the stored index on the PageManagerOverlay; the index is fixed
 * at construction.
 */
package com.android.cts.squarehomepro;

public final class IndexedRefreshTask
  implements Runnable {
  public final PageManagerOverlay target;
  public final int pageIndex;

  public IndexedRefreshTask(PageManagerOverlay overlay, int index) {
    this.target = overlay;
    this.pageIndex = index;
  }

  public final void run() {
    this.target.selectPage(pageIndex);
  }
}
