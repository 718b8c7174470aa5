/*
 * Pairs a DialogController with the icon array of a shown list, so each item click calls
 * onPickItem with those icons plus the parent, view, position and row id.
 */
package com.android.cts.squarehomepro;

public final class MenuItemSelectionListener implements android.widget.AdapterView.OnItemClickListener {
    public final com.android.cts.squarehomepro.DialogController owner;
    public final Integer[] icons;

    public MenuItemSelectionListener(com.android.cts.squarehomepro.DialogController owner, Integer[] icons) {
        super();
        this.owner = owner;
        this.icons = icons;
    }

    @Override
    public final void onItemClick(android.widget.AdapterView parent, android.view.View view, int position, long id) {
        this.owner.onPickItem(this.icons, parent, view, position, id);
    }

}
