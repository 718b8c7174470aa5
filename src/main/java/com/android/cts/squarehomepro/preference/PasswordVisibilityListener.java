/*
 * Check-change listener bound to one password field. Each toggle calls the fragment's static
 * onShowPasswordChanged with that field, the check box and the new checked state.
 */
package com.android.cts.squarehomepro.preference;

import android.widget.CompoundButton;
import android.widget.EditText;

public final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public PasswordVisibilityListener(EditText editText) {
    	this.editText = editText;
    }
    public final EditText editText;

    @Override
    public final void onCheckedChanged(CompoundButton checkBox, boolean checked) {
        PasswordPreference.PasswordDlgFragment.onShowPasswordChanged(editText, checkBox, checked);
    }
}
