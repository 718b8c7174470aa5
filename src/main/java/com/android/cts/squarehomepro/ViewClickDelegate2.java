/*
 * A click listener that forwards each click, with the clicked view, to the tag popup's add-tag
 * button handler.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ViewClickDelegate2 implements View.OnClickListener {
    public final TagPopupLayout tagPopupLayout;

    public ViewClickDelegate2(TagPopupLayout tagPopupLayout) {
        this.tagPopupLayout = tagPopupLayout;
    }

    @Override
    public final void onClick(View view) {
        this.tagPopupLayout.onAddTagButton(view);
    }
}
