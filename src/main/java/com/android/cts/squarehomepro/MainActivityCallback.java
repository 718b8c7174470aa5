/*
 * Path callback that, once a path string is picked, calls renameItem on the stored AppInfo with
 * the stored MainActivity and the picked string.
 */
package com.android.cts.squarehomepro;

public final class MainActivityCallback implements MainActivity.PathCallback {
    public final AppInfo appInfo;
    public final MainActivity mainActivity;

    public MainActivityCallback(AppInfo appInfo, MainActivity mainActivity) {
        this.appInfo = appInfo;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onPathPicked(String str) {
        this.appInfo.renameItem(this.mainActivity, str);
    }
}
