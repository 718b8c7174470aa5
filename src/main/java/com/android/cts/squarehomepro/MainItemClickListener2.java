package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Captures the items list, activity, host and history when built, and passes them with each
 * click's arguments to AddItemActions.onAddonPicked. It keeps no state of its own.
 */
public final class MainItemClickListener2 implements AdapterView.OnItemClickListener {
    public final ArrayList items;
    public final MainActivity activity;
    public final WorkspaceHost helper;
    public final LinkedList history;

    public MainItemClickListener2(ArrayList items, MainActivity activity, WorkspaceHost helper,
                                  LinkedList history) {
        this.items = items;
        this.activity = activity;
        this.helper = helper;
        this.history = history;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        AddItemActions.onAddonPicked(items, activity, helper, history, parent, view, position, id);
    }
}
