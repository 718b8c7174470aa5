/*
 * Dialog button handler that keeps the MultiSpinner it was built with and, on each negative press,
 * passes the dialog and button index to restoreSelection.
 */
package com.ss.view;

import android.content.DialogInterface;

public final class MultiSpinnerNegativeClickListener implements DialogInterface.OnClickListener {

	public final MultiSpinner spinner;

	public MultiSpinnerNegativeClickListener(MultiSpinner spinner) {
		this.spinner = spinner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Forwards the negative-button press to the spinner's restoreSelection.
		this.spinner.restoreSelection(dialog, which);
	}
}
