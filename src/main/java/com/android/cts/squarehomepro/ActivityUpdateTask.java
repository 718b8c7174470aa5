/*
 * Runnable that calls onRestartClicked on the MainActivity it was built with, each time it runs.
 */
package com.android.cts.squarehomepro;

public final class ActivityUpdateTask
  implements Runnable {
  public final MainActivity activity;

  public ActivityUpdateTask(MainActivity activity) {
    super();
    this.activity = activity;
  }

  public final void run() {
    activity.onRestartClicked();
  }
}
