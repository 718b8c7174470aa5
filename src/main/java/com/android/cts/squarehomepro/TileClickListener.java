/*
 * Click listener that sends each clicked view to onSettingsClick on the stored PageManagerOverlay,
 * whichever view the listener is attached to.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class TileClickListener implements View.OnClickListener {

	public final PageManagerOverlay host;

	public TileClickListener(PageManagerOverlay choiceDialogHandler) {
		this.host = choiceDialogHandler;
	}

	@Override
	public final void onClick(View view) {
		host.onSettingsClick(view);
	}
}
