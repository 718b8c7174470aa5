/*
 * Relays an activity result to MainActivity.onShortcutResult, adding the AppTile captured at
 * construction so the activity knows which tile the returned shortcut result is meant for.
 */
package com.android.cts.squarehomepro;

import android.content.Intent;

import app.result.ResultHost;

public final class ActivityResultForwarder5 implements ResultHost.ResultCallback {
    public final MainActivity activity;
    public final AppTile item;

    public ActivityResultForwarder5(MainActivity activity, AppTile item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ResultHost host, final int requestCode, final int resultCode, final Intent intent) {
        activity.onShortcutResult(item, host, requestCode, resultCode, intent);
    }
}
