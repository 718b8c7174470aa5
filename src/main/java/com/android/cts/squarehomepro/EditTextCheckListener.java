/*
 * Links an EditText to a compound button. Each checked-state change is forwarded to
 * MainActivity.handleEditCheck with the EditText, the button and the new state.
 */
package com.android.cts.squarehomepro;

import android.widget.CompoundButton;
import android.widget.EditText;

public final class EditTextCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final EditText editText;

    public EditTextCheckListener(EditText editText2) {
        this.editText = editText2;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean useLetterSpacing) {
        MainActivity.handleEditCheck(this.editText, compoundButton, useLetterSpacing);
    }
}
