/*
 * Routes clicks on a view to BaseTile.dispatchMenuClick, together with the tile given at
 * construction.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ViewClickListener2 implements View.OnClickListener {
    public final BaseTile host;

    public ViewClickListener2(BaseTile host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        BaseTile.dispatchMenuClick(host, view);
    }
}
