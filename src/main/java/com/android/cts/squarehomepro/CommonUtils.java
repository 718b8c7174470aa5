/*
 * Static helpers for the app's UI chrome, dialogs, file and JSON storage, contact and calendar
 * lookups, system-bar insets, intent resolution and bitmap blurring. The class keeps static state
 * in only four fields. progressDialog and progressListener tie showProgressDialog to
 * ProgressDialogFragment and its worker thread, and they allow one progress dialog at a time.
 * screenLocation and visibleRect are scratch buffers that the view-geometry methods overwrite on
 * every call. Dialog helpers return user input through small listener interfaces, and
 * package-level methods such as onNumberInputConfirmed parse and clamp that input. The file
 * helpers share one pattern: an optional exclusion list and filter can veto entries, and a
 * rejected file stops the operation at that directory level.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.StackView;
import android.widget.TextView;
import android.widget.Toast;

import app.display.DisplayUtils;
import app.result.ResultHost;
import androidx.documentfile.provider.DocumentFile;

import com.ss.launcher.counter.BadgeCounter2;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.view.ListPopup;
import com.ss.view.NeedleGaugeView;
import com.ss.view.TipLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtils {

	/**
	 * Dialog built by ProgressDialogFragment.onCreateDialog. The worker thread reads it to pass it
	 * to the listener and to dismiss it, and onDismiss sets it back to null.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Non-null from showProgressDialog until the fragment's onDismiss. While it is set, further
	 * showProgressDialog calls return at once, so only one progress dialog runs at a time.
	 */
	private static ProgressListener progressListener;
	/**
	 * Reused output buffer for getLocationOnScreen in fillViewScreenRect and getViewScreenRect, so
	 * those calls allocate no array.
	 */
	private static int[] screenLocation = new int[2];
	/**
	 * Shared scratch rectangle that findTouchedView and isViewVisibleOnScreen overwrite. After
	 * either call it holds that call's last measured bounds.
	 */
	public static Rect visibleRect = new Rect();

	/**
	 * Returns false when a tip is already showing or TipLayout.showAnchored yields no layout.
	 * Otherwise it fills the tip and returns true. Only CENTER_HORIZONTAL, LEFT and RIGHT change
	 * the text alignment; any other gravity leaves the text as the layout defines it. Both
	 * listeners go on the anchor1 view, and a null listener leaves that view's existing handler in
	 * place.
	 */
	@SuppressLint("RtlHardcoded")
	public static boolean showTip(final Activity activity, final int id, final View anchorView, 
							   final int messageResource, final boolean showNeverShowButton,
							   final View.OnClickListener clickListener, 
							   final View.OnLongClickListener longClickListener, final int gravity) {
		if (TipLayout.isShowing()) return false;

		final RelativeLayout layout = TipLayout.showAnchored(activity, id, R.layout.tip_simple, 
				anchorView, R.id.anchor1, R.id.neverShowTips, showNeverShowButton);

		if (layout != null) {
			if (! showNeverShowButton) {
				View v = layout.findViewById(R.id.neverShowTips);
				v.setVisibility(View.GONE);
			}

			// Runs only inside the null check, so the id is recorded as shown only when a layout
			// was actually created.
			TipLayout.setTipShown(activity, id, true);

			TextView textView = (TextView) layout.findViewById(R.id.text1);
			RelativeLayout.LayoutParams textLP = (RelativeLayout.LayoutParams) textView.getLayoutParams();

			if (gravity == Gravity.CENTER_HORIZONTAL) {
				textLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
			} else if (gravity == Gravity.LEFT) {
				textLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				textView.setGravity(Gravity.LEFT);
			} else if (gravity == Gravity.RIGHT) {
				textLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				textView.setGravity(Gravity.RIGHT);
			}

			// Rules added to a LayoutParams object take effect only after the params are reapplied
			// to the view.
			layout.updateViewLayout(textView, textLP);
			textView.setText(messageResource);

			if (clickListener != null) {
				View v = layout.findViewById(R.id.anchor1);
				v.setOnClickListener(clickListener);
			}

			if (longClickListener != null) {
				View v = layout.findViewById(R.id.anchor1);
				v.setOnLongClickListener(longClickListener);
			}

			return true;
		}

		return false;
	}

	/**
	 * Copies each item's icon and title into parallel arrays in menu order, so a click at position
	 * i maps back to items[i] (see onContextMenuItemClick). A null or empty menu shows nothing and
	 * is not cleared.
	 */
	public static void showContextMenuPopup(final Activity activity, final ContextMenu menu, final View view) {
		if (menu != null && menu.size() != 0) {
			final int size = menu.size();
			final Drawable[] icons = new Drawable[size];
			final CharSequence[] titles = new CharSequence[menu.size()];
			final MenuItem[] items = new MenuItem[menu.size()];
			for (int i = 0; i < size; i++) {
				items[i] = menu.getItem(i);
				icons[i] = items[i].getIcon();
				titles[i] = items[i].getTitle();
			}

			ListPopup.showList(activity, activity, view, activity.getString(R.string.menu), icons, titles, 1,
					new ItemClickForwarder8(activity, items));
			// Clears the menu only after every MenuItem reference has been copied into items,
			// which still holds them for click handling.
			menu.clear();
		}
	}

	/**
	 * Relies on items being in the same order as the popup rows. parent, itemView and itemId are
	 * not used; only position selects the item.
	 */
	static void onContextMenuItemClick(Activity activity, MenuItem[] items, AdapterView parent, View itemView, int position, long itemId) {
		activity.onContextItemSelected(items[position]);
	}

	/**
	 * Returns the previously requested orientation so the caller can restore it later;
	 * showProgressDialog stores it and ProgressDialogFragment.onDismiss restores it. The lock
	 * combines the display rotation with the configuration orientation. For example, ROTATION_90
	 * with a landscape configuration locks to SCREEN_ORIENTATION_LANDSCAPE, and ROTATION_90 with a
	 * portrait configuration locks to REVERSE_PORTRAIT.
	 */
	@SuppressLint("SwitchIntDef")
	public static int lockOrientation(final Activity activity) {
		final int orientation = activity.getRequestedOrientation();
		final int originalOrientation = activity.getResources().getConfiguration().orientation;

		Display display = activity.getWindowManager().getDefaultDisplay();

		switch (display.getRotation()) {
			case Surface.ROTATION_90:
				activity.setRequestedOrientation(originalOrientation == Configuration.ORIENTATION_LANDSCAPE ? 
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(originalOrientation == Configuration.ORIENTATION_LANDSCAPE ? 
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE 
						: ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_270:
				activity.setRequestedOrientation(originalOrientation == Configuration.ORIENTATION_LANDSCAPE ? 
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			// Covers ROTATION_0 and any other value, and locks to the plain landscape or portrait
			// orientation.
			default:
				if (originalOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
		}

		return orientation;
	}

	/**
	 * Picks a wording by how far target lies ahead. A past target gives "n/a". Under one hour it
	 * gives whole minutes, so 30m59s becomes 30 and 0 or 1 minute use the single-minute string.
	 * From 60 up to 61 minutes it gives one hour. Otherwise a target earlier than the start of
	 * tomorrow shows a clock time, and anything later shows a day count.
	 */
	public static String formatRemainingTime(final Context context, final long target) {
		final long now = System.currentTimeMillis();
		final long diff = target - now;

		if (diff < 0) {
			return "n/a";
		} else if (diff < 60 * 60 * 1000L) {
			final long minutes = Math.max(0, diff / (60 * 1000L));
			if (minutes <= 1) {
				return context.getString(R.string.one_minute_later);
			} else {
				return context.getString(R.string.minutes_later, minutes);
			}
		} else if (diff < 61 * 60 * 1000L) {
			return context.getString(R.string.one_hour_later);
		} else {
			// Despite the name, this holds the local midnight that starts the next day, not the
			// start of today.
			final long today = getNextDayStartMillis(now);
			if (target < today) {
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(target);
				// 24-hour patterns are used only when the two string resources resolve to
				// identical text and the device is set to 24-hour time; otherwise the 12-hour
				// patterns apply.
				boolean is24HourFormat = context.getString(R.string.success).equals(context.getString(R.string.success_en))
								&& DateFormat.is24HourFormat(context);
				// A time on the full hour uses a pattern without minutes. In every branch, AM/PM
				// markers are lowercased after formatting.
				if (calendar.get(Calendar.MINUTE) == 0) {
					if (is24HourFormat)
						return new SimpleDateFormat(context.getString(R.string.today_24h), Locale.getDefault()).format(new Date(target)).replace("AM", "am").replace("PM", "pm");
					else
						return new SimpleDateFormat(context.getString(R.string.today_h), Locale.getDefault()).format(new Date(target)).replace("AM", "am").replace("PM", "pm");
				} else {
					if (is24HourFormat)
						return new SimpleDateFormat(context.getString(R.string.today_24h_m), Locale.getDefault()).format(new Date(target)).replace("AM", "am").replace("PM", "pm");
					else
						return new SimpleDateFormat(context.getString(R.string.today_h_m), Locale.getDefault()).format(new Date(target)).replace("AM", "am").replace("PM", "pm");
				}
			} else {
				// target is at or after tomorrow's midnight here. Any time during tomorrow gives 0
				// + 1 = 1 (one day later), and a time the day after gives 2.
				long uptodays = (target - today) / (24 * 60 * 60 * 1000L) + 1;
				if (uptodays == 1) {
					return context.getString(R.string.one_day_later);
				} else {
					return context.getString(R.string.days_later, uptodays);
				}
			}
		}
	}

	/**
	 * Inflates the shared alert layout, sets the title and places view in frameContent at full
	 * width and wrapped height. view must not already have a parent, or addView throws.
	 */
	public static View createAlertDialogView(Context context, CharSequence title, View view) {
		View dialogView = View.inflate(context, R.layout.layout_alert_dialog, null);

		TextView textView = dialogView.findViewById(R.id.textTitle);
		textView.setText(title);

		FrameLayout frameLayout = dialogView.findViewById(R.id.frameContent);
		frameLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		return dialogView;
	}

	/**
	 * Walks up while each parent is a View, so it stops at the root. The view's own visibility is
	 * not checked. Any ancestor that is INVISIBLE or GONE returns true.
	 */
	public static boolean hasInvisibleAncestor(View v) {
		ViewParent vp = v.getParent();
		while (vp instanceof View) {
			View vpa = (View) vp;
			if (vpa.getVisibility() != View.VISIBLE)
				return true;
			vp = vp.getParent();
		}

		return false;
	}

	/**
	 * Uses the same layout as createAlertDialogView but fills textMessage and leaves frameContent
	 * empty.
	 */
	public static View createMessageView(Context context, CharSequence title, CharSequence message) {
		View dialogView = View.inflate(context, R.layout.layout_alert_dialog, null);

		TextView textView = dialogView.findViewById(R.id.textTitle);
		textView.setText(title);

		textView = dialogView.findViewById(R.id.textMessage);
		textView.setText(message);

		return dialogView;
	}

	public static View createMultiSelectView(Context context, CharSequence title, ArrayList<String> items,
								             boolean allowFolder, boolean defaultChecked) {
		MultiSelectItemLayout layout = (MultiSelectItemLayout) View.inflate(context, R.layout.dlg_select_items, null);
		return layout.setup(title, items, allowFolder, defaultChecked);
	}

	/**
	 * Premium users get oldView back unchanged. Other users get it wrapped in an overlay layout.
	 * An expired trial shows the lock icon and hides the day count. Otherwise the remaining days
	 * are truncated, so 1.9 days shows as 1.
	 */
	public static View wrapWithTrialOverlay(Context context, final String message, View oldView) {
		if (! AppSettings2.getInstance(context).isPremium()) {
			RelativeLayout wrapperView = (RelativeLayout) View.inflate(context, R.layout.layout_preference_wrapper, null);
			long remainingTime = AppSettings2.getInstance(context).getTrialRemainingTime();

			if (remainingTime <= 0) {
				ImageView imageView = wrapperView.findViewById(R.id.imageLocker);
				imageView.setImageResource(R.drawable.ic_locked);

				View textView = wrapperView.findViewById(R.id.textDaysLeft);
				textView.setVisibility(View.GONE);
			} else {
				TextView textView = wrapperView.findViewById(R.id.textDaysLeft);
				textView.setText(context.getString(R.string.days_left, remainingTime / (24 * 60 * 60 * 1000L)));
			}

			// Index 0 makes oldView the first child, so the overlay's own children draw on top of
			// it. oldView must have no parent yet.
			wrapperView.addView(oldView, 0, new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			oldView = wrapperView;
		}

		return oldView;
	}

	/**
	 * Scales by densityDpi / 160. For example, 10 dp at 480 dpi gives 30 px. pxToDp applies the
	 * inverse.
	 */
	public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dp * displayMetrics.densityDpi / 160f;
	}

	/**
	 * True only when accessibility is on and touch exploration is on as well.
	 */
	public static boolean isTouchExplorationOn(Context context) {
		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		return am.isEnabled() && am.isTouchExplorationEnabled();
	}

	@SuppressLint("NewApi")
	public static void setViewBackground(View view, Drawable background) {
		if (view != null) {
			view.setBackground(background);
		}
	}

	@SuppressLint("NewApi")
	public static void getScreenSize(Activity activity, Point point) {
		DisplayUtils.getRawDisplaySize(activity, point);
	}

	public static float pxToDp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return px * 160f / displayMetrics.densityDpi;
	}

	/**
	 * Copies each named entry under parent into dest and keeps modification times. Missing and
	 * excluded entries are skipped. A filter rejection or copy error on a top-level file returns
	 * false, and files copied before it stay in place. Subdirectories go through copyDirectory,
	 * whose failures are not reported here.
	 */
	public static boolean copyFilesTo(File parent, String[] fileNames, File dest, List<File> excludes, FileFilter2 filter) {
		if (! dest.isDirectory()) {
			if (! dest.mkdirs()) {
				Log.e("copyDir", "Failed to create directory");
				return false;
			}
		}

		for (String fileName : fileNames) {
			File src = new File(parent, fileName);
			if (! src.exists())
				continue;

			if (excludes != null && excludes.contains(src))
				continue;

			File newFile = new File(dest, src.getName());

			if (src.isDirectory()) {
				// The mkdir result is not checked; copyDirectory calls mkdirs itself if the
				// directory is still missing.
				newFile.mkdir();
				copyDirectory(src, newFile, excludes, filter);
			} else {
				if (filter != null && ! filter.accept(src))
					return false;
				try {
					copyFile(src, newFile);
					newFile.setLastModified(src.lastModified());
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Deletes each named entry under parent, then parent itself. A filter rejection returns false
	 * at once and leaves the later entries. The final expression parses as (delete || isDirectory)
	 * ? success : false. So a parent kept non-empty by excluded files still returns success, and
	 * false comes only when parent is neither deleted nor a directory.
	 */
	public static boolean deleteFiles(File parent, String[] fileNames, List<File> excludes, FileFilter2 filter) {
		boolean success = true;
		for (String fileName : fileNames) {
			File f = new File(parent, fileName);
			if (f.exists()) {
				if (excludes == null || ! excludes.contains(f)) {
					if (f.isDirectory()) {
						if (! deleteRecursively(f, excludes, filter))
							success = false;
					} else {
						if (filter != null && ! filter.accept(f))
							return false;
						if (! f.delete()) {
							if (! f.isDirectory()) {
								success = false;
							}
						}
					}
				}
			}
		}

		if (filter != null && ! filter.accept(parent))
			return false;
		return parent.delete() || parent.isDirectory() ? success : false;

	}

	/**
	 * False only when the long side is more than twice the short side. For example, 1080x2400
	 * gives 2160 < 2400, so false. 1080x1920 gives true, and an exact 2:1 screen also gives true.
	 */
	public static boolean isNormalAspectRatio(Activity activity) {
		Point size = new Point();
		getScreenSize(activity, size);
		int w = size.x;
		int h = size.y;

		if (w < h) {
			return w * 2 < h ? false : true;
		} else {
			return h * 2 < w ? false : true;
		}
	}

	/**
	 * Recursively mirrors src into dest and keeps modification times. It returns nothing, so
	 * failures are silent. A filter rejection or copy error returns from the current directory
	 * level only, and the caller's level goes on with its remaining entries. If listFiles returns
	 * null, only dest is created.
	 */
	public static void copyDirectory(File src, File dest, List<File> excludes, FileFilter2 filter) {
		if (! dest.isDirectory()) {
			if (! dest.mkdirs()) {
				Log.e("copyDir", "Failed to create directory");
				return;
			}
		}

		File[] list = src.listFiles();
		if (list != null) {
			for (File f : list) {
				if (excludes != null && excludes.contains(f))
					continue;

				File newFile = new File(dest, f.getName());

				if (f.isDirectory()) {
					newFile.mkdir();
					copyDirectory(f, newFile, excludes, filter);
				} else {
					if (filter != null && ! filter.accept(f))
						return;
					try {
						copyFile(f, newFile);
						newFile.setLastModified(f.lastModified());
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}
	}

	/**
	 * Sets the custom action bar theme and then returns the inflated title view. The menu button's
	 * visibility and listeners are touched only when showMenu is true; otherwise it stays as the
	 * layout defines it. Returns null when the activity has no action bar, and the theme is still
	 * applied in that case.
	 */
	public static View setupCustomActionBar(final Activity activity, boolean showMenu) {
		activity.setTheme(AppSettings.isDarkTheme(activity) ? R.style.CustomActionBarThemeDark : R.style.CustomActionBarTheme);
		final ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			View view = View.inflate(activity, R.layout.layout_activity_title, null);

			TextView titleText = (TextView) view.findViewById(R.id.title);
			titleText.setText(activity.getTitle());

			View btnMenu = view.findViewById(R.id.btnMenu);
			if (showMenu) {
				btnMenu.setVisibility(View.VISIBLE);
				btnMenu.setOnClickListener(new ActivityClickListener(activity));
				btnMenu.setOnKeyListener(SingletonKeyListener.INSTANCE);
			}

			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setElevation(0);
			actionBar.setCustomView(view, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

			return view;
		}

		return null;
	}

	/**
	 * The registration lasts only for this call, so the view keeps no context-menu listener
	 * afterwards.
	 */
	static void openMenuFromButton(Activity activity, View v) {
		activity.registerForContextMenu(v);
		activity.openContextMenu(v);
		activity.unregisterForContextMenu(v);
	}

	// moving down takes the focus away from the menu button
	static boolean onMenuButtonKey(View v, int keyCode, KeyEvent event) {
		// The key action is not checked, so both the down and the up event of DPAD_DOWN clear
		// focus and are consumed. Any other key returns false, so normal handling goes on.
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			v.clearFocus();
			return true;
		}
		return false;
	}

	/**
	 * The banner is shown only for a pro-only key when the user is not premium. Otherwise it
	 * becomes INVISIBLE, which keeps its space in the layout. A view tree without layoutBanner is
	 * left alone.
	 */
	public static void updateBannerVisibility(Context context, String adKey, View view) {
		View layoutBanner = view.findViewById(R.id.layoutBanner);

		if (layoutBanner != null) {
			layoutBanner.setVisibility((AppSettings.isProOnlyKey(adKey) && ! AppSettings2.getInstance(context).isPremium()) ?
					View.VISIBLE : View.INVISIBLE);
		}
	}

	public static void applyAppTheme(Activity activity) {
		activity.setTheme(AppSettings.isDarkTheme(activity) ? R.style.AppThemeDark : R.style.AppTheme);
	}

	public static void applyAppThemeNoActionBar(Activity activity) {
		activity.setTheme(AppSettings.isDarkTheme(activity) ? R.style.AppThemeDark_NoActionBar : R.style.AppTheme_NoActionBar);
	}

	/**
	 * Returns a wrapper, so views inflated through it use the dark or light theme and the passed
	 * context is not changed.
	 */
	public static Context getThemedContext(Context context) {
		return AppSettings.isDarkTheme(context) ? new ContextThemeWrapper(context, R.style.AppThemeDark)
				: new ContextThemeWrapper(context, R.style.AppTheme);
	}

	/**
	 * Does nothing when the view already has the requested visibility or when the value is not
	 * VISIBLE, INVISIBLE or GONE. Visibility is set first, then the animation starts.
	 */
	public static void setVisibilityWithAnimation(Context context, View view, int visibility, int animId) {
		if (view.getVisibility() != visibility) {
			switch (visibility) {
				case View.VISIBLE:
				case View.INVISIBLE:
				case View.GONE:
					view.setVisibility(visibility);
					view.startAnimation(AnimationUtils.loadAnimation(context, animId));
					break;
			}
		}
	}

	/**
	 * Same guard as setVisibilityWithAnimation, but the animation is chosen automatically: fade in
	 * for VISIBLE and fade out for INVISIBLE or GONE.
	 */
	public static void setVisibilityWithFade(Context context, View view, int visibility) {
		if (view.getVisibility() != visibility) {
			int animId;

			switch (visibility) {
				case View.VISIBLE:
					view.setVisibility(visibility);
					animId = R.anim.fast_fade_in;
					break;
				case View.INVISIBLE:
				case View.GONE:
					view.setVisibility(visibility);
					animId = R.anim.fast_fade_out;
					break;
				default:
					return;
			}

			view.startAnimation(AnimationUtils.loadAnimation(context, animId));
		}
	}

	/**
	 * Queries every calendar, with an empty selection, and keeps each distinct account name from
	 * projection column 1 in first-seen order. Any exception, including a null cursor failing on
	 * moveToNext, ends the loop and returns the names gathered so far.
	 */
	@SuppressLint("MissingPermission")
	public static List<String> getCalendarAccountNames(final Context context) {
		final ArrayList<String> list = new ArrayList<>(10);

		final String[] projection = new String[] {
				CalendarContract.Calendars._ID,
				CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.ACCOUNT_TYPE
		};

		final ContentResolver cr = context.getContentResolver();
		Cursor cur = null;

		try {
			cur = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, "", null, null);
			while (cur.moveToNext()) {
				String name = cur.getString(1);
				if (! list.contains(name))
					list.add(name);
			}
		} catch (Exception e) {
			// ignore
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return list;
	}

	/**
	 * A null account gives an empty list without a query. Each row supplies the id from column 0
	 * and the display name from column 2, and failures return what has been read so far.
	 */
	public static List<CalendarInfo> getCalendarsForAccount(final Context context, final String accountName) {
		final ArrayList<CalendarInfo> list = new ArrayList<>(10);
		if (accountName == null)
			return list;

		final String[] projection = new String[] {
				CalendarContract.Calendars._ID,
				CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.ACCOUNT_TYPE
		};

		final ContentResolver cr = context.getContentResolver();
		Cursor cur = null;
		final String selection = CalendarContract.Calendars.ACCOUNT_NAME + "=?";

		try {
			cur = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, new String[] { accountName }, null);
			while (cur.moveToNext()) {
				final CalendarInfo ci = new CalendarInfo();
				ci.calendarId = cur.getString(0);
				ci.displayName = cur.getString(2);
				list.add(ci);
			}
		} catch (Exception e) {
			// ignore
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return list;
	}

	/**
	 * Returns a fresh Rect filled by DisplayUtils.getInsets through fillWindowRect.
	 */
	public static Rect getWindowRect(Activity activity) {
		Rect rect = new Rect();
		fillWindowRect(activity, rect);
		return rect;
	}

	/**
	 * Depth-first hit test in screen coordinates. It returns only list, scroll or stack views; a
	 * plain leaf that is hit yields null. Children are searched from last to first, which is
	 * topmost-drawn first. For example, a button inside a ScrollView returns the ScrollView, and a
	 * button in a plain FrameLayout returns null.
	 */
	public static View findTouchedView(View root, int x, int y) {
		if (root == null || root.getVisibility() != View.VISIBLE) return null;

		fillViewScreenRect(root, visibleRect);
		// The check runs before any recursion overwrites the shared visibleRect.
		if (! visibleRect.contains(x, y)) return null;
		if (root instanceof AbsListView || root instanceof ScrollView || root instanceof StackView)
			return root;

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i=group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				View touched = findTouchedView(child, x, y);
				if (touched != null) return touched;
			}
		}

		return null;
	}

	public static void showOutOfMemoryToast(Context context) {
		Toast.makeText(context, R.string.out_of_memory_error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Euclidean distance. For example, (0,0) to (3,4) gives 5.
	 */
	public static float distance(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Empty text, non-numeric text such as "12a", values outside the int range and a null argument
	 * all give 0, because the resulting exceptions are caught. "-5" gives -5.
	 */
	public static int parseIntOrZero(CharSequence value) {
		try {
			if (value.length() == 0)
				return 0;
			else
				return Integer.parseInt(value.toString());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Takes percent of the stream maximum and rounds it. With a maximum of 15 and 50 %, 750 / 100F
	 * = 7.5 rounds to 8. Flag 0 means no volume UI is shown, and any exception from the audio
	 * service is ignored.
	 */
	public static void setMusicVolumePercent(Context context, int percent) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		float amax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent / 100F;
		try {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(amax), 0);
		} catch (Exception e) {
			// ignore
		}
	}

	public static Interpolator getInterpolator() {
		return CurveInterpolator.INSTANCE;
	}

	/**
	 * input 0.5 gives atan(0) = 0, so the output is 0.5. Input 0 gives about -1.438 / 2.9 + 0.5 ≈
	 * 0.004, and input 1 gives about 0.996, so the ends come close to 0 and 1 but do not reach
	 * them.
	 */
	static float curveInterpolation(float input) {
		// arctangent based ease-in-out curve
		return (float) Math.atan(input * 15.0 - 7.5) / 2.9F + 0.5F;
	}

	public static void showSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * listener must not be null, because isCancelable is called on it. The listener is stored
	 * before the fragment shows, since onCreateDialog's worker thread reads it. The orientation is
	 * locked for the dialog's lifetime, and the old value travels in the arguments. title and
	 * message are resource ids.
	 */
	public static void showProgressDialog(final Activity activity, final int style, final int title, final int message, final ProgressListener listener) {
		if (progressListener != null) return;

		progressListener = listener;

		final Bundle args = new Bundle();
		args.putInt("orientation", lockOrientation(activity));
		args.putInt("style", style);
		args.putInt("title", title);
		args.putInt("message", message);

		final ProgressDialogFragment progress = new ProgressDialogFragment();
		progress.setCancelable(listener.isCancelable());
		progress.setArguments(args);
		progress.show(activity.getFragmentManager(), "U.ProgressDialog");
	}

	/**
	 * On first creation it starts a worker thread that runs the listener's task and then dismisses
	 * the dialog. On dismissal it restores orientation and clears both static fields, which allows
	 * the next showProgressDialog.
	 */
	public static class ProgressDialogFragment extends DialogFragment {
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);

			progressListener.onDialogCancel();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Bundle args = getArguments();
			final ProgressDialog dialog = new ProgressDialog(getActivity());
			progressDialog = dialog;

			// title and message are resource ids; 0 or a negative value leaves that part out.
			if (args.getInt("title") > 0)
				dialog.setTitle(args.getInt("title"));
			if (args.getInt("message") > 0)
				dialog.setMessage(getActivity().getString(args.getInt("message")));

			dialog.setProgressStyle(args.getInt("style"));

			// Recreated from saved state: no worker is started again, so the dialog is dismissed
			// right away instead of waiting for a task that will not run.
			if (savedInstanceState != null) {
				dismiss();
			} else {
				final Thread thread = new Thread() {
					@Override
					public void run() {
						// Copies the statics into locals, because onDismiss on the UI thread may
						// set them to null between the check and the call.
						final ProgressListener listener = progressListener;
						final ProgressDialog taskDialog = progressDialog;
						if (listener != null && taskDialog != null)
							listener.onBackgroundTask(taskDialog);
						// Read again after the task, because a cancel may already have cleared it.
						// Dialog.dismiss may be called from this thread because it posts itself to
						// the dialog's handler.
						final ProgressDialog currentDialog = progressDialog;
						if (currentDialog != null)
							currentDialog.dismiss();
					}
				};
				thread.start();
			}

			// This is the dialog created above; returning it lets DialogFragment manage its
			// showing and dismissal.
			return progressDialog;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);

			if (getActivity() != null) {
				// Restores the orientation that lockOrientation returned in showProgressDialog.
				getActivity().setRequestedOrientation(getArguments().getInt("orientation"));
			}

			progressDialog = null;
			progressListener = null;
		}
	}

	/**
	 * isCancelable is read once, when the dialog is shown. onBackgroundTask runs on the worker
	 * thread and receives the live dialog, for example to update progress. onDialogCancel is
	 * called when the user cancels.
	 */
	public static interface ProgressListener {
		void onDialogCancel();
		void onBackgroundTask(ProgressDialog progressDialog);
		boolean isCancelable();
	}

	/**
	 * Builds an OK/Cancel dialog around an EditText filled with defaultText. Cancel closes it
	 * without calling the listener. Returns the shown dialog so the caller can dismiss it or
	 * change it.
	 */
	public static AlertDialog showTextInputDialog(ResultHost resultHost, Drawable icon, CharSequence titleRes, CharSequence defaultText, CharSequence hint,
			InputFilter[] filters, TextResultListener listener) {
		final View view = View.inflate(resultHost.getActivity2(), R.layout.dlg_edit_text, null);
		final TitledDialogBuilder builder = new TitledDialogBuilder(resultHost.getActivity2());
		builder.setIcon(icon).setTitle(titleRes).setView(view);

		final EditText editText = (EditText) view.findViewById(R.id.editText);
		editText.setText(defaultText);
		editText.setHint(hint);
		if (filters != null) editText.setFilters(filters);

		builder.setPositiveButton(android.R.string.ok, new InputConfirmListener(listener, editText));
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.show();
	}

	/**
	 * Passes the raw text without validation; a null listener makes the confirmation a no-op.
	 */
	static void onTextInputConfirmed(TextResultListener listener, EditText editText, DialogInterface dialog, int which) {
		if (listener != null) {
			listener.onResult(editText.getText().toString());
		}
	}

	public static interface TextResultListener {
		void onResult(String text);
	}

	/**
	 * Keeps the text field and a non-clickable gauge in step. integerOnly sets TYPE_CLASS_NUMBER,
	 * and a negative min ORs the signed flag onto whatever input type the field already has. The
	 * final value is clamped to [min, max] only on OK, in onNumberInputConfirmed.
	 */
	public static void showNumberEditDialog(ResultHost resultHost, Drawable icon, CharSequence titleRes, float defaultValue, boolean integerOnly,
			int min, int max, int interval, FloatResultListener listener) {
		final View view = View.inflate(resultHost.getActivity2(), R.layout.l_kit_dlg_edit_number, null);
		final TitledDialogBuilder builder = new TitledDialogBuilder(resultHost.getActivity2());
		builder.setIcon(icon).setTitle(titleRes).setView(view);

		final EditText editText = (EditText) view.findViewById(R.id.editValue);
		if (integerOnly)
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (min < 0) 
			editText.setInputType(editText.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED);
		editText.setText(formatFloat(defaultValue));

		final NeedleGaugeView tuner = (NeedleGaugeView) view.findViewById(R.id.tuner);
		tuner.setRange(min, max, interval);
		tuner.setPosition(defaultValue);
		tuner.setOnClickListener(null);
		tuner.setClickable(false);
		final NeedleGaugeView.PositionChangeListener tunerListener = new SeekBarEditBinder(editText);
		tuner.setOnPositionChangeListener(tunerListener);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Detaches the gauge's change listener for this programmatic move, so it is not
				// called back, then reattaches it. Text that does not parse, such as "" or "-",
				// puts the gauge at min.
				tuner.setOnPositionChangeListener(null);
				try {
					tuner.setPosition(Float.parseFloat(s.toString()));
				} catch (Exception e) {
					tuner.setPosition(min);
				}
				tuner.setOnPositionChangeListener(tunerListener);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		builder.setPositiveButton(android.R.string.ok, new EditTextClickListener(listener, editText, min, max));
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.show();
	}

	/**
	 * The gauge argument is not used. A whole position such as 3.0 is written as "3".
	 */
	static void setEditFromPosition(EditText editText, NeedleGaugeView gauge, float position) {
		editText.setText(formatFloat(position));
	}

	/**
	 * Empty or unparseable text becomes 0 before clamping. With min 10 and max 100, empty text
	 * gives 10, "250" gives 100 and "12.5" passes as 12.5 even in integer mode.
	 */
	static void onNumberInputConfirmed(FloatResultListener listener, EditText editText, int min, int max, DialogInterface dialog, int which) {
		if (listener != null) {
			final String text = editText.getText().toString();
			float value;
			try {
				value = TextUtils.isEmpty(text) ? 0f : Float.parseFloat(text);
			} catch (NumberFormatException e) {
				value = 0f;
			}
			listener.onValueChanged(Math.min(max, Math.max(min, value)));
		}
	}

	public static interface FloatResultListener {
		void onValueChanged(float value);
	}

	/**
	 * Drops ".0" from whole values: 3.0f gives "3" and 2.5f gives "2.5". Values beyond the int
	 * range do not match their cast, so 1e10f gives "1.0E10". NaN gives "NaN".
	 */
	public static String formatFloat(final float value) {
		final int integer = (int) value;
		final String result;
		if (integer == value) {
			result = Integer.toString(integer);
		} else {
			result = Float.toString(value);
		}
		return result;
	}

	/**
	 * toString returns displayName, so string-based adapters show the calendar's name.
	 */
	public static class CalendarInfo {

		public String calendarId;
		public String displayName;

		@Override
		public String toString() {
			return displayName;
		}
	}

	/**
	 * Mirrors a document tree into dest, streaming each file through the content resolver and
	 * keeping modification times. The filter sees both the source document and its target file,
	 * and a rejection returns false from this level. Results of subdirectory calls are ignored.
	 * copyStream closes the input stream even when opening the target fails.
	 */
	public static boolean copyDocumentTree(Context context, DocumentFile src, File dest, MigrateFilter filter) {
		if (! dest.isDirectory()) {
			if (! dest.mkdirs()) {
				Log.e("migrateDir", "Failed to create directory");
				return false;
			}
		}

		DocumentFile[] list = src.listFiles();
		if (list != null) {
			ContentResolver resolver = context.getContentResolver();
			for (DocumentFile f : list) {
				final File newFile = new File(dest, f.getName());

				if (f.isDirectory()) {
					newFile.mkdir();
					copyDocumentTree(context, f, newFile, filter);
				} else {
					if (filter != null && ! filter.accept(f, newFile))
						return false;
					try {
						copyStream(resolver.openInputStream(f.getUri()), newFile);
						newFile.setLastModified(f.lastModified());
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Returns null for a null or empty key, when no contact matches or when the query returns no
	 * cursor; otherwise the first match's display name.
	 */
	public static String getContactDisplayName(final Context context, final String lookupKey) {
		if (lookupKey == null || lookupKey.length() == 0)
			return null;

		String name = null;
		final Cursor cursor = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, 
				new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID}, 
				ContactsContract.Data.LOOKUP_KEY + "=?", new String[] { lookupKey }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * Decodes the photo blob of the first photo-type data row for the key. A query failure, a
	 * missing row or null data gives null, and the finally block closes the cursor even when a
	 * bitmap is returned.
	 */
	private static Bitmap loadContactPhotoBlob(final Context context, final String lookupKey) {
		Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
						ContactsContract.Data.LOOKUP_KEY + "=? and " + 
								ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
						new String[] { lookupKey }, null);
			} catch (Exception e) {
				// ignore
			}
			if (cursor != null) {
				try {
					byte[] data = null;
					if (cursor.moveToFirst()) {
						data = cursor.getBlob(0);
					}

					if (data != null)
						return BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}

		return null;
	}

	/**
	 * Tries three sources. First it opens the contact's high-resolution photo stream through a
	 * lookup URI built from the key alone. Only if that throws does it try the PHOTO_URI column
	 * and then the stored blob. A null stream, meaning no photo, returns null without fallbacks.
	 * sizeFactor is inSampleSize, so 2 halves each side and keeps a quarter of the pixels.
	 */
	public static Bitmap loadContactPhoto(final Context context, final String lookupKey, final int sizeFactor) {
		if (lookupKey == null)
			return null;
		Bitmap photo = null;
		InputStream is = null;

		try {
			Uri uri = ContactsContract.Contacts.getLookupUri(0, lookupKey);
			is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true);

		} catch (Exception e) {
			try {
				// A null URI string makes Uri.parse throw, and the code falls through to the blob
				// lookup.
				Uri photoUri = Uri.parse(getContactPhotoUri(context, lookupKey));
				return MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
			} catch (OutOfMemoryError | Exception e1) {
				// ignore
			}

			// still not loaded, in case of the photo is in blob
			try {
				return loadContactPhotoBlob(context, lookupKey);
			} catch (OutOfMemoryError | Exception e2) {
				// ignore
			}
		}

		if (is != null) {
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// RGB_565 stores 2 bytes per pixel and no alpha, half of ARGB_8888.
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				o.inSampleSize = sizeFactor;

				photo = BitmapFactory.decodeStream(is, null, o);
			} catch (OutOfMemoryError | Exception e) {
				// ignore
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return photo;
	}

	/**
	 * Returns the PHOTO_URI column of the first matching contact, or null.
	 */
	private static String getContactPhotoUri(Context context, String lookupKey) {
		if (lookupKey == null || lookupKey.length() == 0)
			return null;

		String uri = null;
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.PHOTO_URI },
				ContactsContract.Data.LOOKUP_KEY + "=?",
				new String[] { lookupKey }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				uri = cursor.getString(0);
			}
			cursor.close();
		}
		return uri;
	}

	/**
	 * Only on API 28 and later, and only once the decor view has root window insets, which are
	 * null until the window is attached.
	 */
	public static boolean hasDisplayCutout(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (activity.getWindow().getDecorView().getRootWindowInsets() != null && activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This and the following three getters return the cutout's safe inset in pixels for one edge,
	 * or 0 when hasDisplayCutout is false.
	 */
	public static int getCutoutTop(Activity activity) {
		if (hasDisplayCutout(activity))
			return activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout().getSafeInsetTop();
		else return 0;
	}

	public static int getCutoutBottom(Activity activity) {
		if (hasDisplayCutout(activity))
			return activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout().getSafeInsetBottom();
		else return 0;
	}

	public static int getCutoutRight(Activity activity) {
		if (hasDisplayCutout(activity))
			return activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout().getSafeInsetRight();
		else return 0;
	}

	public static int getCutoutLeft(Activity activity) {
		if (hasDisplayCutout(activity))
			return activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout().getSafeInsetLeft();
		else return 0;
	}

	/**
	 * Takes the larger of the status bar height and the top cutout inset. The setting "hideStatus"
	 * drops the bar height. For example, a 63 px bar with an 80 px cutout gives 80, and with
	 * hideStatus and no cutout it gives 0.
	 */
	public static int getTopSystemInset(Activity activity) {
		int top = !AppSettings.getBoolean(activity, "hideStatus", false) ? getStatusBarHeight(activity) : 0;
		return Math.max(getCutoutTop(activity), top);
	}

	/**
	 * Reports only whether DisplayUtils places the navigation bar at the bottom.
	 */
	public static boolean hasNavigationBar(Activity activity) {
		return DisplayUtils.isNavigationBarAtBottom(activity);
	}

	public static int getStatusBarHeight(Activity activity) {
		return DisplayUtils.getTopInset(activity);
	}

	public static int getNavigationBarHeight(final Activity activity) {
		return DisplayUtils.getBottomInset(activity);
	}

	public static int getNavigationBarLeftSize(final Activity activity) {
		return DisplayUtils.getLeftInset(activity);
	}

	public static int getNavigationBarRightSize(final Activity activity) {
		return DisplayUtils.getRightInset(activity);
	}

	/**
	 * Same max rule as getTopSystemInset, but the setting "hideNavi" drops the navigation bar
	 * size; the left and right variants follow the same rule.
	 */
	public static int getBottomSystemInset(Activity activity) {
		int bottom = !AppSettings.getBoolean(activity, "hideNavi", false) ? getNavigationBarHeight(activity) : 0;
		return Math.max(getCutoutBottom(activity), bottom);
	}

	public static int getLeftSystemInset(Activity activity) {
		int left = !AppSettings.getBoolean(activity, "hideNavi", false) ? getNavigationBarLeftSize(activity) : 0;
		return Math.max(getCutoutLeft(activity), left);
	}

	public static int getRightSystemInset(Activity activity) {
		int right = !AppSettings.getBoolean(activity, "hideNavi", false) ? getNavigationBarRightSize(activity) : 0;
		return Math.max(getCutoutRight(activity), right);
	}

	@SuppressLint("SwitchIntDef")
	public static boolean isNaturallyPortrait(Activity activity) {
		return DisplayUtils.isNaturallyPortrait(activity);
	}

	public static boolean isTablet(final Context context) {
		return DisplayUtils.isTablet(context);
	}

	/**
	 * Returns exactly what isTablet returns.
	 */
	public static boolean isCompactLayout(final Context context) {
		return DisplayUtils.isTablet(context);
	}

	/**
	 * From API 23 a write needs the WRITE_SETTINGS grant. Without it, the system screen for
	 * granting it opens for this package and false is returned, so the caller must try again after
	 * the grant. NEW_TASK allows starting that screen from a non-activity context. Before API 23
	 * the value is written directly.
	 */
	public static boolean putSystemSetting(final Context context, final String key, final int value) {
		final ContentResolver r = context.getContentResolver();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(context)) {
				Settings.System.putInt(r, key, value);
				return true;
			} else {
				context.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
						.setData(Uri.parse("package:" + context.getPackageName()))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return false;
			}
		} else {
			Settings.System.putInt(r, key, value);
			return true;
		}
	}

	public static void showPurchaseDialog(Activity activity) {
		final PurchaseDialogFragment purchaseDlg = new PurchaseDialogFragment();
		purchaseDlg.show(activity.getFragmentManager(), "PurchaseDlgFragment");
	}

	/**
	 * A yes/no dialog; onPurchaseClicked opens PurchaseActivity from the hosting activity.
	 */
	public static class PurchaseDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final TitledDialogBuilder builder = new TitledDialogBuilder(getActivity());
			builder.setTitle(R.string.support_dev).setMessage(R.string.buy_product);
			builder.setPositiveButton(android.R.string.yes, new DialogClickListener(this));
			builder.setNegativeButton(android.R.string.no, null);
			return builder.create();
		}

		void onPurchaseClicked(DialogInterface dialog, int which) {
			getActivity().startActivity(new Intent(getActivity(), PurchaseActivity.class));
		}
	}

	/**
	 * Fills rect from DisplayUtils.getInsets, so it reads inset values from DisplayUtils and not
	 * the window's bounds.
	 */
	public static void fillWindowRect(Activity activity, Rect rect) {
		DisplayUtils.getInsets(activity, rect);
	}

	/**
	 * Screen-space bounds from the view's top-left position plus its full width and height, not
	 * clipped by parents.
	 */
	public static void fillViewScreenRect(View view, Rect rect) {
		view.getLocationOnScreen(screenLocation);
		rect.set(screenLocation[0], screenLocation[1], screenLocation[0] + view.getWidth(), screenLocation[1] + view.getHeight());
	}

	/**
	 * Null view gives null; otherwise a new Rect built the same way as in fillViewScreenRect.
	 */
	public static Rect getViewScreenRect(View v) {
		if (v == null) return null;
		v.getLocationOnScreen(screenLocation);
		return new Rect(screenLocation[0], screenLocation[1], screenLocation[0] + v.getWidth(), screenLocation[1] + v.getHeight());
	}

	/**
	 * Adds 24 hours, then truncates to local midnight. For example, 15:20 on one day gives 00:00
	 * at the start of the next day.
	 */
	private static long getNextDayStartMillis(long currentTime) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTime + 24 * 60 * 60 * 1000L);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns -1, 0 or 1; for example, (3, 5) gives -1.
	 */
	public static int compareLong(long x, long y) {
		return (x < y) ? -1 : ((x == y) ? 0 : 1);
	}

	/**
	 * OK leads to the package's store page (see handleDialogClick); Cancel only closes the dialog.
	 */
	public static void showNotInstalledDialog(final Activity activity, final String pkg) {
		final AlertDialog.Builder builder = new TitledDialogBuilder(activity);
		builder.setTitle(R.string.not_installed).setMessage(R.string.download_from_market);
		builder.setPositiveButton(android.R.string.ok, new ResetClickListener(activity, pkg));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * dialog and which are not used; only pkg decides what opens.
	 */
	static void handleDialogClick(Activity activity, String pkg, DialogInterface dialog, int which) {
		openAppMarket(activity, pkg);
	}

	/**
	 * Opens the package's page in the app store, or on the web when no store app handles it.
	 */
	public static void openAppMarket(Context context, String pkg) {
		final Intent intent = LauncherCompat.getInstance().createMarketIntent(context, pkg, true, false);
		// A null intent means no store link was built, and nothing is launched.
		if (intent != null) {
			startActivityFromIntent(context, intent, null);
		}
	}

	/**
	 * On API 30 and later, the system bars take colors from settings and the layout extends under
	 * them with stable, fullscreen and hide-navigation layout flags. Below that, the same colors
	 * apply only when the system UI is set to be colored, without those layout flags. Otherwise
	 * both bars become translucent. A statusColor of 0 is a fully transparent color int.
	 */
	public static void setupWindowTransparency(Activity activity) {
		final Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.setStatusBarColor(AppSettings.getInt(activity, "statusColor", 0));
			window.setNavigationBarColor(AppSettings.getNaviColorWithAlpha(activity));
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			);
		} else if (AppSettings.isSysUiColored(activity)) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.setStatusBarColor(AppSettings.getInt(activity, "statusColor", 0));
			window.setNavigationBarColor(AppSettings.getNaviColorWithAlpha(activity));
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	/**
	 * Reads phone-type data rows for the key, sorted by IS_SUPER_PRIMARY descending, so a number
	 * marked as default comes first. Returns the first number, or null when the query fails or
	 * nothing matches.
	 */
	public static String getContactPhoneNumber(final Context context, final String lookupKey) {
		String name = null;
		String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER};

		final StringBuilder selection = new StringBuilder();
		final Cursor cursor;

		try {
			// The one StringBuilder is reused. Java evaluates arguments left to right, so the
			// selection string is built before delete clears the builder for the sort order.
			cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					projection,
					selection.append(ContactsContract.Data.LOOKUP_KEY).append("=? and ")
							.append(ContactsContract.CommonDataKinds.Phone.MIMETYPE).append("='")
							.append(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).append("'").toString(),
					new String[] { lookupKey },
					selection.delete(0, selection.length()).append(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY)
							.append(" DESC").toString());
		} catch (Exception e) {
			return null;
		}

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
			} finally {
				cursor.close();
			}
		}

		return name;
	}

	/**
	 * Returns image untouched when radius < 1. With downscaling, it blurs a copy or a smaller
	 * version; without it, it blurs image itself, which must then be mutable. It uses
	 * RenderScript, with the radius capped at 25, unless forceJavaBlur is set or RenderScript
	 * fails; otherwise it falls back to stackBlurPixels. Returns null only when no working copy
	 * could be made.
	 */
	@SuppressLint("NewApi")
	public static Bitmap blurBitmap(Context context, Bitmap image, int radius, boolean allowDownScale, boolean calculateAlpha, boolean forceJavaBlur) {
		if (radius < 1) {
			return image;
		}

		Bitmap inputBitmap = image, outputBitmap = null, tempBitmap = null;
		float ratio = 1;

		if (allowDownScale) {
			int limit = 5;

			while (limit > 0 && outputBitmap == null) {
				try {
					int width = (int) (image.getWidth() * ratio);
					int height = (int) (image.getHeight() * ratio);

					// At ratio 1, copy(config, true) gives a mutable copy, so the caller's bitmap
					// stays unchanged.
					outputBitmap = ratio == 1 ? image.copy(image.getConfig(), true) : Bitmap.createScaledBitmap(image, width, height, false);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();

					showOutOfMemoryToast(context);
				}

				limit--;
				// Each failure shrinks the scale: 1, 0.75, 0.5625, 0.421875, 0.31640625, and there
				// are five attempts in all.
				if (outputBitmap == null)
					ratio *= 0.75;
			}

			if (outputBitmap == null)
				return null;
		} else {
			outputBitmap = image;
		}

		// The radius shrinks with the image. For example, radius 20 at ratio 0.75 gives 15, and a
		// RenderScript blur is then capped at 25.
		int finalRadius = forceJavaBlur ? (int)(radius * ratio) : Math.min(25, (int)(radius * ratio));
		if (! forceJavaBlur) {
			RenderScript rs = RenderScript.create(context);
			ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

			try {
				intrinsicBlur.setRadius((float) finalRadius);

				// In in-place mode the kernel needs a separate input, so it reads from a copy
				// while writing into outputBitmap; the finally block recycles the copy.
				if (! allowDownScale) {
					inputBitmap = Bitmap.createBitmap(outputBitmap);
					tempBitmap = inputBitmap;
				}

				Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
				Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
				intrinsicBlur.setInput(tmpIn);
				intrinsicBlur.forEach(tmpOut);
				tmpOut.copyTo(outputBitmap);

				// The finally block still runs after this return, so the temporary copy is
				// recycled and the RenderScript context destroyed.
				return outputBitmap;
			} catch (OutOfMemoryError e) {
				// ignore
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (tempBitmap != null) {
					tempBitmap.recycle();
				}
				rs.destroy();
			}
		}

		// Reached when forceJavaBlur is set or RenderScript threw.
		final int w = outputBitmap.getWidth();
		final int h = outputBitmap.getHeight();

		final int[] colors = new int[w * h];
		outputBitmap.getPixels(colors, 0, w, 0, 0, w, h);

		// Pixels equal to 0 are blurred as this gray. Alpha is kept per pixel unless
		// calculateAlpha replaces it below.
		stackBlurPixels(colors, w, h, finalRadius, 0x808080);

		if (calculateAlpha) {
			final int[] alphaValues = new int[w * h];
			outputBitmap.getPixels(alphaValues, 0, w, 0, 0, w, h);

			int size = w * h;
			for (int i = 0; i < size; i++) {
				// The signed shift leaves the alpha in the low byte. For example, 0x80xxxxxx
				// becomes 0xFFFFFF80, whose low byte is 0x80. stackBlurPixels reads that byte as
				// its blue channel.
				alphaValues[i] >>= 24;
			}

			stackBlurPixels(alphaValues, w, h, finalRadius, 0);

			for (int i = 0; i < size; i++) {
				// The blurred blue byte of the alpha pass becomes the new alpha; the color's RGB
				// comes from the first pass.
				colors[i] = (alphaValues[i] & 0xFF) << 24 | (colors[i] & 0xFFFFFF);
			}
		}

		// setPixels throws on an immutable bitmap; that is ignored, and the bitmap is returned
		// without the Java blur written back.
		try {
			outputBitmap.setPixels(colors, 0, w, 0, 0, w, h);
		} catch (Exception e) {
			// ignore
		}

		return outputBitmap;
	}

	/**
	 * Two-pass stack blur, first along rows and then along columns. Each output is a weighted mean
	 * with weight r+1-|offset|. For radius 2 the weights are 1,2,3,2,1, which sum to 9 = (2+1)².
	 * Samples outside the image repeat the edge pixel. Alpha is kept from the input.
	 */
	private static void stackBlurPixels(int[] pixels, int w, int h, int radius, int gray)
	{
		final int wMinus1 = w - 1;
		final int hMinus1 = h - 1;
		final int len = w * h;
		final int div = radius + radius + 1;

		final int[] rBuffer = new int[len];
		final int[] gBuffer = new int[len];
		final int[] bBuffer = new int[len];

		final int[] vmin = new int[Math.max(w, h)];

		final int divIn = (div + 1) >> 1;
		final int divSum = divIn * divIn;
		// Lookup table for sum / divSum. The largest channel sum is 255·divSum, so it needs
		// 256·divSum entries, and memory grows with the square of the radius.
		final int[] dv = new int[256 * divSum];
		for (int i = 0; i < dv.length; i++)
		{
			dv[i] = i / divSum;
		}

		// Circular buffer of the div samples now in the window; stackPointer marks the center.
		final int[][] stack = new int[div][3];
		int stackPointer;
		int stackStart;
		int[] sir;
		int rbs;
		final int r1 = radius + 1;
		int rSum;
		int gSum;
		int bSum;
		int rInSum;
		int gInSum;
		int bInSum;
		int rOutSum;
		int gOutSum;
		int bOutSum;
		int p, yi, yw;

		yi = yw = 0;
		for (int y = 0; y < h; y++)
		{
			gInSum = rInSum = bInSum = rSum = gSum = bSum = rOutSum = gOutSum = bOutSum = 0;

			for (int i = -radius; i <= radius; i++)
			{
				// Clamps column index i into [0, w-1], so the window repeats the first pixel to
				// the left of the row.
				p = pixels[yi + Math.min(wMinus1, Math.max(i, 0))];
				sir = stack[i + radius];
				if (p == 0)
					p = gray;
				sir[0] = ((p & 0xff0000) >> 16);
				sir[1] = ((p & 0x00ff00) >> 8);
				sir[2] = (p & 0x0000ff);
				rbs = r1 - Math.abs(i);
				rSum += sir[0] * rbs;
				gSum += sir[1] * rbs;
				bSum += sir[2] * rbs;
				if (i > 0)
				{
					rInSum += sir[0];
					gInSum += sir[1];
					bInSum += sir[2];
				}
				else
				{
					rOutSum += sir[0];
					gOutSum += sir[1];
					bOutSum += sir[2];
				}
			}
			stackPointer = radius;

			for (int x = 0; x < w; x++)
			{
				// The window then slides one step. Subtract outSum (the left half including the
				// center), drop the oldest sample, add the incoming pixel to inSum and the sum,
				// then move the new center from in to out.
				rBuffer[yi] = dv[rSum];
				gBuffer[yi] = dv[gSum];
				bBuffer[yi] = dv[bSum];

				rSum -= rOutSum;
				gSum -= gOutSum;
				bSum -= bOutSum;

				stackStart = stackPointer - radius + div;
				sir = stack[stackStart % div];

				rOutSum -= sir[0];
				gOutSum -= sir[1];
				bOutSum -= sir[2];

				if (y == 0)
				{
					// The entering column depends only on x, so it is computed on the first row
					// and reused for every later row.
					vmin[x] = Math.min(x + radius + 1, wMinus1);
				}
				p = pixels[yw + vmin[x]];

				if (p == 0)
					p = gray;

				sir[0] = ((p & 0xff0000) >> 16);
				sir[1] = ((p & 0x00ff00) >> 8);
				sir[2] = (p & 0x0000ff);

				rInSum += sir[0];
				gInSum += sir[1];
				bInSum += sir[2];

				rSum += rInSum;
				gSum += gInSum;
				bSum += bInSum;

				stackPointer = (stackPointer + 1) % div;
				sir = stack[(stackPointer) % div];

				rOutSum += sir[0];
				gOutSum += sir[1];
				bOutSum += sir[2];

				rInSum -= sir[0];
				gInSum -= sir[1];
				bInSum -= sir[2];

				yi++;
			}
			yw += w;
		}

		for (int x = 0; x < w; x++)
		{
			gInSum = rInSum = bInSum = rSum = gSum = bSum = rOutSum = gOutSum = bOutSum = 0;
			yw = -radius * w;
			for (int i = -radius; i <= radius; i++)
			{
				// Uses row max(0, min(i, h-1)): yw starts at -radius·w, and it stops advancing
				// once i reaches h-1, so the window repeats the top and bottom rows.
				yi = Math.max(0, yw) + x;

				sir = stack[i + radius];

				sir[0] = rBuffer[yi];
				sir[1] = gBuffer[yi];
				sir[2] = bBuffer[yi];

				rbs = r1 - Math.abs(i);

				rSum += rBuffer[yi] * rbs;
				gSum += gBuffer[yi] * rbs;
				bSum += bBuffer[yi] * rbs;

				if (i > 0)
				{
					rInSum += sir[0];
					gInSum += sir[1];
					bInSum += sir[2];
				}
				else
				{
					rOutSum += sir[0];
					gOutSum += sir[1];
					bOutSum += sir[2];
				}

				if (i < hMinus1)
				{
					yw += w;
				}
			}
			yi = x;
			stackPointer = radius;
			for (int y = 0; y < h; y++)
			{
				// Writes the blurred RGB back while keeping the pixel's original alpha byte.
				pixels[yi] = (pixels[yi] & 0xFF000000) | (dv[rSum] << 16) | (dv[gSum] << 8) | dv[bSum];

				rSum -= rOutSum;
				gSum -= gOutSum;
				bSum -= bOutSum;

				stackStart = stackPointer - radius + div;
				sir = stack[stackStart % div];

				rOutSum -= sir[0];
				gOutSum -= sir[1];
				bOutSum -= sir[2];

				if (x == 0)
				{
					// The entering row offset is the same for every column, so it is computed
					// while x is 0 and reused. This overwrites the horizontal pass's vmin values,
					// which are no longer needed.
					vmin[y] = Math.min(y + r1, hMinus1) * w;
				}
				p = x + vmin[y];

				sir[0] = rBuffer[p];
				sir[1] = gBuffer[p];
				sir[2] = bBuffer[p];

				rInSum += sir[0];
				gInSum += sir[1];
				bInSum += sir[2];

				rSum += rInSum;
				gSum += gInSum;
				bSum += bInSum;

				stackPointer = (stackPointer + 1) % div;
				sir = stack[stackPointer];

				rOutSum += sir[0];
				gOutSum += sir[1];
				bOutSum += sir[2];

				rInSum -= sir[0];
				gInSum -= sir[1];
				bInSum -= sir[2];

				yi += w;
			}
		}
	}

	/**
	 * Copies the drawing cache, because destroyDrawingCache releases it. If no copy is made, for
	 * example because the cache is null or memory runs out, it draws the view into a new ARGB_8888
	 * bitmap. A zero-sized view then gives null.
	 */
	public static Bitmap captureViewBitmap(final View view) {
		invalidateLayers(view);

		view.buildDrawingCache();
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(view.getDrawingCache());
		} catch (OutOfMemoryError | Exception e) {
			// ignore
		}

		view.destroyDrawingCache();

		if (bitmap == null && view.getWidth() > 0 && view.getHeight() > 0) {
			try {
				Canvas canvas = new Canvas();
				bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				canvas.setBitmap(bitmap);
				view.draw(canvas);
			} catch (OutOfMemoryError | Exception e) {
				// ignore
			}
		}

		return bitmap;
	}

	/**
	 * Walks the whole subtree, children before their parent, and invalidates only views that have
	 * a software or hardware layer.
	 */
	public static void invalidateLayers(final View view) {
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i=0, count = vg.getChildCount(); i < count; i++) {
				invalidateLayers(vg.getChildAt(i));
			}
		}

		if (view.getLayerType() != View.LAYER_TYPE_NONE) {
			view.invalidate();
		}
	}

	/**
	 * isShown requires the view and every ancestor to be visible and attached.
	 * getGlobalVisibleRect is false when the view is fully clipped, and it overwrites the shared
	 * visibleRect.
	 */
	public static boolean isViewVisibleOnScreen(final View v) {
		return v != null && v.isShown() && v.getGlobalVisibleRect(visibleRect);
	}

	/**
	 * Call, dial, privileged-call and send-to actions count only with a scheme, so ACTION_DIAL
	 * with "tel:123" is true. The two quick-contact actions count even without one. Any other
	 * intent counts when its data string contains the contacts content URI.
	 */
	public static boolean isCallOrContactIntent(Intent intent) {
		if (intent != null) {
			if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_CALL) && intent.getScheme() != null
					|| intent.getAction().equals(Intent.ACTION_DIAL) && intent.getScheme() != null
					|| intent.getAction().equals("android.intent.action.CALL_PRIVILEGED") && intent.getScheme() != null
					|| intent.getAction().equals(Intent.ACTION_SENDTO) && intent.getScheme() != null
					|| intent.getAction().equals("com.android.contacts.action.QUICK_CONTACT")
					|| intent.getAction().equals("android.provider.action.QUICK_CONTACT"))) {
				return true;
			} else if (intent.getData() != null && intent.getData().toString().contains(ContactsContract.Contacts.CONTENT_URI.toString())) {
				return true;
			}
		}
		return false;
	}

	public static String getContactLookupKey(Context context, Intent intent) {
		String result = null;
		if (intent != null) {
			if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_CALL)
					|| intent.getAction().equals(Intent.ACTION_DIAL)
					|| intent.getAction().equals("android.intent.action.CALL_PRIVILEGED"))) {
				try {
					return getLookupKeyFromNumber(context, PhoneNumberUtils.getNumberFromIntent(intent, context));
				} catch (Exception e) {
					return result;
				}
			}
			if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SENDTO)) {
				try {
					result = PhoneNumberUtils.getNumberFromIntent(intent, context);
				} catch (Exception e) {
					// ignore
				}
				if (result == null) {
					// strip the "smsto:" scheme
					try {
						result = Uri.decode(intent.getDataString().substring(6));
					} catch (Exception e) {
						// ignore
					}
				}
				return getLookupKeyFromNumber(context, result);
			}
			if (intent.getData() != null && intent.getData().toString().contains(ContactsContract.Contacts.CONTENT_URI.toString())) {
				List<String> pathSegments = intent.getData().getPathSegments();
				if (pathSegments != null && pathSegments.size() > 2) {
					result = pathSegments.get(pathSegments.size() - 2);
				}
			}
		}
		return result;
	}

	public static String getLookupKeyFromNumber(Context context, String number) {
		return BadgeCounter2.getLookupKey(context, number);
	}

	/**
	 * Call actions started from MainActivity must first pass requestCallPermission; when that is
	 * false nothing starts and false is returned. Other contexts skip the check. rect is passed on
	 * to LauncherCompat.
	 */
	public static boolean startActivityFromIntent(Context context, Intent intent, Rect rect) {
		if (TextUtils.equals(intent.getAction(), Intent.ACTION_CALL) || TextUtils.equals(intent.getAction(), "android.intent.action.CALL_PRIVILEGED")) {
			if (context instanceof MainActivity) {
				if (!((MainActivity) context).requestCallPermission()) {
					return false;
				}
			}
		}
		return LauncherCompat.getInstance().startActivitySafely(context, intent, rect);
	}

	/**
	 * Prefers the default handler for MAIN+LAUNCHER plus the category. If resolution lands on the
	 * system chooser, the "android" package or a ResolverActivity, it takes the first match from
	 * queryIntentActivities instead. Null when nothing matches.
	 */
	public static ComponentName findLauncherComponent(Context context, String appCategory) {
		final PackageManager pm = context.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addCategory(appCategory);

		final ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (ri != null) {
			final ComponentName cn = new ComponentName(getActivityPackageName(ri.activityInfo),
					getActivityClassName(ri.activityInfo));

			if (!cn.getPackageName().equals("android") && !cn.getClassName().endsWith(".ResolverActivity")
					&& !cn.getClassName().endsWith(".ResolverActivityEx")) {

				return cn;
			}
		}

		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (list.size() > 0) {
			ResolveInfo r = list.get(0);
			return new ComponentName(getActivityPackageName(r.activityInfo), getActivityClassName(r.activityInfo));
		}

		return null;
	}

	/**
	 * Resolves the handling package, by default handler or else the first match, then maps it to
	 * one of the app's own items through findComponentForPackage. Packages named "android" are
	 * skipped, and the method returns null when neither route finds an item.
	 */
	public static ComponentName resolveComponentForIntent(Context context, Intent intent, String[] preferArtists) {
		final PackageManager pm = context.getPackageManager();
		final ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (ri != null) {
			String pkg = getActivityPackageName(ri.activityInfo);

			if (!pkg.equals("android")) {
				final ComponentName cn = findComponentForPackage(context, pkg, preferArtists);
				if (cn != null)
					return cn;
			}
		}

		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (list.size() > 0) {
			ResolveInfo r = list.get(0);
			String pkg = getActivityPackageName(r.activityInfo);
			if (!pkg.equals("android")) {
				final ComponentName cn = findComponentForPackage(context, pkg, preferArtists);
				if (cn != null)
					return cn;
			}
		}

		return null;
	}

	/**
	 * Only titles are lowercased, using the app's locale, so entries in preferArtistNames must
	 * already be lowercase to match. The first title containing any entry wins. Without a match,
	 * or with a null array, it takes the first item; with no items, null.
	 */
	private static ComponentName findComponentForPackage(Context context, String pkg, String[] preferArtistNames) {
		final LinkedList<AppInfo> list = new LinkedList<>();
		AppSettings2.getInstance(context).findItemsForPackage(pkg, null, list);

		if (preferArtistNames != null) {
			for (AppInfo li : list) {
				String name = li.getTitle(context).toString().toLowerCase(AppSettings2.getInstance(context).getLocale());
				for (String t : preferArtistNames) {
					if (name.contains(t))
						return li.getAppInfo().getComponentName();
				}
			}
		}

		if (list.size() > 0) {
			return list.get(0).getAppInfo().getComponentName();
		}
		return null;
	}

	public static String getActivityPackageName(ActivityInfo info) {
		return info.applicationInfo.packageName;
	}

	public static String getActivityClassName(ActivityInfo info) {
		return info.name;
	}

	/**
	 * Same rules as deleteFiles: a filter rejection returns false at once. A parent that is left
	 * non-empty, because of excluded files, still reports the children's success as long as it is
	 * still a directory.
	 */
	public static boolean deleteRecursively(File parent, List<File> excludes, FileFilter2 filter) {
		boolean success = true;
		File[] list = parent.listFiles();

		if (list != null) {
			for (File f : list) {
				if (excludes != null && excludes.contains(f))
					continue;
				if (f.isDirectory()) {
					if (! deleteRecursively(f, excludes, filter))
						success = false;
				} else {
					if (filter != null && ! filter.accept(f))
						return false;
					if (! f.delete()) {
						if (! f.isDirectory()) {
							success = false;
						}
					}
				}
			}
		}

		if (filter != null && ! filter.accept(parent))
			return false;

		return parent.delete() || parent.isDirectory() ? success : false;

	}

	/**
	 * copyStream closes both streams, including when the copy fails.
	 */
	public static void copyFile(File source, File dest) throws IOException {
		copyStream(new FileInputStream(source), dest);
	}

	/**
	 * Copies is into dest and closes is, also when dest cannot be opened.
	 */
	public static void copyStream(InputStream is, File dest) throws IOException {
		final FileOutputStream os;
		try {
			os = new FileOutputStream(dest);
		} catch (IOException e) {
			try { is.close(); } catch (Exception e2){}
			throw e;
		}
		// Ownership of both streams passes to copyStream(is, os), which closes them.
		copyStream(is, os);
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. Both streams are closed in finally, even after
	 * a failure, and errors from close are ignored, so callers must not reuse either stream.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > -1) {
				os.write(buffer, 0, length);
			}
		} finally {
			if (is != null) try { is.close(); } catch (Exception e){}
			if (os != null) try { os.close(); } catch (Exception e){}
		}
	}

	public interface MigrateFilter {
		boolean accept(DocumentFile docEntry, File newFile);
	}

	public interface FileFilter2 {
		boolean accept(File f);
	}

	/**
	 * A missing file gives null; other read errors also give null, from readStreamToString.
	 */
	public static String readFile(File file) {
		try {
			return readStreamToString(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Reads the whole stream into memory and decodes it as UTF-8. available() only sizes the
	 * initial buffer. Any failure gives null, and the stream is closed in every case.
	 */
	public static String readStreamToString(InputStream in) {
		BufferedInputStream bin = new BufferedInputStream(in);
		String result;

		try {
			byte[] buffer = new byte[1024];
			int read;
			ByteArrayOutputStream bos = new ByteArrayOutputStream(bin.available());

			while ((read = bin.read(buffer)) > -1) {
				bos.write(buffer, 0, read);
			}

			result = new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				bin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * A missing, unreadable or malformed file gives null, because the exception from parsing is
	 * swallowed.
	 */
	public static JSONArray readJsonArray(File file) {
		JSONArray array = null;
		try {
			array = new JSONArray(readFile(file));
		} catch (Exception e) {
			// ignore
		}
		return array;
	}

	public static JSONObject readJsonObject(File file) {
		JSONObject object = null;
		try {
			object = new JSONObject(readFile(file));
		} catch (Exception e) {
			// ignore
		}
		return object;
	}

	/**
	 * Writes the compact toString form and returns false on any failure.
	 */
	public static boolean writeJsonArray(JSONArray array, File file) {
		try {
			return writeStringToFile(array.toString(), file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean writeJsonObject(JSONObject object, File file) {
		try {
			return writeStringToFile(object.toString(), file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Overwrites any existing content. A missing parent directory makes the open fail, which
	 * returns false.
	 */
	public static boolean writeStringToFile(final String string, final File file) {
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return writeStringAndClose(string, outputStream);
	}

	/**
	 * Encodes as UTF-8 and always closes fos. A failed close is only logged, so true can still be
	 * returned.
	 */
	public static boolean writeStringAndClose(final String string, final FileOutputStream fos) {
		try {
			fos.write(string.getBytes("UTF-8"));
		} catch (Exception e) {
			return false;
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * An existing name gets "_n" before its last extension, with n counting from 0. "photo.jpg"
	 * becomes "photo_0.jpg", then "photo_1.jpg", and "a.tar.gz" becomes "a.tar_0.gz". With
	 * alwaysIndex the suffix goes after the full name, as in "photo.jpg_0". A file that does not
	 * exist is returned as is.
	 */
	public static File uniqueFile(final File srcFile, final boolean alwaysIndex) {
		String filename = srcFile.getName();
		String extension = "";

		if (!alwaysIndex && filename.contains(".")) {
			final int extLength = filename.length() - filename.lastIndexOf(".");
			extension = filename.substring(filename.length() - extLength);
			filename = filename.substring(0, filename.length() - extLength);
		}

		int counter = 0;
		final File parent = srcFile.getParentFile();
		File uniqueFile = srcFile;

		while (uniqueFile.exists()) {
			final String suffix = "_" + (counter++);
			uniqueFile = new File(parent, String.format(Locale.ENGLISH, "%s%s%s", filename, suffix, extension));
		}

		return uniqueFile;
	}

	/**
	 * Tries a case-insensitive match at each offset; ("Hello", "LL") matches at 2. An empty
	 * searchStr is true, a longer searchStr is false and null on either side is false.
	 */
	public static boolean containsIgnoreCase(final String str, final String searchStr)     {
		if(str == null || searchStr == null) return false;

		final int len = searchStr.length();
		final int max = str.length() - len;

		for(int i = 0; i <= max; i++) {
			if(str.regionMatches(true, i, searchStr, 0, len)) {
				return true;
			}
		}

		return false;
	}
}
