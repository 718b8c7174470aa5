/*
 * Adapts a PhotoSlideTile to the ResultHost.ResultCallback interface: each result delivered to
 * onResult is passed unchanged, with its host, request code, result code and data, to the tile's
 * onActivityResult.
 */
package com.android.cts.squarehomepro;

import android.content.Intent;

import app.result.ResultHost;

/** Functional interface forwarder for void ResultHost.ResultCallback.onResult(ResultHost, int, int, Intent). */
public final class ActivityResultForwarder7 implements ResultHost.ResultCallback {
    public final PhotoSlideTile host;

    public ActivityResultForwarder7(final PhotoSlideTile host) {
        this.host = host;
    }

    @Override
    public final void onResult(final ResultHost resultHost, final int requestCode, final int resultCode, final Intent data) {
        this.host.onActivityResult(resultHost, requestCode, resultCode, data);
    }
}
