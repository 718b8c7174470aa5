/*
 * Shows one inflated overlay in its own window above an activity, dims everything except a
 * highlight rectangle around a source view, and fits the overlay's first child around that
 * rectangle. show dismisses any earlier overlay, inflates the layout (its root must be a
 * MenuLayout) and adds it to the activity's window manager with flags copied from the activity
 * window, keeping it in a static field. The overlay stays invisible until it gets a nonzero size,
 * then computes the highlight and child margins on the next message. dismiss, a click on the
 * overlay itself, or the back key removes it and calls the close listener.
 */
package com.ss.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.display.DisplayUtils;

public class MenuLayout extends RelativeLayout {

	public interface OnMenuCloseListener {
		public void onClose(View source);
	}

	/**
	 * Holds the only live overlay; show and dismiss replace and clear it.
	 */
	private static MenuLayout instance;

	/**
	 * Shared scratch buffer for getLocationOnScreen, so it is only safe to use from one thread.
	 */
	private static int[] location = new int[2];

	private Rect highlightRect;
	private View source;
	private int padding;
	private boolean useMargin = true;
	private int margin;
	private Paint paint;
	private OnMenuCloseListener closeListener;
	private Activity activity;
	private Rect customSourceRect;

	private static int statusBarHeight;

	public MenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The close listener is called before removal and even if removal throws; the instance is
	 * cleared either way, and true is returned only when removal succeeded.
	 */
	public static boolean dismiss() {
		if (instance != null) {
			instance.notifyClose();
			try {
				instance.activity.getWindowManager().removeView(instance);
				instance = null;
				return true;
			} catch (Exception e) {
			}
		}
		instance = null;
		return false;
	}

	private static Rect getViewRect(View view) {
		view.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}

	/**
	 * A fullscreen window has no status bar area, so it gets 0; otherwise the platform dimension
	 * is looked up by name, and 0 is returned if it is missing.
	 */
	private static int getStatusBarHeight(Activity activity) {
		if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			return 0;
		}
		int result = 0;
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = activity.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static boolean isShowing() {
		return instance != null;
	}

	private void notifyClose() {
		if (closeListener != null) {
			closeListener.onClose(source);
		}
	}

	public static MenuLayout getInstance() {
		return instance;
	}

	private void updateLayout() {
		// The highlight starts in screen coordinates and is shifted by the decor root's screen
		// position into this window's coordinates; a custom rect is copied so the caller's object
		// is not changed.
		highlightRect = (customSourceRect == null ? getViewRect(source) : new Rect(customSourceRect));

		try {
			Rect rootViewRect = getViewRect(activity.getWindow().getDecorView().getRootView());
			highlightRect.offset(-rootViewRect.left, -rootViewRect.top);
		} catch (Exception ignored) {
		}

		// Requires at least one child; only the first child is positioned.
		LayoutParams lp = (LayoutParams) getChildAt(0).getLayoutParams();
		// Each margin places the child's edge padding/2 outside the highlight but no further out
		// than margin past the overlay edge. Example: margin 16, padding 20, highlight.left 4
		// gives max(-16, -6) = -6. With useMargin false the Integer.MIN_VALUE sentinel makes the
		// lower bounds wrap to huge negatives, so max keeps the computed value.
		int useMargin = this.useMargin ? margin : Integer.MIN_VALUE;
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		lp.leftMargin = Math.max(-useMargin, highlightRect.left - padding / 2);
		lp.topMargin = Math.max(statusBarHeight - useMargin, highlightRect.top - padding / 2);
		lp.rightMargin = Math.max(-useMargin, getWidth() - highlightRect.right - padding / 2);
		lp.bottomMargin = Math.max(-useMargin, getHeight() - highlightRect.bottom - padding / 2);
		// With a translucent navigation bar, the child is also kept within the system insets, less
		// the margin.
		if (this.useMargin && DisplayUtils.isTranslucentNavigation(activity)) {
			Rect insets = new Rect();
			DisplayUtils.getInsets(activity, insets);
			lp.leftMargin = Math.max(lp.leftMargin, insets.left - margin);
			lp.topMargin = Math.max(lp.topMargin, insets.top - margin);
			lp.rightMargin = Math.max(lp.rightMargin, insets.right - margin);
			lp.bottomMargin = Math.max(lp.bottomMargin, insets.bottom - margin);
		}
		this.updateViewLayout(getChildAt(0), lp);
	}

