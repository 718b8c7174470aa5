/*
 * Checked-change listener that passes the captured EditText, the toggled button and its new
 * checked state, in that order, to the static PasswordDialogFragment.handleCheckedChange.
 */
package com.android.cts.squarehomepro;

import android.widget.CompoundButton;
import android.widget.EditText;

public final class CheckedChangeForwarder implements CompoundButton.OnCheckedChangeListener {
    public final EditText editText;

    public CheckedChangeForwarder(final EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        MyPreferencesActivity.PasswordDialogFragment.handleCheckedChange(this.editText, compoundButton, b);
    }

}
