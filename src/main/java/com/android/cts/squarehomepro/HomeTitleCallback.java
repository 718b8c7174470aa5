/*
 * When a path is picked, stores it as the CompassTile's image path through setImagePath.
 */
package com.android.cts.squarehomepro;

public final class HomeTitleCallback implements MainActivity.PathCallback {

  public final CompassTile home;

  public HomeTitleCallback(CompassTile home) {
    this.home = home;
  }

  public final void onPathPicked(String path) {
    this.home.setImagePath(path);
  }
}
