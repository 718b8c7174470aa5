/*
 * A ContactTile with its label hidden, whose padding is set to 3 dp on every side only while tile
 * shadows are enabled.
 */
package com.android.cts.squarehomepro;

import android.content.Context;

public class PaddedLayout extends ContactTile {
    public PaddedLayout(Context context) {
        super(context);
        hideLabel();
    }

    @Override
    public void initPadding() {
        if (BaseTile.shadowEnabled) {
            int padding = (int) CommonUtils.dpToPx(getContext(), 3);
            setPadding(padding, padding, padding, padding);
        }
    }
}
