/*
 * Click listener that forwards each click's view to onSearchIconClick on the stored
 * MultiSelectItemLayout.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class MultiSelectClickListener implements View.OnClickListener {
    public final MultiSelectItemLayout layout;

    public MultiSelectClickListener(MultiSelectItemLayout multiSelectItemLayout) {
        this.layout = multiSelectItemLayout;
    }

    @Override
    public final void onClick(View view) {
        this.layout.onSearchIconClick(view);
    }
}
