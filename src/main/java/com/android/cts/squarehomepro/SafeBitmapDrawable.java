/*
 * BitmapDrawable whose draw logs an error and draws nothing when its bitmap has been recycled.
 */
package com.android.cts.squarehomepro;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

public class SafeBitmapDrawable extends BitmapDrawable {
	public SafeBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	@Override
	public void draw(Canvas canvas) {
		// A null bitmap still reaches super.draw; only a recycled one is skipped.
		if (getBitmap() != null && getBitmap().isRecycled()) {
			Log.e("SafeBitmapDrawable", "tried to draw recycled bitmap!");
			return;
		}
		super.draw(canvas);
	}
}
