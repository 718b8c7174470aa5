/*
 * When items are chosen, calls MenuPanel.removeItems with the list captured at construction
 * followed by the chosen list, so the panel receives both together.
 */
package com.android.cts.squarehomepro;

import java.util.ArrayList;
import java.util.List;

public final class ListCallbackForwarder2 implements MainActivity.ItemsCallback {
    public final MenuPanel handler;
    public final ArrayList selected;

    public ListCallbackForwarder2(MenuPanel handler, ArrayList selected) {
        this.handler = handler;
        this.selected = selected;
    }

    @Override
    public void onItemsChosen(List chosen) {
        handler.removeItems(selected, chosen);
    }
}
