/*
 * Binds an index to a dialog button listener, so the owner's onRemoveConfirm receives that index
 * first, then the dialog and the pressed button.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class ChoiceClickListener2 implements DialogInterface.OnClickListener {
	public final PageManagerOverlay owner;
	public final int which;

	public ChoiceClickListener2(PageManagerOverlay owner, int which) {
		this.owner = owner;
		this.which = which;
	}

	@Override
	public final void onClick(DialogInterface dialog, int btn) {
		owner.onRemoveConfirm(which, dialog, btn);
	}
}