	public static MenuLayout show(Activity activity, View source, int layoutId, int padding, int margin, boolean useMargin) {
		// Any earlier overlay is closed even when activity is null and nothing new is shown.
		MenuLayout.dismiss();

		if (activity == null) {
			return null;
		}

		statusBarHeight = getStatusBarHeight(activity);

		View content = View.inflate(activity, layoutId, null);
		// Throws ClassCastException unless the layout's root element is a MenuLayout.
		instance = (MenuLayout) content;

		instance.activity = activity;
		instance.source = source;
		instance.padding = padding;
		instance.margin = margin;
		instance.useMargin = useMargin;

		instance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only clicks on the overlay background dismiss it; a child that handles its own
				// click does not.
				if (v == instance) {
					dismiss();
				}
			}
		});

		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.width = LayoutParams.MATCH_PARENT;
		wmParams.height = LayoutParams.MATCH_PARENT;
		wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		WindowManager.LayoutParams srcWmParams = activity.getWindow().getAttributes();

		// Layout flags are copied from the activity window so the overlay lays out the same way,
		// keeping the screen offsets in updateLayout aligned.
		wmParams.flags |= srcWmParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;

		if (Build.VERSION.SDK_INT >= 19) {
			if (Build.VERSION.SDK_INT >= 21) {
				wmParams.flags |= srcWmParams.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
				wmParams.flags |= srcWmParams.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				wmParams.flags |= srcWmParams.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			}
			if (Build.VERSION.SDK_INT >= 28) {
				wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}
			wmParams.flags |= srcWmParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			wmParams.flags |= srcWmParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			if (Build.VERSION.SDK_INT >= 30) {
				wmParams.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			}
		} else if (Build.VERSION.SDK_INT >= 11) {
			// Before API 19, a system UI bit from DisplayUtils is copied only when it is nonzero.
			int h = DisplayUtils.getTransparentBackgroundFlag();
			if (h != 0) {
				wmParams.systemUiVisibility |= srcWmParams.systemUiVisibility & h;
			}
		}

		wmParams.format = PixelFormat.TRANSLUCENT;
		wmParams.windowAnimations = 0;

		activity.getWindowManager().addView(instance, wmParams);
		// Stays hidden until onSizeChanged has laid out the highlight, so no unpositioned frame is
		// shown.
		instance.setVisibility(INVISIBLE);
		return instance;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Four half-transparent black bands cover everything around the highlight, leaving it
		// clear; they are drawn before the children so the menu appears above the dimming.
		if (highlightRect != null) {
			if (paint == null) {
				paint = new Paint();
				paint.setColor(0x80000000);
			}

			canvas.drawRect(0, 0, getWidth(), highlightRect.top, paint);
			canvas.drawRect(0, highlightRect.bottom, getWidth(), getHeight(), paint);
			canvas.drawRect(0, highlightRect.top, highlightRect.left, highlightRect.bottom, paint);
			canvas.drawRect(highlightRect.right, highlightRect.top, getWidth(), highlightRect.bottom, paint);
		}

		super.dispatchDraw(canvas);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back press dismisses the overlay and is consumed; all other keys follow normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			dismiss();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public View getSource() {
		return source;
	}

	/**
	 * Public entry for recomputing the highlight and margins, for example after the source view
	 * moves.
	 */
	public void relayout() {
		updateLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			// Posted so updateLayout runs after the current layout pass, when getWidth and
			// getHeight give the new size.
			post(new Runnable() {
				@Override
				public void run() {
					setVisibility(VISIBLE);
					updateLayout();
				}
			});
		}
	}

	/**
	 * Takes effect on the next updateLayout; the rect is in screen coordinates and replaces the
	 * source view's bounds.
	 */
	public void setCustomSourceRect(Rect customSourceRect) {
		this.customSourceRect = customSourceRect;
	}

	public void setOnMenuCloseListener(OnMenuCloseListener closeListener) {
		this.closeListener = closeListener;
	}

}
