package com.android.cts.squarehomepro;

import android.content.DialogInterface;
import android.widget.EditText;

public final class EditTextClickListener implements DialogInterface.OnClickListener {
    public final CommonUtils.FloatResultListener owner;
    public final EditText editText;
    public final int minValue;
    public final int maxValue;

    public EditTextClickListener(CommonUtils.FloatResultListener floatResultListener, EditText editText, int i, int i2) {
        owner = floatResultListener;
        this.editText = editText;
        minValue = i;
        maxValue = i2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Hands the field, the minimum and maximum bounds fixed at construction, and the dialog
        // and button to CommonUtils.onNumberInputConfirmed.
        CommonUtils.onNumberInputConfirmed(owner, editText, minValue, maxValue, dialogInterface, i);
    }
}
