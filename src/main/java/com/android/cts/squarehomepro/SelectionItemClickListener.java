/*
 * Passes each list item click, together with the activity, checked flags, values array and
 * workspace host captured at construction, to AddItemActions.onWidgetItemPicked.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class SelectionItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    /**
     * Stored by reference, not copied, so changes made through it are seen by whoever built this
     * listener.
     */
    public final boolean[] checked;
    public final Integer[] values;
    public final WorkspaceHost helper;

    public SelectionItemClickListener(MainActivity activity, boolean[] checked, Integer[] values,
                                      WorkspaceHost helper) {
        this.activity = activity;
        this.checked = checked;
        this.values = values;
        this.helper = helper;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        AddItemActions.onWidgetItemPicked(activity, checked, values, helper, parent, view, position,
                id);
    }
}
