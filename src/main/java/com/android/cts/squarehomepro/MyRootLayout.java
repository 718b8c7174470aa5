/*
 * Root view of MainActivity's window. It paints the background according to the wallpaper mode and
 * tile effect, then draws its children, and below API 30 it paints colored status and navigation
 * strips over the inset areas. The insets are refreshed into systemInsets on size changes, on
 * rotations under API 26–29, and through inset dispatch from API 30. Cached modes and colors
 * follow preference changes while the view is attached. A touch down, or any key except back,
 * dismisses a showing TipLayout.
 */
package com.android.cts.squarehomepro;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import app.display.DisplayUtils;
import com.ss.view.TipLayout;

public class MyRootLayout extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Last inset rectangle applied; visibleFrame is a scratch rectangle compared against it, so a
	 * runnable is posted only on a real change.
	 */
	private final Rect systemInsets = new Rect();
	private final Paint paint = new Paint();
	private final Rect visibleFrame = new Rect();

	/**
	 * Null in the layout editor, which is why the later methods check it.
	 */
	private MainActivity activity;
    private boolean coloredBars;

	private int statusColor;
	private int naviColor;
	private String bgMode;
	private int wallpaperMode;
	private int bgColor;

	/**
	 * Compared against the current rotation in onLayout.
	 */
	private int lastRotation;

	public MyRootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint.setStyle(Paint.Style.FILL);

		if (!isInEditMode()) {
			activity = (MainActivity) context;

			bgMode = AppSettings.getTileBgEffect(context);
			wallpaperMode = AppSettings.getInt(context, "wallpaper", 1);
			bgColor = AppSettings.getInt(context, "bgColor", 0xff000000);

			// Bar colors apply only on API 21–29, and coloredBars is fixed for this view's life.
			// Later statusColor and naviColor changes arrive through onSharedPreferenceChanged.
			if (Build.VERSION.SDK_INT < 30 && Build.VERSION.SDK_INT >= 21 && AppSettings.isSysUiColored(context)) {
				coloredBars = true;
				statusColor = AppSettings.getInt(context, "statusColor", 0);
				naviColor = AppSettings.getNaviColorWithAlpha(context);

                activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityForwarder(this));
			} else {
				coloredBars = false;
			}
		}

		if (Build.VERSION.SDK_INT > 29) {
			setOnApplyWindowInsetsListener(new InsetsDispatcher(this));
		}
	}

	/**
	 * Stores the stable insets first, because updateInsets reads the window rectangle after them.
	 */
	void onApplyInsets(View view, WindowInsets insets) {
		DisplayUtils.setStableInsets(insets);
		updateInsets();
	}

	private void updateInsets() {
		CommonUtils.fillWindowRect(activity, visibleFrame);
		// Equal rectangles post nothing, so repeated size or rotation events do not repost the
		// runnable.
		if (!visibleFrame.equals(systemInsets)) {
			systemInsets.set(visibleFrame);

			post(new RootLayoutRunnable(this));
		}
	}

	void redrawFor(int visibility) {
		invalidate();
	}

	private void notifyActivity() {
		activity.updateLayoutMargins();
	}

	public void refresh() {
		notifyActivity();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int counter = 0;

		// With wallpaper mode 2, effect "2" draws the wallpaper and then opens an offscreen layer
		// filled with bgColor for the children, while effect "1" adds a faint dark tint. Mode 1
		// fills with bgColor for effect "2" and otherwise clears to transparent pixels. Any other
		// mode draws bgColor unless it is opaque black or fully transparent.
		if (wallpaperMode == 2) {
			switch (bgMode) {
			case "2":
				WallpaperHelper.drawWallpaper(canvas);
				// The save count is kept so the layer is restored only after the children are
				// drawn.
				counter = canvas.saveLayer(null, null);
				canvas.drawColor(bgColor);
				break;

			case "1":
				WallpaperHelper.drawWallpaper(canvas);
				// Black with alpha 0x10, which is 16 of 255 or about 6%.
				canvas.drawColor(0x10000000);
				break;

			default:
				WallpaperHelper.drawWallpaper(canvas);
				break;
			}
		} else {
			if (wallpaperMode == 1) {
				if (bgMode.equals("2")) {
					canvas.drawColor(bgColor);
				} else {
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				}
			} else {
				if (bgColor != 0xff000000 && Color.alpha(bgColor) != 0)
					canvas.drawColor(bgColor);
			}
		}

		super.dispatchDraw(canvas);

		if (wallpaperMode == 2) {
			if (TextUtils.equals(bgMode, "2")) {
				canvas.restoreToCount(counter);
			}
		}

		// A bar is painted only if its color is nonzero and its hide flag is clear. The status
		// strip spans the top inset and stops at the right inset. The navigation color fills each
		// side with a positive inset, and the bottom strip also stops at the right inset. For
		// example, at 1080 wide with a top inset of 63 and no right inset, the status strip is 0,0
		// to 1080,63.
		if (Build.VERSION.SDK_INT < 30 && coloredBars) {
			int sysVis = activity.getWindow().getDecorView().getSystemUiVisibility();

			if (statusColor != 0
					&& (sysVis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
				paint.setColor(statusColor);
				canvas.drawRect(0, 0, getWidth() - systemInsets.right, systemInsets.top, paint);
			}

			if (naviColor != 0
					&& (sysVis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
				paint.setColor(naviColor);

				if (systemInsets.left > 0)
					canvas.drawRect(0, 0, systemInsets.left, getHeight(), paint);

				if (systemInsets.right > 0)
					canvas.drawRect(getWidth() - systemInsets.right, 0, getWidth(), getHeight(), paint);

				if (systemInsets.bottom > 0)
					canvas.drawRect(0, getHeight() - systemInsets.bottom, getWidth() - systemInsets.right, getHeight(), paint);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key except back dismisses the tip, and the key is still dispatched normally.
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			if (TipLayout.isShowing()) {
				TipLayout.dismissCurrent();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Only the first touch dismisses the tip, and that same touch still reaches the children.
		case MotionEvent.ACTION_DOWN:
			if (TipLayout.isShowing()) {
				TipLayout.dismissCurrent();
			}
			break;
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Listening only while attached keeps a detached view from being updated.
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

		if (activity != null)
			lastRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (activity != null) {
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			// A 90 to 270 degree turn keeps the view's size, so onSizeChanged does not run; this
			// check refreshes the insets for that case on API 26–29.
			if (rotation != lastRotation) {
				lastRotation = rotation;
				if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 29) {
					DisplayUtils.setStableInsets(activity.getWindow().getDecorView().getRootWindowInsets());
					updateInsets();
				}
			}
		}
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key == null)
			return;

		switch (key) {
		case "wallpaper":
			// A wallpaper mode change is cached for the next draw, while the bar colors invalidate
			// at once.
			wallpaperMode = AppSettings.getInt(activity, "wallpaper", 1);
			break;

		case "statusColor":
			statusColor = AppSettings.getInt(getContext(), "statusColor", 0);
			invalidate();
			break;

		case "naviColor":
			naviColor = AppSettings.getInt(getContext(), "naviColor", 0);
			invalidate();
			break;

		default:
			return;
		}
	}

	@TargetApi(21)
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (activity != null) {
			if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 29) {
				DisplayUtils.setStableInsets(activity.getWindow().getDecorView().getRootWindowInsets());
			}

			updateInsets();

			// If the bottom, left or right inset exceeds a fifth of the longer side, the activity
			// is asked to recreate and the refresh is skipped. For example, at 1080×2400 the
			// threshold is 480, so a bottom inset of 500 triggers it.
			if (w > 0 && h > 0) {
				int maxSize = Math.max(w, h);
				int threshold = maxSize / 5;

				if (systemInsets.bottom > threshold || systemInsets.left > threshold || systemInsets.right > threshold) {
					activity.recreateIfNeeded();
					return;
				}
			}

			activity.refreshAll();

			activity.onWindowSizeChanged();
		} else {
			// In the layout editor there is no activity, so the insets are zeroed.
			systemInsets.set(0, 0, 0, 0);
		}
	}
}
