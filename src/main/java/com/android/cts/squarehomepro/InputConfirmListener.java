/*
 * Dialog button listener that forwards each click, with the stored result listener and EditText,
 * to CommonUtils.onTextInputConfirmed. The dialog and button index pass through unchanged.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;
import android.widget.EditText;

public final class InputConfirmListener implements DialogInterface.OnClickListener {

	public final CommonUtils.TextResultListener listener;
	public final EditText input;

	public InputConfirmListener(CommonUtils.TextResultListener textResultListener, EditText editText) {
		listener = textResultListener;
		input = editText;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		CommonUtils.onTextInputConfirmed(listener, input, dialogInterface, i);
	}
}
