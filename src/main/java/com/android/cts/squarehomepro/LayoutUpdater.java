/*
 * Runnable that calls updateProgressBar on the captured MultiSelectItemLayout each time it is run.
 */
package com.android.cts.squarehomepro;

public final class LayoutUpdater implements Runnable {
    public final MultiSelectItemLayout layout;

    public LayoutUpdater(MultiSelectItemLayout multiSelectItemLayout) {
        this.layout = multiSelectItemLayout;
    }

    @Override
    public final void run() {
        this.layout.updateProgressBar();
    }
}
