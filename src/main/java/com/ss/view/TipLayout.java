/*
 * Shows one full-screen translucent overlay window at a time over an activity, and records in the
 * default SharedPreferences which tips to skip. showTip checks its arguments and the per-tip and
 * global flags, dismisses any current overlay, and inflates a layout whose root must be a
 * TipLayout. It then keeps that overlay in the static instance and adds it to the activity's
 * WindowManager. Anchored calls move anchor views onto the screen bounds of the source views, and
 * dispatchDraw cuts clear holes over them. dismiss, also reached through the back key, saves the
 * never-show choice, notifies the listener and removes the window.
 */
package com.ss.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import app.display.DisplayUtils;

public class TipLayout extends RelativeLayout {

	public interface OnTipCloseListener {

		void onClose();
	}

	private final static String TAG = "TipLayout";
	/**
	 * Holds the shown overlay, which keeps a reference to its activity. dismiss clears it, even
	 * when removal fails.
	 */
	@SuppressLint("StaticFieldLeak")
	private static TipLayout instance;
	private Rect anchorRect = new Rect();
	/**
	 * Children placed over the source views, whose rectangles dispatchDraw clears; null when the
	 * tip has no anchors.
	 */
	private View[] anchorViews;

	private Activity activity;
	private Checkable checkbox;
	private int tipId;
	private OnTipCloseListener closeListener;
	private Paint paint;

	public TipLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public static boolean dismissCurrent() {

		return (instance != null) && dismiss(instance.activity);
	}

	public static boolean dismiss(Activity activity) {

		// Only the activity that showed the overlay can dismiss it; any other activity gets false,
		// and the overlay stays.
		if ((instance != null) && (instance.activity == activity)) {
			// A checked checkbox turns on the global never-show flag before the listener runs and
			// before the window is removed.
			if ((instance.checkbox != null) && (instance.checkbox.isChecked()))
				setNeverShowTips(instance.getContext(), true);
			instance.notifyTipClosed();
			try {
				instance.activity.getWindowManager().removeView(instance);
				// Cleared whether or not removal succeeds. On failure the method returns false.
				instance = null;
				return true;
			} catch (Exception e) {
				Log.w(TAG, e);
				instance = null;
			}
		}
		return false;
	}

	public static boolean isTipShown(Context context, int tipId) {

		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(tipKey(tipId), false);
	}

	public static boolean isNeverShowTips(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TipLayout.neverShowTips", false);
	}

	private static String tipKey(int tipId) {

		return "tipShown_".concat(String.valueOf(tipId));
	}

	/**
	 * Scratch buffer shared by all getViewBounds calls, read right after each fill.
	 */
	private final static int[] screenLocation = new int[2];

	private static void getViewBounds(View v, Rect r) {
		v.getLocationOnScreen(screenLocation);
		r.set(screenLocation[0], screenLocation[1], screenLocation[0] + v.getWidth(), screenLocation[1] + v.getHeight());
	}

	public static boolean isShowing() {
		return instance != null;
	}

	public static TipLayout getInstance() {
		return instance;
	}

	private void notifyTipClosed() {
		if (closeListener != null)
			closeListener.onClose();
	}

	public static TipLayout show(Activity activity, int tipId, int layoutId, int checkboxId, boolean cancelOnTouchOutside) {
		return showTip(activity, tipId, layoutId, null, null, checkboxId, cancelOnTouchOutside);
	}

	public static TipLayout showAnchored(Activity activity, int tipId, int layoutId, View sourceView, int anchorId, int checkboxId, boolean cancelOnTouchOutside) {
		return showTip(activity, tipId, layoutId, new View[] {sourceView}, new int[] {anchorId}, checkboxId, cancelOnTouchOutside);
	}

	@SuppressLint("InlinedApi")
	public static TipLayout showTip(Activity activity, int tipId, int layoutId, View[] sourceViews, int[] anchorIds, int checkboxId, boolean cancelOnTouchOutside) {

		if (activity == null)
			return null;

		// Source views and anchor ids must be both null or both present with equal lengths; index
		// i of one pairs with index i of the other.
		if (((sourceViews != null) && (anchorIds == null)) || ((sourceViews == null) && (anchorIds != null)) || ((sourceViews != null) && (anchorIds != null) && (sourceViews.length != anchorIds.length))) {
			Log.e(TAG, "sourceViews.length != anchorIds.length");
			return null;
		}

		// Either persisted flag suppresses the tip and returns null before any overlay that is
		// already showing is touched. showTip only reads the per-tip flag; setTipShown writes it.
		if (isTipShown(activity, tipId))
			return null;

		if (isNeverShowTips(activity))
			return null;

		if (instance != null)
			TipLayout.dismiss(instance.activity);

		// The inflated root is cast to TipLayout, so the layout's root element must be this class;
		// it is styled with the device default theme.
		instance = (TipLayout)View.inflate(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault), layoutId, null);
		instance.tipId = tipId;
		instance.activity = activity;
		// A checkboxId of 0 or less means no checkbox; the view found must implement Checkable,
		// and it starts unchecked on each show.
		instance.checkbox = (checkboxId > 0) ? (Checkable)instance.findViewById(checkboxId) : null;
		if (instance.checkbox != null)
			instance.checkbox.setChecked(false);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		// When false, the overlay takes no touches at all, and they pass to the activity below.
		if (!cancelOnTouchOutside)
			lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		WindowManager.LayoutParams act = activity.getWindow().getAttributes();

