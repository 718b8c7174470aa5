/*
 * Dialog button listener that passes the password EditText it was built with, plus the dialog and
 * the pressed button index, to the edit-password fragment's onSaveClicked.
 */
package com.android.cts.squarehomepro.preference;

import android.content.DialogInterface;
import android.widget.EditText;

public final class PasswordClickListener implements DialogInterface.OnClickListener {
    public PasswordClickListener(PasswordPreference.EditPasswordDlgFragment editPasswordDlgFragment, EditText editText) {
    	this.handler = editPasswordDlgFragment;
    	this.editText = editText;
    }
    public final PasswordPreference.EditPasswordDlgFragment handler;
    public final EditText editText;
    

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        handler.onSaveClicked(editText, dialog, which);
    }
}
