/*
 * Adapter item-click listener that binds a WorkspaceHost, one string and a string array at
 * construction, then on each click calls AddItemActions.onAddonDevicePicked with those three
 * values followed by the click's views, position and id.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickDelegate implements AdapterView.OnItemClickListener {
    public final WorkspaceHost host;
    public final String value;
    public final String[] values;

    public ItemClickDelegate(WorkspaceHost workspaceHost, String str, String[] strArr) {
        this.host = workspaceHost;
        this.value = str;
        this.values = strArr;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        AddItemActions.onAddonDevicePicked(this.host, this.value, this.values, adapterView, view, i, j);
    }
}
