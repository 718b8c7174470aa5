/*
 * Turns drawables into bitmaps and crops fully transparent margins. trimTransparentBorder probes
 * rings inward with isBorderTransparent, and trimDrawable rewraps only when a different bitmap
 * comes back.
 */
package app.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class BitmapUtils {
	/**
	 * Checks the one-pixel ring inset by width. The top and bottom rows are checked first, then
	 * the side columns without the corners already seen. Alpha above 20 counts as visible.
	 */
	private static boolean isBorderTransparent(Bitmap bmp, int width) {
		for (int x=width, l=bmp.getWidth() - width; x < l; x++) {
			if (Color.alpha(bmp.getPixel(x, width)) > 20 ||
					Color.alpha(bmp.getPixel(x, bmp.getHeight() - width - 1)) > 20)
				return false;
		}
		for (int y=width + 1, l=bmp.getHeight() - width - 1; y < l; y++) {
			if (Color.alpha(bmp.getPixel(width, y)) > 20 ||
					Color.alpha(bmp.getPixel(bmp.getWidth() - width - 1, y)) > 20)
				return false;
		}
		return true;
	}

	/**
	 * A BitmapDrawable yields its own bitmap. Other drawables are rendered at their intrinsic
	 * size, raised to at least 2 pixels so that a size of -1 or 0 still works. Returns null if
	 * creating the bitmap throws.
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		if (drawable == null)
			return null;
		else if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();

		Bitmap bmp = null;
		int w = Math.max(drawable.getIntrinsicWidth(), 2);
		int h = Math.max(drawable.getIntrinsicHeight(), 2);

		try {
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
			drawable.draw(c);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("com.ss.utils.D", "Failed to create bitmap from drawable!");
		}

		return bmp;
	}

	public static Bitmap trimTransparentBorder(Bitmap bmp) {
		if (bmp == null)
			return null;
		
		// Trimming is limited to a tenth of the width, and leaves at least one row. The same offset
		// is cut from both axes.
		int offsetIconSize = Math.min(bmp.getWidth() / 10, (bmp.getHeight() - 1) / 2);
		
		int offset = offsetIconSize;
		// Example: a 100x100 bitmap with rings 0 to 6 clear and ring 7 visible gives offset 7 and
		// an 86x86 result. If every ring up to the limit is clear, the limit itself is used.
		for (int i=0; i < offsetIconSize; i++) {
			if (!isBorderTransparent(bmp, i)) {
				offset = i;
				break;
			}
		}
		if (offset > 0) {
			try {
				Bitmap icon2 = Bitmap.createBitmap(bmp.getWidth() - offset * 2, bmp.getHeight() - offset * 2, Bitmap.Config.ARGB_8888);
				// Giving the copy the same density draws the source pixel for pixel and keeps the
				// displayed size unchanged.
				icon2.setDensity(bmp.getDensity());
				Canvas can = new Canvas();
				can.setBitmap(icon2);
				can.drawBitmap(bmp, -offset, -offset, null);
				return icon2;
			} catch (OutOfMemoryError e) {
				return bmp;
			}
		} else {
			return bmp;
		}
	}

	public static Drawable trimDrawable(Context context, Drawable d) {
		if (d instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) d).getBitmap();
			Bitmap n = trimTransparentBorder(bmp);
			if (bmp != n)
				return new BitmapDrawable(context.getResources(), n);
		}
		return d;
	}
}
