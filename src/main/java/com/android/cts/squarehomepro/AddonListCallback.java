/*
 * Forwards the items chosen in a selection dialog to AddItemActions, which adds them to the pane
 * as a single tile group.
 */
package com.android.cts.squarehomepro;

import java.util.List;

public final class AddonListCallback implements MainActivity.ItemsCallback {
    public final WorkspaceHost pane;

    public AddonListCallback(final WorkspaceHost pane) {
        this.pane = pane;
    }

    @Override
    public final void onItemsChosen(final List list) {
        AddItemActions.onTileGroupItemsPicked(pane, list);
    }
}
