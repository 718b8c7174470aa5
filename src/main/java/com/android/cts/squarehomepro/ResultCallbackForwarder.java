package com.android.cts.squarehomepro;

/**
 * Adapts a StringCallback to TargetCallback by handing it, with the item, to
 * LaunchTargetHelper.forwardAsString.
 */
public final class ResultCallbackForwarder implements LaunchTargetHelper.TargetCallback {
    public final LaunchTargetHelper.StringCallback listener;

    public ResultCallbackForwarder(LaunchTargetHelper.StringCallback stringCallback) {
        listener = stringCallback;
    }

    @Override
    public final void onResult(PanelItem baseItem) {
        LaunchTargetHelper.forwardAsString(listener, baseItem);
    }
}
