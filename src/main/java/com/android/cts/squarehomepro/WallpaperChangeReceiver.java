/*
 * On each broadcast, schedules BaseTile.refreshWallpaperColors two seconds later on the settings
 * handler, using WallpaperHelper's stored activity, so attach must have run first.
 */
package com.android.cts.squarehomepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings2.getInstance(WallpaperHelper.activity)
                .getHandler()
                .postDelayed(() -> BaseTile.refreshWallpaperColors(WallpaperHelper.activity), 2000L);
    }
}
