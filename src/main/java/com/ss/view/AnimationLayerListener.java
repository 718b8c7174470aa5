/*
 * Listens to the out-animation: it forces a hardware layer on the layout while the animation runs,
 * then clears the old view's animation and posts a LayerResetTask to finish up.
 */
package com.ss.view;

import android.view.View;
import android.view.animation.Animation;

class AnimationLayerListener implements Animation.AnimationListener {
	final AnimateFrameLayout layout;
	final View view;
	/**
	 * Read when the listener is built, before the animation starts, so the reset can restore it.
	 */
	int originalLayerType;

	AnimationLayerListener(AnimateFrameLayout layout, View view) {
		this.layout = layout;
		this.view = view;
		this.originalLayerType = layout.getLayerType();
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if(originalLayerType != View.LAYER_TYPE_HARDWARE)
			layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.clearAnimation();

		layout.post(new LayerResetTask(this));
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
