/*
 * Runnable that later calls apply on a BehindEffectLayer.Drawer with the stored MainActivity and
 * bitmap, so the drawing step can be posted.
 */
package com.android.cts.squarehomepro;

import android.graphics.Bitmap;

public final class BlurTask implements Runnable {

	public final BehindEffectLayer.Drawer listener;
	public final MainActivity activity;
	public final Bitmap bitmap;

	public BlurTask(BehindEffectLayer.Drawer listener, MainActivity activity, Bitmap bitmap) {
		this.listener = listener;
		this.activity = activity;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		listener.apply(activity, bitmap);
	}
}
