package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.EditText;

/**
 * OK button of the widget tile's margins dialog: hands the four fields and the button to the tile.
 */
public final class MarginsOkListener implements View.OnClickListener {
    public final TileAppWidget owner;
    public final EditText editLeft;
    public final EditText editTop;
    public final EditText editRight;
    public final EditText editBottom;

    public MarginsOkListener(TileAppWidget owner, EditText editLeft, EditText editTop, EditText editRight, EditText editBottom) {
        this.owner = owner;
        this.editLeft = editLeft;
        this.editTop = editTop;
        this.editRight = editRight;
        this.editBottom = editBottom;
    }

    @Override
    public void onClick(View view) {
        owner.applyMarginsFromDialog(editLeft, editTop, editRight, editBottom, view);
    }
}
