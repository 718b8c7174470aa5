/*
 * Dialog button handler that keeps the MultiSpinner it was built with and, on each neutral press,
 * passes the dialog and button index to onSelectAllClick.
 */
package com.ss.view;

import android.content.DialogInterface;

public final class MultiSpinnerNeutralClickListener implements DialogInterface.OnClickListener {

	public final MultiSpinner spinner;

	public MultiSpinnerNeutralClickListener(MultiSpinner spinner) {
		this.spinner = spinner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Forwards the neutral-button press to the spinner's onSelectAllClick.
		this.spinner.onSelectAllClick(dialog, which);
	}
}
