/*
 * Runs after the out-animation ends: it reports the view as hidden, then restores the saved layer
 * type if it was changed.
 */
package com.ss.view;

class LayerResetTask implements Runnable {
	final AnimationLayerListener listener;

	LayerResetTask(AnimationLayerListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		AnimationLayerListener l = listener;
		l.layout.onViewHidden(l.view);
		if(l.originalLayerType != l.layout.getLayerType())
			l.layout.setLayerType(l.originalLayerType, null);
	}
}
