package com.android.cts.squarehomepro;

import android.view.View;

/**
 * Click listener that forwards clicks from any view it is set on to the fragment's onFabClick.
 */
public final class ViewClickForwarder2 implements View.OnClickListener {
    public final ImageGridFragment imageGridFragment;

    public ViewClickForwarder2(ImageGridFragment imageGridFragment) {
        this.imageGridFragment = imageGridFragment;
    }

    @Override
    public final void onClick(View view) {
        this.imageGridFragment.onFabClick(view);
    }
}
