/*
 * When a path is picked, sets it as the AppTile's icon path through setIconPath.
 */
package com.android.cts.squarehomepro;

public final class PageTitleCallback implements MainActivity.PathCallback {

  public final AppTile page;

  public PageTitleCallback(AppTile page) {
    super();
    this.page = page;
  }

  public final void onPathPicked(String path) {
    this.page.setIconPath(path);
  }


}
