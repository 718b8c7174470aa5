/*
 * Dialog button handler that keeps the MultiSpinner it was built with and, on each positive press,
 * passes the dialog and button index to applySelection.
 */
package com.ss.view;

import android.content.DialogInterface;

public final class MultiSpinnerPositiveClickListener implements DialogInterface.OnClickListener {

	public final MultiSpinner spinner;

	public MultiSpinnerPositiveClickListener(MultiSpinner spinner) {
		this.spinner = spinner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Forwards the positive-button press to the spinner's applySelection.
		this.spinner.applySelection(dialog, which);
	}
}
