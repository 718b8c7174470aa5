/*
 * Editor action listener that forwards the text view, action code and key event to the item
 * layout's onEditorAction and returns its handled flag.
 */
package com.android.cts.squarehomepro;

import android.view.KeyEvent;
import android.widget.TextView;

public final class MultiSelectEditorActionListener implements TextView.OnEditorActionListener {
    public final MultiSelectItemLayout owner;

    public MultiSelectEditorActionListener(MultiSelectItemLayout multiSelectItemLayout) {
        this.owner = multiSelectItemLayout;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i2, KeyEvent keyEvent) {
        return this.owner.onEditorAction(textView, i2, keyEvent);
    }
}
