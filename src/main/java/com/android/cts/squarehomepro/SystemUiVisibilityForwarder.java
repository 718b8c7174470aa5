/*
 * System UI visibility listener that passes every new visibility flag value reported by the
 * platform to redrawFor on the MyRootLayout captured at construction.
 */
package com.android.cts.squarehomepro;

import android.view.View;

/** Functional interface forwarder for void View.OnSystemUiVisibilityChangeListener.onSystemUiVisibilityChange(int). */
public final class SystemUiVisibilityForwarder implements View.OnSystemUiVisibilityChangeListener {
    public final MyRootLayout layout;

    public SystemUiVisibilityForwarder(final MyRootLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onSystemUiVisibilityChange(final int visibility) {
        this.layout.redrawFor(visibility);
    }
}
