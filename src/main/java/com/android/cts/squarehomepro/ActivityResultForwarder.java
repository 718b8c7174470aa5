/*
 * Adapts a ResultHost result callback to a static handler in LaunchTargetHelper. It binds the
 * TargetCallback captured at construction so that the handler gets the caller alongside the host,
 * request code, result code and Intent.
 */
package com.android.cts.squarehomepro;

import android.content.Intent;

import app.result.ResultHost;

/**
 * Sends each result, together with the owner, to the static LaunchTargetHelper.onApplicationPicked.
 */
public final class ActivityResultForwarder implements ResultHost.ResultCallback{
    /**
     * Passed through as the first argument on every result; this class does not check it for null.
     */
    public final LaunchTargetHelper.TargetCallback owner;
    public ActivityResultForwarder(LaunchTargetHelper.TargetCallback owner){
        this.owner = owner;
    }
    @Override
    public final void onResult(ResultHost host, int requestCode, int resultCode, Intent data){
        LaunchTargetHelper.onApplicationPicked(owner, host, requestCode, resultCode, data);
    }
}
