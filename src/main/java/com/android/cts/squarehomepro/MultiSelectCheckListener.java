/*
 * Checked-change listener that forwards each toggle of a compound button, with its new state, to
 * the stored MultiSelectItemLayout's onCheckedChanged.
 */
package com.android.cts.squarehomepro;

import android.widget.CompoundButton;

public final class MultiSelectCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final MultiSelectItemLayout layout;

    public MultiSelectCheckListener(MultiSelectItemLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        layout.onCheckedChanged(buttonView, isChecked);
    }
}
