/*
 * Layout listener that hands each menu panel whose layout is ready to the tile group's
 * setPopupLayout.
 */
package com.android.cts.squarehomepro;

public final class ModelCallbackForwarder implements MenuPanel.LayoutListener {
    public final TileGroup owner;

    public ModelCallbackForwarder(TileGroup tileGroup) {
        this.owner = tileGroup;
    }

    @Override
    public final void onLayoutReady(MenuPanel menuPanel) {
        this.owner.setPopupLayout(menuPanel);
    }
}
