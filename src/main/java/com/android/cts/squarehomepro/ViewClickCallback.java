package com.android.cts.squarehomepro;

import android.view.View;

public final class ViewClickCallback implements View.OnClickListener {
    public final ContactsView contactsView;

    public ViewClickCallback(ContactsView contactsView) {
        this.contactsView = contactsView;
    }

    @Override
    public final void onClick(View view) {
        this.contactsView.showMainMenuFor(view);
    }
}
