/*
 * Stateless touch listener shared through the single INSTANCE. It hands each view and event to a
 * static SearchInitialsPanel method and returns that method's result as the consumed flag.
 */
package com.android.cts.squarehomepro;

import android.view.MotionEvent;
import android.view.View;

public final class ViewTouchListener implements View.OnTouchListener {

	public static final ViewTouchListener INSTANCE = new ViewTouchListener();

	private ViewTouchListener() {
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		return SearchInitialsPanel.access$200(view, motionEvent);
	}
}
