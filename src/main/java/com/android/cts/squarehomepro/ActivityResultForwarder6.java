/*
 * Adapts a ResultHost result callback into a call to MainActivity.dispatchResult, passing the
 * stored path callback along with the host, both result codes and the returned intent.
 */
package com.android.cts.squarehomepro;

import android.content.Intent;

import app.result.ResultHost;

public final class ActivityResultForwarder6 implements ResultHost.ResultCallback {
    public final MainActivity.PathCallback owner;

    public ActivityResultForwarder6(MainActivity.PathCallback pathCallback) {
        this.owner = pathCallback;
    }

    @Override
    public final void onResult(ResultHost resultHost, int i, int i2, Intent intent) {
        MainActivity.dispatchResult(this.owner, resultHost, i, i2, intent);
    }
}
