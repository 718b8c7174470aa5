/*
 * Item-click listener that binds a MainActivity to one StyleCallback and passes each click, with
 * all its arguments, to onStyleSelected, so the activity knows which callback receives the choice.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class MainItemClickForwarder implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final MainActivity.StyleCallback listener;

    public MainItemClickForwarder(MainActivity activity, MainActivity.StyleCallback listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        activity.onStyleSelected(listener, parent, view, position, id);
    }
}
