/*
 * Long-click listener that passes both the view captured at construction and the view actually
 * long-clicked to onChildLongClick, returning its result as the consumed flag.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class LongClickAdapter implements View.OnLongClickListener {
    public final View anchorView;
    public final ImageGridFragment imageGridFragment;

    public LongClickAdapter(ImageGridFragment imageGridFragment, View view) {
        this.imageGridFragment = imageGridFragment;
        this.anchorView = view;
    }

    @Override
    public final boolean onLongClick(View view) {
        return this.imageGridFragment.onChildLongClick(this.anchorView, view);
    }
}
