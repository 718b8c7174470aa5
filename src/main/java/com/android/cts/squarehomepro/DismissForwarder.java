/*
 * ListPopup dismiss listener that calls restartWallpaper on the captured MainActivity whenever the
 * popup is dismissed.
 */
package com.android.cts.squarehomepro;

import com.ss.view.ListPopup;

public final class DismissForwarder implements ListPopup.DismissListener {
    public final MainActivity owner;

    public DismissForwarder(MainActivity mainActivity) {
        this.owner = mainActivity;
    }

    @Override
    public final void onDismiss() {
        this.owner.restartWallpaper();
    }
}
