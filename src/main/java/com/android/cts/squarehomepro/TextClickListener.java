/*
 * Click listener that passes a label view and a string, both fixed at construction, plus the
 * clicked view to the owner's editPageLabel; the string is captured once, not read from the label
 * at click time.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.TextView;

public final class TextClickListener implements View.OnClickListener {
    public final PagedScrollView owner;
    public final TextView label;
    public final String text;

    public TextClickListener(PagedScrollView owner, TextView label, String text) {
        this.owner = owner;
        this.label = label;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        owner.editPageLabel(label, text, view);
    }
}
