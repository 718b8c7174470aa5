/*
 * Adapts a ResultHost result callback to LaunchTargetHelper: each delivered result, with its two
 * int values and intent, is passed together with the stored target callback to onShortcutPicked.
 */
package com.android.cts.squarehomepro;

import android.content.Intent;

import app.result.ResultHost;

public final class ActivityResultForwarder2 implements ResultHost.ResultCallback {
    public final LaunchTargetHelper.TargetCallback targetCallback;

    public ActivityResultForwarder2(LaunchTargetHelper.TargetCallback targetCallback) {
        this.targetCallback = targetCallback;
    }

    @Override
    public final void onResult(ResultHost resultHost, int i, int i2, Intent intent) {
        LaunchTargetHelper.onShortcutPicked(this.targetCallback, resultHost, i, i2, intent);
    }
}
