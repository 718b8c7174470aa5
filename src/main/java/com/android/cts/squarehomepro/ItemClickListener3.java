/*
 * Binds one AppInfo to a click listener, so a click calls AppDrawerView.showItemMenuEvent with
 * that app and the clicked view.
 */
package com.android.cts.squarehomepro;

public final class ItemClickListener3 implements android.view.View.OnClickListener {
    public final com.android.cts.squarehomepro.AppDrawerView owner;
    public final com.android.cts.squarehomepro.AppInfo item;

    public ItemClickListener3(com.android.cts.squarehomepro.AppDrawerView owner, com.android.cts.squarehomepro.AppInfo item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(android.view.View view) {
        this.owner.showItemMenuEvent(this.item, view);
    }

}
