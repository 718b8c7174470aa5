/*
 * Menu close listener tied to one RepeatingAnimator. On each close, that animator and the view
 * reported by the menu are passed to a static ListHolder method.
 */
package com.android.cts.squarehomepro;

import android.view.View;

import com.ss.view.MenuLayout;

/**
 * On menu close, stops the pulse the animator repeats (ListHolder.stopRepeatingAnimation).
 */
public final class MenuClickListener implements MenuLayout.OnMenuCloseListener {

	public final app.display.RepeatingAnimator owner;

	public MenuClickListener(final app.display.RepeatingAnimator owner) {
		this.owner = owner;
	}

	@Override
	public final void onClose(final View controlHandle) {
		ListHolder.stopRepeatingAnimation(owner, controlHandle);
	}
}
