/*
 * Path callback that, once a path string is picked, asks the stored AppDrawerView to run
 * removeFromFolderEvent for the stored AppInfo with that string.
 */
package com.android.cts.squarehomepro;

public final class OwnerCallback implements MainActivity.PathCallback {
    public final AppDrawerView drawerView;
    public final AppInfo appInfo;

    public OwnerCallback(AppDrawerView appDrawerView, AppInfo appInfo) {
        this.drawerView = appDrawerView;
        this.appInfo = appInfo;
    }

    @Override
    public final void onPathPicked(String str) {
        this.drawerView.removeFromFolderEvent(this.appInfo, str);
    }
}
