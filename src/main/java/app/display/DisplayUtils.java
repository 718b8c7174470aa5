/*
 * Static helpers for screen geometry, device traits, file display names and animation timing. Each
 * inset getter returns the matching field of cachedInsets once setStableInsets has stored a Rect.
 * Until then it estimates the inset as the gap between the display's real size and the app's
 * DisplayMetrics, using realSize as a scratch buffer. isNavigationBarAtBottom decides whether the
 * horizontal gap counts as the left or the right inset. Passing null to setStableInsets clears the
 * cache, and the estimates apply again.
 */
package app.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DisplayUtils {

	/**
	 * Written only by setStableInsets; while it is non-null, all five inset getters return its
	 * fields instead of measuring.
	 */
	private static Rect cachedInsets;

	/**
	 * Reused scratch point that getRealSize fills in the inset getters, so those calls allocate
	 * nothing.
	 */
	private static final Point realSize = new Point();

	public static float getInverseLuminance(int color) {
		float red = Color.red(color);
		float green = Color.green(color);
		float blue = Color.blue(color);
		// The 0.299/0.587/0.114 weighted sum of the 0–255 channels, divided by 255, gives luma
		// from 0 to 1; subtracting it from 1 inverts it, so white gives 0, black 1 and pure red 1
		// - 0.299 = 0.701.
		return 1 - (0.299f * red + 0.587f * green + 0.114f * blue) / 255;
	}

	public static String getFileName(Context context, Uri uri) {
		// file: URIs carry the name in the path itself; other schemes ask the content resolver for
		// the DISPLAY_NAME column.
		if (uri.getScheme() != null && uri.getScheme().equals("file")) {
			return uri.getLastPathSegment();
		} else {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} catch (Exception e) {
				// A failed query yields null, and the finally block still closes the cursor on
				// this path and on the early return above.
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	public static int getBottomInset(Context context) {
		if (cachedInsets != null) {
			return cachedInsets.bottom;
		}
		// Real height minus usable height is the space taken by system bars, e.g. a real height of
		// 2340 and heightPixels of 2208 gives 132. The Activity's window manager is used when
		// available, otherwise the application context's.
		if (Build.VERSION.SDK_INT >= 17) {
			WindowManager windowManager;
			if (context instanceof Activity) {
				windowManager = ((Activity) context).getWindowManager();
			} else {
				windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			}
			Display display = windowManager.getDefaultDisplay();
			display.getRealSize(realSize);
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			return realSize.y - metrics.heightPixels;
		}
		return 0;
	}

	public static int getLeftInset(Activity activity) {
		if (cachedInsets != null) {
			return cachedInsets.left;
		}
		if (Build.VERSION.SDK_INT >= 17) {
			// The width gap counts as a left inset only when the navigation bar is not at the
			// bottom; otherwise getRightInset reports it.
			if (!isNavigationBarAtBottom(activity)) {
				Display display = activity.getWindowManager().getDefaultDisplay();
				display.getRealSize(realSize);
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				return realSize.x - metrics.widthPixels;
			}
		}
		return 0;
	}

	@SuppressLint("NewApi")
	public static int getRightInset(Activity activity) {
		if (cachedInsets != null) {
			return cachedInsets.right;
		}
		if (Build.VERSION.SDK_INT >= 17) {
			if (isNavigationBarAtBottom(activity)) {
				Display display = activity.getWindowManager().getDefaultDisplay();
				display.getRealSize(realSize);
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				return realSize.x - metrics.widthPixels;
			}
		}
		return 0;
	}

	public static int getTopInset(Context context) {
		if (cachedInsets != null) {
			return cachedInsets.top;
		}
		// The platform dimen is looked up by name; getIdentifier returns 0 when it is absent, and
		// the inset is then 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return context.getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	@SuppressLint("NewApi")
	public static void getInsets(Activity activity, Rect insets) {
		if (cachedInsets != null) {
			insets.set(cachedInsets);
			return;
		}
		// Fills the caller's Rect in one pass with the same rules as the single getters; below API
		// 17 only top can be nonzero.
		insets.top = getTopInset(activity);
		if (Build.VERSION.SDK_INT >= 17) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getRealSize(realSize);
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			if (isNavigationBarAtBottom(activity)) {
				insets.right = realSize.x - metrics.widthPixels;
				insets.left = 0;
			} else {
				insets.left = realSize.x - metrics.widthPixels;
				insets.right = 0;
			}
			insets.bottom = realSize.y - metrics.heightPixels;
		} else {
			insets.bottom = 0;
			insets.right = 0;
			insets.left = 0;
		}
	}

	@SuppressLint("NewApi")
	public static void getRawDisplaySize(Activity activity, Point size) {
		if (Build.VERSION.SDK_INT >= 17) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getRealSize(size);
		} else {
			Display display = activity.getWindowManager().getDefaultDisplay();
			try {
				// Below API 17 the raw size comes by reflection; if those methods are missing or
				// fail, DisplayMetrics is used, which leaves out system decoration.
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				size.x = (Integer) mGetRawW.invoke(display);
				size.y = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				size.x = metrics.widthPixels;
				size.y = metrics.heightPixels;
			}
		}
	}

	@SuppressLint("InlinedApi")
	public static boolean isTranslucentNavigation(Activity activity) {
		if (Build.VERSION.SDK_INT < 19) {
			return false;
		}
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		int flags = attrs.flags;
		// && binds tighter than ||, so this is true when the translucent-navigation flag is set,
		// or when both layout-in-screen and no-limits are set.
		return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0
		|| (flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0
		&& (flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0;
	}

	@SuppressLint("SwitchIntDef")
	public static boolean isNaturallyPortrait(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		int orientation = activity.getResources().getConfiguration().orientation;
		// At 0 or 180 degrees the current orientation is the natural one; at 90 or 270 it is
		// swapped, so landscape now means the device is naturally portrait.
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			return orientation != Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return orientation == Configuration.ORIENTATION_LANDSCAPE;
		}
	}

	// false only on API 25+ when the display is rotated by 270 degrees
	public static boolean isNavigationBarAtBottom(Activity activity) {
		if (Build.VERSION.SDK_INT < 25) return true;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		return rotation != Surface.ROTATION_270;
	}

	public static boolean isRtl(Context context) {
		Configuration config = context.getResources().getConfiguration();
		// Layout direction exists only from API 17, so earlier devices always report
		// left-to-right.
		if (Build.VERSION.SDK_INT >= 17) {
			return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		}
		return false;
	}

	public static boolean isTelevision(Context context) {
		UiModeManager manager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		int type = manager.getCurrentModeType();
		return type == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public static boolean isTablet(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Only the large and xlarge size classes count as tablets; small, normal and undefined do
		// not.
		switch(screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return true;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return true;
			default:
				return false;
		}
	}

	public static int getTransparentBackgroundFlag() {
		int result = 0;
		try {
			// Read by reflection as a public static int; when the field is missing or is not an
			// int, the result stays 0, which has no effect when OR-ed into view flags.
			Field field = View.class.getField("SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND");
			if (field.getType() == int.class) {
				result = field.getInt(null);
			}
		} catch (Exception e) {
		}
		return result;
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	public static long scaleDuration(Context context, long duration) {
		float durationScale = 1.0f;
		try {
			if (Build.VERSION.SDK_INT >= 17) {
				durationScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE);
			} else {
				durationScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE);
			}
		} catch (Settings.SettingNotFoundException e) {
		}
		// Scales by the user's window animation scale, e.g. 300 ms at 0.5 gives 150 and a scale of
		// 0 gives 0; if the setting is absent, the scale stays 1.0 and the duration is unchanged.
		return (long) (duration * durationScale);
	}

	public static void setStableInsets(WindowInsets stableInsets) {
		if (stableInsets != null) {
			// Above API 29, the system-bar insets ignoring visibility are used; on 21–29, the
			// stable inset getters; below 21, a non-null argument leaves the cache as it was.
			if (Build.VERSION.SDK_INT > 29) {
				Insets ins = stableInsets.getInsetsIgnoringVisibility(android.view.WindowInsets.Type.systemBars());
				cachedInsets = new Rect(ins.left, ins.top, ins.right, ins.bottom);
			} else if (Build.VERSION.SDK_INT >= 21) {
				cachedInsets = new Rect(stableInsets.getStableInsetLeft(), stableInsets.getStableInsetTop(), stableInsets.getStableInsetRight(), stableInsets.getStableInsetBottom());
			}
		} else {
			cachedInsets = null;
		}
	}
}
