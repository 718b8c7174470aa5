package com.android.cts.squarehomepro;

import android.view.View;

/**
 * Click listener that treats any click as the search bar's back action.
 */
public final class ViewClickDelegate implements View.OnClickListener {
    public final SearchBarView searchBarView;

    public ViewClickDelegate(SearchBarView searchBarView) {
        this.searchBarView = searchBarView;
    }

    @Override
    public final void onClick(View view) {
        this.searchBarView.onBackClick(view);
    }
}
