/*
 * Runnable that calls detach on the held menu panel, so the detach can be posted.
 */
package com.android.cts.squarehomepro;

public final class MenuPanelDetachRunnable implements Runnable {
    public final MenuPanel target;

    public MenuPanelDetachRunnable(MenuPanel menuPanel) {
        this.target = menuPanel;
    }

    @Override
    public final void run() {
        this.target.detach();
    }
}
