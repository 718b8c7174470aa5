/*
 * Runnable that calls CloudSyncHelper.onButtonClick with the index fixed at construction, so the
 * click can be replayed later.
 */
package com.android.cts.squarehomepro;

public final class IndexedTask implements Runnable {
  public final CloudSyncHelper recipient;
  public final int itemIndex;

  public IndexedTask(CloudSyncHelper recipient, int index) {
    this.recipient = recipient;
    this.itemIndex = index;
  }

  public final void run() {
    recipient.onButtonClick(itemIndex);
  }
}
