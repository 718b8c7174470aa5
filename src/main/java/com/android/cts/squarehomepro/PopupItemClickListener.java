/*
 * Forwards list item clicks to CloudSyncHelper.onFloatingItemClick, together with the icon array
 * captured at construction, the parent, the view, the position and the row id.
 */
package com.android.cts.squarehomepro;

public final class PopupItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final com.android.cts.squarehomepro.CloudSyncHelper owner;
    public final Integer[] icons;

    public PopupItemClickListener(com.android.cts.squarehomepro.CloudSyncHelper owner, Integer[] icons) {
        super();
        this.owner = owner;
        this.icons = icons;
    }

    @Override
    public final void onItemClick(android.widget.AdapterView parent, android.view.View view, int position, long id) {
        this.owner.onFloatingItemClick(this.icons, parent, view, position, id);
    }

}
