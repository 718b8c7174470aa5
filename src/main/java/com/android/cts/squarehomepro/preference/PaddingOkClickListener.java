package com.android.cts.squarehomepro.preference;

import android.view.View;
import android.widget.EditText;

public final class PaddingOkClickListener implements View.OnClickListener {
    public PaddingOkClickListener(PaddingPreference paddingPreference, EditText editLeft, EditText editTop,
            EditText editRight, EditText editBottom) {
    	preference = paddingPreference;
    	this.editLeft = editLeft;
    	this.editTop = editTop;
    	this.editRight = editRight;
    	this.editBottom = editBottom;
    }
    public final PaddingPreference preference;
    public final EditText editLeft, editTop, editRight, editBottom;

    @Override
    public final void onClick(View view) {
        preference.onDialogConfirmed(editLeft, editTop, editRight, editBottom, view);
    }
}
