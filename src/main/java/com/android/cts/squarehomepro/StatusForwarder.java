/*
 * Text result callback that sets each received string as the divider text of the captured
 * DividerTile.
 */
package com.android.cts.squarehomepro;

public final class StatusForwarder implements CommonUtils.TextResultListener {
    public final DividerTile dt;

    public StatusForwarder(DividerTile dt) {
        this.dt = dt;
    }

    @Override
    public final void onResult(String result) {
        this.dt.setDividerText(result);
    }
}
