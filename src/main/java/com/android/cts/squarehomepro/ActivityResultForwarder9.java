/*
 * Forwards an activity result, with the PathCallback captured at construction, to
 * MainActivity.onIconActivityResult so the handler knows which request the result answers; it adds
 * no logic itself.
 */
package com.android.cts.squarehomepro;

import android.content.Intent;

import app.result.ResultHost;

public final class ActivityResultForwarder9 implements ResultHost.ResultCallback {
    public final MainActivity activity;
    public final MainActivity.PathCallback request;

    public ActivityResultForwarder9(MainActivity activity, MainActivity.PathCallback request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void onResult(ResultHost resultHost, int requestCode, int resultCode, Intent data) {
        activity.onIconActivityResult(request, resultHost, requestCode, resultCode, data);
    }
}