		if (Build.VERSION.SDK_INT >= 19) {
			if (Build.VERSION.SDK_INT >= 21) {

				// Each masked OR copies a flag only when the activity's own window has it, so the
				// overlay lays out against the system bars the way the activity does.
				lp.flags |= act.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;

				lp.flags |= act.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				lp.flags |= act.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			}

			if (Build.VERSION.SDK_INT >= 28)
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

			lp.flags |= act.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			lp.flags |= act.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

			if (Build.VERSION.SDK_INT >= 30)
				lp.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		} else if (Build.VERSION.SDK_INT >= 11) {
			// Copies the activity's bits of the flag DisplayUtils returns, and nothing when that
			// flag is 0.
			int tbgf = DisplayUtils.getTransparentBackgroundFlag();
			if (tbgf != 0)
				lp.systemUiVisibility |= act.systemUiVisibility & tbgf;
		}

		Rect insets = new Rect();
		DisplayUtils.getInsets(activity, insets);
		// Padding keeps the overlay's content inside the insets; the anchor margins below subtract
		// it again.
		instance.setPadding(insets.left, insets.top, insets.right, insets.bottom);

		if (anchorIds != null) {
			instance.anchorViews = new View[anchorIds.length];
			Rect decorRect = new Rect();
			try {
				// Screen origin of the activity's window, used to turn screen coordinates into
				// window coordinates; if reading it throws, the rectangle stays at zero.
				getViewBounds(activity.getWindow().getDecorView().getRootView(), decorRect);
			} catch (Exception e) {
			}
			for (int i = 0; i < anchorIds.length; ++i) {
				instance.anchorViews[i] = instance.findViewById(anchorIds[i]);
				// A null source view leaves that anchor where the layout places it, but its
				// rectangle is still cleared in dispatchDraw.
				if (sourceViews[i] != null) {
					getViewBounds(sourceViews[i], instance.anchorRect);
					LayoutParams layoutParams = (LayoutParams)instance.anchorViews[i].getLayoutParams();
					// A source at screen (100, 300) with padding left 0 and top 60, and window
					// origin (0, 0), gives margins of 100 left and 240 top; the anchor's params
					// must be RelativeLayout params.
					layoutParams.leftMargin = instance.anchorRect.left - instance.getPaddingLeft() - decorRect.left;
					layoutParams.topMargin = instance.anchorRect.top - instance.getPaddingTop() - decorRect.top;
					layoutParams.width = instance.anchorRect.width();
					layoutParams.height = instance.anchorRect.height();
					instance.updateViewLayout(instance.anchorViews[i], layoutParams);
				}
			}
		} else
			instance.anchorViews = null;

		// A translucent surface lets the dimming and the cleared holes show the activity
		// underneath.
		lp.format = PixelFormat.TRANSLUCENT;
		lp.windowAnimations = 0;

		activity.getWindowManager().addView(instance, lp);

		return instance;
	}

	public static void setTipShown(Context context, int tipId, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		String key = tipKey(tipId);
		if (value)
			editor.putBoolean(key, true);
		else
			editor.remove(key);
		editor.apply();
	}

	public static void setNeverShowTips(final Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (value)
			editor.putBoolean("TipLayout.neverShowTips", true);
		else
			editor.remove("TipLayout.neverShowTips");
		editor.apply();
	}

	// Dims the screen and cuts clear holes over the anchor views.
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Black at alpha 0xc0; DST_OUT with an opaque paint then erases that color inside each
		// anchor's bounds, and the children draw afterwards on top.
		canvas.drawColor(0xc0000000);
		if ((anchorViews != null) && (anchorViews.length > 0)) {
			if (paint == null) {
				paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				paint.setColor(0xff000000);
			}
			for (View v : anchorViews)
				canvas.drawRect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom(), paint);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back-key press dismisses this overlay and is consumed; all other key events go through
		// the normal dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			TipLayout.dismiss(activity);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public int getTipId() {
		return tipId;
	}

	public void setOnTipCloseListener(OnTipCloseListener onTipCloseListener) {
		closeListener = onTipCloseListener;
	}
}
