/*
 * Keeps each launcher tile's grid placement per orientation and per column count, saves it with
 * the tile's style and launch options as JSON, and draws the press, shadow, badge, focus and
 * checked effects that all tiles share. Static helpers build background and foreground drawables
 * from preferences and wallpaper colors and keep them in static caches, which loadStaticSettings
 * resets. createTile picks a subclass from the JSON "T" value and calls loadFromJson, which reads
 * the shared fields before handing the same object to loadSubclassJson. Touch and key input post a
 * long-press runnable when the parent is an AppSorter, and plain clicks go to the activity's
 * gesture detector. A static optionsTile links a tile to its open launch-options dialog.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ss.launcher.counter.BadgeCounter2;
import com.ss.launcher.utils.LaunchableItem;
import com.ss.view.ListPopup;
import com.ss.view.MenuLayout;
import com.ss.view.NeedleGaugeView;
import com.ss.view.TipLayout;

import app.display.BitmapUtils;
import app.display.RoundRectDrawable;
import app.ui.fade.ViewFader;
import pl.droidsonroids.gif.GifDrawable;
import androidx.core.content.ContextCompat;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTile extends FrameLayout {
	protected static RectF scratchRectF = new RectF();
	/**
	 * Set to 10 dp by loadStaticSettings; used as the radius of rounded backgrounds and as the
	 * edge length of the corner masks.
	 */
	protected static float cornerRadius;
	private static Paint clearPaint;
	/**
	 * Cache of loaded background bitmaps, indexed by style; an index of 15 or more throws.
	 * loadStaticSettings empties the whole cache and clearBackground empties one entry.
	 */
	private static final Bitmap[] tileBackgroundBitmaps = new Bitmap[15];
	/**
	 * One corner mask per corner index 0..3, built lazily by getClearCircle and emptied by
	 * loadStaticSettings, because the masks depend on cornerRadius.
	 */
	private static final Bitmap[] clearBitmaps = new Bitmap[4];
	/**
	 * Filled by loadStaticSettings and refreshScreenSize; read by getColumnCount and by the legacy
	 * branch of loadFromJson.
	 */
	private static final Point screenSize = new Point();
	/**
	 * Refilled by refreshWallpaperColors; a null entry means the wallpaper gave no suggestion for
	 * that style, so callers fall back to preferences.
	 */
	private static final Integer[] wallpaperBgColors = new Integer[9];
	private static final Integer[] wallpaperTextColors = new Integer[9];
	/**
	 * Set by loadStaticSettings and read whenever a drawable or spacing is computed, so tiles
	 * built before a reload keep whatever they already built.
	 */
	public static boolean shadowEnabled;
	public static boolean roundEnabled;
	public static boolean showCountOnBadge;
	/**
	 * Lazily built foreground effect. loadStaticSettings does not reset it; only
	 * clearForegroundDrawable does, so a change of roundEnabled takes effect here only after that
	 * call.
	 */
	public static Drawable foregroundEffect;
	/**
	 * Marker stored in foregroundEffect for "no effect", so the cache stays non-null and is not
	 * rebuilt on every call; getForegroundDrawable turns it into null.
	 */
	public static final Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
	/**
	 * The tile whose launch-options dialog is open. showGeneralOptions sets it; onRemoved and the
	 * dialog's onDismiss and onStop clear it, so the dialog never writes into a removed tile.
	 */
	private static BaseTile optionsTile;
	private final ViewBoundsAnimator animator;
	/**
	 * Time of the last press that counts, or 0 after release; drawBadge passes it to
	 * ViewEffects.drawFadingView.
	 */
	protected long lastActivityTime;
	/**
	 * When true, presses update lastActivityTime even while the launcher is locked.
	 */
	protected boolean forcePressing;
	/**
	 * True unless the JSON holds "EO". While it is true and the layout mode is not "0", getStyle
	 * reports 0.
	 */
	private boolean effectOnly = true;
	private int style;
	/**
	 * 0 leaves rotation alone, 1 turns accelerometer rotation on and 2 turns it off; the value is
	 * the spinner position stored by the options dialog.
	 */
	private int autoRotate = 0;
	private boolean mediaVolume;
	/**
	 * Percentage from the dialog gauge, which runs 0..100 in steps of 5; it resets to 50 whenever
	 * the volume switch is off.
	 */
	private int mediaVolumeLevel = 50;
	private boolean clearNotifications;
	/**
	 * Raw screen position of ACTION_DOWN and the scaled touch slop; moving farther than the slop
	 * cancels the pending long press.
	 */
	private float touchDownX;
	private float touchDownY;
	private float touchSlop;
	private Drawable slashDrawable;
	private int slashInset;
	private boolean checked;
	/**
	 * Posted by dispatchTouchEvent and dispatchKeyEvent after ViewEffects.getPressDuration.
	 * Release, a move past the slop and onRemoved all remove it. Every branch ends by setting
	 * longPressed, which makes the following release a cancel for touch and skips the click for
	 * keys.
	 */
	private final Runnable longPressRunnable = new Runnable() {
		@Override public void run() {
			// Drops any other queued copy of this runnable so it cannot fire a second time.
			removeCallbacks(this);
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			setPressed(false);
			// On a locked launcher a long press never starts editing: unlockable tiles ask to
			// unlock, and other tiles show tip 7, which is marked as shown only when
			// TipLayout.show returned a view.
			if(AppSettings.getBoolean(getContext(), "locked", false)) {
				if(getContext() instanceof MainActivity) {
					if(isUnlockable()) {
						onUnlockRequested();
					} else {
						if(TipLayout.show((Activity)getContext(), 7, R.layout.tip_unlock, R.id.neverShowTips, true) != null) {
							TipLayout.setTipShown(getContext(), 7, true);
						}
					}
				}
			} else {
				// A long press started by a key clears the pressed look, while a touch keeps it;
				// only a touch passes the tile to the sorter.
				setPressedVisual(!keyHeld);

				ViewParent parent = getParent();
				if(parent instanceof AppSorter) {
					final AppSorter sorter = (AppSorter)parent;
					if(!keyHeld && canLongPress()) {
						sorter.onTileLongPressed(BaseTile.this);
						onSelectionChanged();
					}
				}
			}
			longPressed = true;
		}
	};
	/**
	 * Set on focus gain when there has been earlier interaction and editing is possible; it draws
	 * the "press 1" hint in dispatchDraw and enables the KEYCODE_1 handling in onKeyDown.
	 */
	private boolean showFocusHint;
	/**
	 * Selector overlay added once on the first attach and reused on later attaches.
	 */
	private ImageView foregroundImage;
	/**
	 * True between ACTION_DOWN and ACTION_UP of DPAD_CENTER or ENTER; while set, onTileClick
	 * schedules nothing and the long press does not reach the sorter.
	 */
	private boolean keyHeld = false;
	private long lastKeyTime;
	/**
	 * Becomes true once the activity's gesture detector reports a gesture in progress during a
	 * move; a later ACTION_UP is then sent as a cancel.
	 */
	private boolean touchConsumed;
	/**
	 * Placement per column count, where the index is the value from getColumnCount capped at 19.
	 * The arrays grow on demand to at most 20 entries. A null entry has no placement of its own,
	 * and lookups fall back to the nearest non-null entry through findSlot.
	 */
	private GridCell[] portraitSlots = new GridCell[7];
	private GridCell[] landscapeSlots = new GridCell[13];
	private boolean longPressed;
	/**
	 * False while the tile menu shows its buttons and true once setMenuHintVisible has hidden
	 * them. While it is true, releasing the resize button dismisses the menu and onSizeChanged
	 * stops relaying it out.
	 */
	private boolean menuOpen;

	/**
	 * The padding comes from getTileSpacing, which reads the static shadowEnabled at this moment;
	 * a later change of that flag needs initPadding to be called again.
	 */
	public BaseTile(Context context) {
		super(context);
		Arrays.fill(portraitSlots, null);
		Arrays.fill(landscapeSlots, null);
		animator = new ViewBoundsAnimator(this);
		animator.setInterpolator(new DecelerateInterpolator());
		initPadding();
		setOnClickListener(new ViewClickForwarder3(this));
		setLongClickable(true);
		setFocusable(true);
	}

	/**
	 * Only the last call decides the result, so r ends up holding the tile's current rectangle on
	 * screen; the drag-resize gesture uses its top-left corner as the fixed anchor.
	 */
	private void padRect(Rect r) {
		CommonUtils.fillViewScreenRect(this, r);
		final int dx = r.left - animator.getLeft();
		final int dy = r.top - animator.getTop();
		r.set(animator.getLeft() + dx, animator.getTop() + dy, dx + animator.getRight(), dy + animator.getBottom());
		CommonUtils.fillViewScreenRect(this, r);
	}

	/**
	 * Precedence: no background at all for a zero-size grid with a background effect other than
	 * "0", then the wallpaper color, then the cached bitmap, then the preference loaded and
	 * cached, and last the resource color at the fixed base id plus index. With roundEnabled, each
	 * color or bitmap is wrapped in a rounded drawable of cornerRadius, and the wrapper is built
	 * anew on every call.
	 */
	public static Drawable getBackgroundDrawable(Context context, boolean zeroGridSize, int index) {
		if(!AppSettings.getTileBgEffect(context).equals("0") && zeroGridSize) {
			return null;
		}
		if(AppSettings.getBooleanPref(context, "colorsFromWp", false)) {
			Integer c = getWallpaperBgColor(index);
			if(c != null) {
				return roundEnabled ? new RoundRectDrawable(c, cornerRadius) : new ColorDrawable(c);
			}
		}
		if(tileBackgroundBitmaps[index] != null) {
			return roundEnabled ? createRoundedDrawable(tileBackgroundBitmaps[index]) : new BitmapDrawable(context.getResources(), tileBackgroundBitmaps[index]);
		}
		final SharedPreferences pref = AppSettings.getPrefs(context);
		final String key = "tileBackground_" + index;
		if(pref.contains(key)) {
			// The image is decoded to fit a square of three times dp100 on each side, so large
			// files do not fill memory.
			final int maxSize = context.getResources().getDimensionPixelSize(R.dimen.dp100) * 3;
			Drawable d = BitmapLoader.loadDrawable(context, pref.getString(key, null), maxSize, maxSize, false);
			if(d instanceof BitmapDrawable) {
				tileBackgroundBitmaps[index] = ((BitmapDrawable)d).getBitmap();
				return roundEnabled ? createRoundedDrawable(tileBackgroundBitmaps[index]) : new BitmapDrawable(context.getResources(), tileBackgroundBitmaps[index]);
			}
			// A GIF is flattened into a cached bitmap only when rounding is on; without rounding
			// it falls through to the d != null case and is returned as loaded, uncached.
			if(roundEnabled && d instanceof GifDrawable) {
				tileBackgroundBitmaps[index] = BitmapUtils.toBitmap(d);
				return createRoundedDrawable(tileBackgroundBitmaps[index]);
			}
			// Colors are not cached; a color preference is loaded again on every call until a
			// bitmap fills the cache entry.
			if(d instanceof ColorDrawable) {
				return roundEnabled ? new RoundRectDrawable(((ColorDrawable)d).getColor(), cornerRadius) : d;
			}
			if(d != null) {
				return d;
			}
		}
		// Reached when there is no preference or loading returned null.
		final int c = context.getResources().getColor(index + 2131034223);
		return roundEnabled ? new RoundRectDrawable(c, cornerRadius) : new ColorDrawable(c);
	}

	/**
	 * Built once and kept in foregroundEffect until clearForegroundDrawable. Without
	 * AppSettings2.isUnlocked the type is always 0, which means no effect. Types 1, 9, 15, 17 and
	 * 18 wrap the plain effect in a RoundedBitmapDrawable when rounding is on, type 8 uses a
	 * dedicated pair of resources, and other types switch to reversedEffectIds when rounding is
	 * on.
	 */
	public static Drawable getForegroundDrawable(Context context) {
		if(foregroundEffect == null) {
			int effectType = 0;
			if(AppSettings2.isUnlocked(context)) {
				effectType = Integer.parseInt(AppSettings.getString(context, "tileFgEffect", "0"));
			}
			switch(effectType) {
				case 0: {
					foregroundEffect = transparentDrawable;
					break;
				}
				case 1:
				case 9:
				case 15:
				case 17:
				case 18:
					foregroundEffect = ContextCompat.getDrawable(context, UiUtils.effectIds[effectType]);
					if(roundEnabled) {
						foregroundEffect = new RoundedBitmapDrawable(foregroundEffect, null);
					}
					break;
				case 8:
					foregroundEffect = roundEnabled ? new RoundedBitmapDrawable(context, R.drawable.fg_effect_7_in, R.drawable.fg_effect_6_r) : ContextCompat.getDrawable(context, R.drawable.fg_effect_7);
					break;
				default:
					foregroundEffect = ContextCompat.getDrawable(context, roundEnabled ? UiUtils.reversedEffectIds[effectType] : UiUtils.effectIds[effectType]);
					break;
			}
		}
		return foregroundEffect != transparentDrawable ? foregroundEffect : null;
	}

	/**
	 * Returns 0 when no filter is stored for the style.
	 */
	public static int getIconColorFilter(Context context, int style) {
		return AppSettings.getInt(context, "tileIconColorFilter_" + style, 0);
	}

	/**
	 * The preference is in dp, with AppSettings.cellSize as the default, and is rounded to whole
	 * pixels.
	 */
	public static int getTileSize(Context context) {
		return Math.round(CommonUtils.dpToPx(context, AppSettings.getFloat(context, "tileSize", AppSettings.cellSize)));
	}

	/**
	 * The spacing is 2% of the tile size scaled by the "tileSpacing" percentage: a 200 px tile at
	 * 100% gives 4 px. With shadows the spacing is at least 3 dp, which leaves room for the
	 * shadow.
	 */
	protected static float getTileSpacing(Context context) {
		float multiplier = 0.02f * AppSettings.getInt(context, "tileSpacing", 100) / 100f;
		if(shadowEnabled) {
			return Math.max(CommonUtils.dpToPx(context, 3), getTileSize(context) * multiplier);
		}
		return getTileSize(context) * multiplier;
	}

	/**
	 * Uses the wallpaper-suggested color when that option is on and a color exists for the style;
	 * otherwise uses the stored color, or the resource color at the fixed base id plus the style.
	 */
	public static int getTextColor(Context context, int style) {
		if(AppSettings.getBooleanPref(context, "colorsFromWp", false)) {
			final Integer c = getWallpaperTextColor(style);
			if(c != null) {
				return c;
			}
		}
		final SharedPreferences pref = AppSettings.getPrefs(context);
		final String key = "tileTxtColor_" + style;
		final int defaultColor = context.getResources().getColor(style + 2131034238);
		return pref.contains(key) ? pref.getInt(key, defaultColor) : defaultColor;
	}

	/**
	 * Get the background color suggested from the wallpaper, or null if there isn't one.
	 */
	private static Integer getWallpaperBgColor(int style) {
		return style < wallpaperBgColors.length ? wallpaperBgColors[style] : null;
	}

	/**
	 * Get the text color suggested from the wallpaper, or null if there isn't one.
	 */
	private static Integer getWallpaperTextColor(int style) {
		return style < wallpaperTextColors.length ? wallpaperTextColors[style] : null;
	}

	/**
	 * The room left below the icon inside the tile's padding, plus the margin_for_badge dimension,
	 * must be at least the badge text size plus its bottom padding.
	 */
	public static boolean hasRoomForBadge(View icon, TextView badge) {
		final View tile = (View)icon.getParent();
		return tile.getHeight() - tile.getPaddingTop() - tile.getPaddingBottom() - icon.getBottom() + tile.getContext().getResources().getDimensionPixelSize(R.dimen.margin_for_badge) >= (int)badge.getTextSize() + badge.getPaddingBottom();
	}

	/**
	 * The next getBackgroundDrawable or isOpaqueBackground call for this style reads the
	 * preference again.
	 */
	static void clearBackground(int style) {
		tileBackgroundBitmaps[style] = null;
	}

	/**
	 * The arrays are cleared first, so styles the extraction does not fill stay null and fall back
	 * to preferences. Pages are redisplayed only when wallpaper colors are in use.
	 */
	static void refreshWallpaperColors(MainActivity context) {
		Arrays.fill(wallpaperBgColors, null);
		Arrays.fill(wallpaperTextColors, null);
		WallpaperHelper.extractColors(context, wallpaperBgColors, wallpaperTextColors);

		if(AppSettings.getBooleanPref(context, "colorsFromWp", false)) {
			context.notifyPagesDisplayed();
		}
	}

	/**
	 * Resets the caches that depend on rounding and cornerRadius, and refreshes the screen size
	 * used for column counts. It leaves foregroundEffect untouched.
	 */
	public static void loadStaticSettings(MainActivity context) {
		shadowEnabled = AppSettings.getBoolean(context, "tileShadow", false);
		roundEnabled = AppSettings.getBooleanPref(context, "tileRound", false);
		showCountOnBadge = AppSettings.getBooleanPref(context, "countOnBadge", false);
		cornerRadius = CommonUtils.dpToPx(context, 10);

		clearPaint = null;

		Arrays.fill(tileBackgroundBitmaps, null);
		Arrays.fill(clearBitmaps, null);

		ViewEffects.initialize(context);
		CommonUtils.getScreenSize(context, screenSize);
	}

	/**
	 * @return the number of columns for the launcher, or 0 in tablet mode
	 */
	public static int getColumnCount(Context context) {
		// A 1080 px wide screen with 200 px tiles gives 5 columns. The result is capped at 20,
		// while the slot arrays cap their index at 19, so counts 19 and 20 share one slot.
		return AppSettings.getBoolean(context, "tabletMode", false) ? 0 : Math.min(20, screenSize.x / getTileSize(context));
	}

	@SuppressLint("SwitchIntDef")
	public static int getOrientation(Context context) {
		Resources res = context.getResources();

		return res.getConfiguration().orientation;
	}

	/**
	 * A column above 19 is stored at 19. The array is grown to exactly col + 1 entries when
	 * needed: col 15 turns a 13-entry array into 16 entries.
	 */
	private void setLandscapeSlot(int col, GridCell slot) {
		if(col > 19) {
			col = 19;
		}
		if(col >= landscapeSlots.length) {
			landscapeSlots = Arrays.copyOf(landscapeSlots, col + 1);
		}
		landscapeSlots[col] = slot;
	}

	/**
	 * @return true if the tile background of the given style is fully opaque
	 */
	public static boolean isOpaqueBackground(Context context, boolean zeroGridSize, int style) {
		if(!AppSettings.getTileBgEffect(context).equals("0") && zeroGridSize) {
			return false;
		}
		if(tileBackgroundBitmaps[style] != null && tileBackgroundBitmaps[style].getConfig() != null) {
			return tileBackgroundBitmaps[style].getConfig().equals(Bitmap.Config.RGB_565);
		}
		final SharedPreferences pref = AppSettings.getPrefs(context);
		final String key = "tileBackground_" + style;
		if(pref.contains(key)) {
			final int maxSize = context.getResources().getDimensionPixelSize(R.dimen.dp100) * 3;
			Drawable d = BitmapLoader.loadDrawable(context, pref.getString(key, null), maxSize, maxSize, false);
			if(d instanceof ColorDrawable) {
				return (Color.alpha(((ColorDrawable)d).getColor()) >= 255);
			}
			if(d != null) {
				return false; // other drawables are treated as translucent
			}
		}
		final int c = context.getResources().getColor(style + 2131034223);
		return Color.alpha(c) >= 255;
	}

	/**
	 * Same clamping and growth as setLandscapeSlot, applied to the portrait array.
	 */
	private void setPortraitSlot(int col, GridCell slot) {
		if(col > 19) {
			col = 19;
		}
		if(col >= portraitSlots.length) {
			portraitSlots = Arrays.copyOf(portraitSlots, col + 1);
		}
		portraitSlots[col] = slot;
	}

	/**
	 * Return true if the given JSON represents a tile having type 0.
	 */
	public static boolean isTypeZero(JSONObject json) {
		boolean type0;

		try {
			type0 = json.getInt("T") == 0;
		} catch(JSONException e) {
			type0 = false;
		}

		return type0;
	}

	/**
	 * Static entry point through which a menu button's click listener reaches the private
	 * onMenuButtonClick.
	 */
	public static void dispatchMenuClick(BaseTile tile, View view) {
		tile.onMenuButtonClick(view);
	}

	/**
	 * The remaining options are applied only when the rotation setting was written, or when no
	 * write was needed because autoRotate is 0; if the write fails, the volume, the notifications
	 * and onSettingsApplied are all skipped.
	 */
	private void applyAutoRotate(MainActivity context) {
		boolean result = true;

		switch(autoRotate) {
			case 1:
				result = CommonUtils.putSystemSetting(context, Settings.System.ACCELEROMETER_ROTATION, 1);
				break;
			case 2:
				result = CommonUtils.putSystemSetting(context, Settings.System.ACCELEROMETER_ROTATION, 0);
				break;
		}
		if(result) {
			if(mediaVolume) {
				CommonUtils.setMusicVolumePercent(context, mediaVolumeLevel);
			}

			if(clearNotifications && this instanceof AppTile) {
				AppInfo app = ((AppTile)this).getItem();
				// Notifications are cancelled only for an AppTile whose app currently has a
				// visible count above zero and a launchable component.
				if(app != null && app.getVisibleCount(getContext()) > 0) {
					LaunchableItem appInfo = app.getAppInfo();
					if(appInfo != null) {
						BadgeCounter2.cancelAllNotifications(appInfo.getComponentName(), appInfo.getUser());
					}
				}
			}
			onSettingsApplied();
		}

		// The drop command with the tile's screen center is sent whether or not the settings were
		// applied.
		Rect itemBounds = CommonUtils.getViewScreenRect(BaseTile.this);
		WallpaperHelper.sendDropCommand(itemBounds.centerX(), itemBounds.centerY());
	}

	/**
	 * @return true if the tile can represent un-checked and then checked positions.
	 */
	protected boolean supportsChecked() {
		return true;
	}

	/**
	 * In selection mode a click toggles this tile's checked state, and the detector's current
	 * gesture is cancelled so the click does not also launch. Outside selection mode the launch is
	 * queued on the gesture detector unless a key is held or a menu is showing.
	 */
	private void onTileClick(View view) {
		if(getContext() instanceof MainActivity) {
			final MainActivity activity = (MainActivity)getContext();
			if(activity.isSelectionMode())
			{
				activity.getGestureDetector().cancelGesture2();
				if(supportsChecked()) {
					WorkspaceHost container = getContainer();
					if(container != null) {
						container.toggleChecked(this);
					}
				}
			} else if(!keyHeld && !MenuLayout.isShowing()) {
				activity.getGestureDetector().scheduleAction(new ItemRunnable(this, activity));
			}
		}
	}

	@SuppressLint("RtlHardcoded")
	public static void setTextGravity(TextView text, int baseGravity) {
		int align = 0;
		if(AppSettings2.isUnlocked(text.getContext())) {
			align = AppSettings.getInt(text.getContext(), "textAlignment", 0);
		}
		switch(align) {
			case 0:
				baseGravity |= Gravity.CENTER_HORIZONTAL;
				break;
			case 1:
				baseGravity |= Gravity.LEFT;
				break;
			case 2:
				baseGravity |= Gravity.RIGHT;
				break;
			default:
				return;
		}

		text.setGravity(baseGravity);
	}

	/**
	 * position indexes the same list whose order built the labels in showOptionsMenu, so each row
	 * maps back to its own entry.
	 */
	private void handleMenuItem(final LinkedList<MenuEntry> items, AdapterView<?> parent, View view, int position, long id) {
		onMenuEntrySelected(items.get(position));
	}

	/**
	 * Returns a shared paint that clears the pixels it draws over.
	 */
	protected static Paint getPaintClear() {
		// Created once and shared by every tile. DST_OUT with opaque white removes destination
		// alpha wherever it paints, which turns shapes into holes.
		if(clearPaint == null) {
			clearPaint = new Paint();
			final Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
			clearPaint.setColor(Color.WHITE);
			clearPaint.setStyle(Paint.Style.FILL);
			clearPaint.setAntiAlias(true);
			clearPaint.setXfermode(xfermode);
		}

		return clearPaint;
	}

	/**
	 * Applies the configured tile text shadow to the given text view.
	 */
	public static void setTextShadow(TextView text) {
		// Style 1 casts the shadow down and right, style 2 up and left; any other value, or a
		// locked setting, removes the shadow.
		if(AppSettings2.isUnlocked(text.getContext())) {
			final int shadow = AppSettings.getInt(text.getContext(), "tileTxtShadow", 0);
			if(shadow == 1) {
				text.setShadowLayer(1f, 1f, 1f, 0x88000000);
				return;
			} else if(shadow == 2) {
				text.setShadowLayer(1f, -1f, -1f, 0x88000000);
				return;
			}
		}

		text.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
	}

	/**
	 * Applies the configured tile typeface to the given text view.
	 */
	public static void setTextTypeface(TextView text) {
		// On a locked setting the typeface is left untouched rather than reset.
		if(AppSettings2.isUnlocked(text.getContext())) {
			final Context context = text.getContext();
			final Typeface t = FontUtils.getTypeface(context, AppSettings.getString(context, "tileTypeface", null));
			final int flag = AppSettings.getInt(context, "tileTypeface.style", 0);
			text.setTypeface(t, flag);
		}
	}

	/**
	 * The drawable id picked in the list decides the size: tiny is 1x1 with both half flags set
	 * (half width and half height), half is 1x1 with only the half-width flag, small is a full
	 * 1x1, wide is 2x1 and large is 2x2. The edit entry places nothing; it hides the menu buttons
	 * and shows the hint for resizing by dragging.
	 */
	private void applyResizeChoice(Integer[] drawables, WorkspaceHost container, int orientation, int columns, AdapterView<?> parent, View view, int position, long id) {
		final Integer size = drawables[position];
		int w, h;
		boolean fill, edge;
		switch(size) {
			case R.drawable.ic_tiny: {
				w = 1;
				h = 1;
				fill = true;
				edge = true;
				break;
			}
			case R.drawable.ic_small: {
				w = 1;
				h = 1;
				fill = false;
				edge = false;
				break;
			}
			case R.drawable.ic_half: {
				w = 1;
				h = 1;
				fill = false;
				edge = true;
				break;
			}
			case R.drawable.ic_wide: {
				w = 2;
				h = 1;
				fill = false;
				edge = false;
				break;
			}
			case R.drawable.ic_large: {
				w = 2;
				h = 2;
				fill = false;
				edge = false;
				break;
			}
			default:
				setMenuHintVisible(true);
				return;
		}

		// The tile's current border flag is kept, so a preset size changes only its size and half
		// flags.
		container.placeItemAt(this, w, h, isSlotBorder(orientation, columns), fill, edge, orientation, columns);
	}

	/**
	 * On a locked launcher only unlockable or force-pressed tiles record the press time, so the
	 * other tiles do not start the press fade.
	 */
	private void updateActivityTime() {
		if(forcePressing || !AppSettings.getBoolean(getContext(), "locked", false) || isUnlockable()) {
			lastActivityTime = System.currentTimeMillis();
		}
	}

	/**
	 * Hides the menu buttons and optionally shows the resize hint.
	 */
	private void setMenuHintVisible(boolean show) {
		// Besides hiding the buttons, this sets menuOpen, so releasing the resize button
		// afterwards dismisses the whole menu.
		RelativeLayout layout = MenuLayout.getInstance();

		if(layout != null) {
			menuOpen = true;
			Context context = getContext();

			CommonUtils.setVisibilityWithFade(context, layout.findViewById(R.id.btnSelect), View.INVISIBLE);
			CommonUtils.setVisibilityWithFade(context, layout.findViewById(R.id.btnMove), View.INVISIBLE);
			CommonUtils.setVisibilityWithFade(context, layout.findViewById(R.id.btnInfo), View.INVISIBLE);
			CommonUtils.setVisibilityWithFade(context, layout.findViewById(R.id.btnRemove), View.INVISIBLE);
			CommonUtils.setVisibilityWithFade(context, layout.findViewById(R.id.btnOptions), View.INVISIBLE);

			if(show) {
				CommonUtils.setVisibilityWithAnimation(context, layout.findViewById(R.id.textHint), View.VISIBLE, R.anim.hint_in);
			} else {
				CommonUtils.setVisibilityWithFade(context, layout.findViewById(R.id.textHint), View.INVISIBLE);
			}
		}
	}

	private void resetActivityTime() {
		lastActivityTime = 0;
	}

	/**
	 * The next getForegroundDrawable call rebuilds the effect from the current settings and
	 * roundEnabled.
	 */
	public static void clearForegroundDrawable() {
		foregroundEffect = null;
	}

	/**
	 * Type 15 and any unlisted value yield null. Any exception while loading, including a JSON or
	 * URI error, is printed and also yields null, so callers get either a fully loaded tile or
	 * nothing.
	 */
	public static BaseTile createTile(Context context, JSONObject json, int style) {
		BaseTile tile = null;

		try {
			switch(json.getInt("T")) {
				case 0:
					tile = new AppTile(context);
					break;
				case 1:
					tile = new TileAppWidget(context);
					break;
				case 2:
					tile = new BlankStyleView(context);
					break;
				case 3:
					tile = new DividerTile(context);
					break;
				case 4:
					tile = new PhotoSlideTile(context);
					break;
				case 5:
					tile = new ClockTile(context);
					break;
				case 6:
					tile = new TileCalendar(context);
					break;
				case 7:
					tile = new TileGroup(context);
					break;
				case 8:
					tile = new SystemMonitorTile(context);
					break;
				case 9:
					tile = new AnalogClockTile(context);
					break;
				case 10:
					tile = new BatterySaverTile(context);
					break;
				case 11:
					tile = new CompassTile(context);
					break;
				case 12:
					tile = new DialogController(context);
					break;
				case 13:
					tile = new FlashlightTile(context);
					break;
				case 14:
					tile = new ContactsTileView(context);
					break;
				case 16:
					tile = new MemoryItem(context);
					break;
				case 17:
					tile = new BackupItem(context);
					break;
				case 18:
					tile = new SdCardItem(context);
					break;
				case 19:
					tile = new AddOnTile(context);
					break;
				case 1000:
					tile = new TileEventCalendar(context);
					break;
			}

			if(tile != null) {
				tile.loadFromJson(json, style);
				return tile;
			}
		} catch(Exception unhandled) {
			unhandled.printStackTrace();
		}
		return null;
	}

	static void refreshScreenSize(MainActivity context) {
		CommonUtils.getScreenSize(context, screenSize);
	}

	/**
	 * While the tile is checked, the slash pattern is drawn over the whole tile in its own layer,
	 * and then the area inset by 5 dp is cleared, so only a patterned border band stays visible.
	 * The drawable is mutated before tinting so the tint does not reach other users of the same
	 * resource; it is dropped again once the tile is unchecked.
	 */
	private void drawSlashOverlay(Canvas canvas) {
		if(checked) {
			if(slashDrawable == null) {
				slashDrawable = ContextCompat.getDrawable(getContext(), R.drawable.art_slash_pattern).mutate();
				slashDrawable.setColorFilter(0xFF18FFFF, PorterDuff.Mode.SRC_ATOP);
				slashInset = (int)CommonUtils.dpToPx(getContext(), 5);
			}

			canvas.save();
			final int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
			slashDrawable.setBounds(0, 0, getWidth(), getHeight());
			slashDrawable.draw(canvas);
			canvas.clipRect(slashInset, slashInset, getWidth() - slashInset, getHeight() - slashInset);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.restoreToCount(saved);
			canvas.restore();
		} else {
			slashDrawable = null;
		}
	}

	/**
	 * The search goes downward from column (capped at the last index) first and then upward. With
	 * slots only at 3 and 8, column 5 gets slot 3 and column 2 gets slot 3 from the upward pass.
	 * Returns null only when the array holds no slot at all.
	 */
	private GridCell findSlot(int orientation, int column) {
		GridCell[] slots = orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeSlots : portraitSlots;
		// first, try lower columns
		for(int x = Math.min(slots.length - 1, column); x >= 0; --x) {
			if(slots[x] != null) {
				return slots[x];
			}
		}
		// if none, try higher columns
		for(int x = column + 1; x < slots.length; ++x) {
			if(slots[x] != null) {
				return slots[x];
			}
		}
		// if none, return null
		return null;
	}

	/**
	 * Builds an opaque ALPHA_8 square of cornerRadius pixels and punches a circle of the same
	 * radius centered on one of its corners, leaving the opaque region outside the arc at the
	 * opposite corner. Corner 0 keeps the top-left, 1 the top-right, 2 the bottom-right and 3 the
	 * bottom-left. Each result is cached until loadStaticSettings.
	 */
	protected static Bitmap getClearCircle(int corner) {
		final Canvas canvas = new Canvas();
		if(clearBitmaps[corner] == null) {
			final float pixelRadius = cornerRadius;
			Bitmap bitmap = Bitmap.createBitmap((int)pixelRadius, (int)pixelRadius, Bitmap.Config.ALPHA_8);
			bitmap.eraseColor(Color.WHITE);
			canvas.setBitmap(bitmap);

			switch(corner) {
				case 0:
					canvas.drawCircle(pixelRadius, pixelRadius, pixelRadius, getPaintClear());
					break;
				case 1:
					canvas.drawCircle(0, pixelRadius, pixelRadius, getPaintClear());
					break;
				case 2:
					canvas.drawCircle(0, 0, pixelRadius, getPaintClear());
					break;
				case 3:
					canvas.drawCircle(pixelRadius, 0, pixelRadius, getPaintClear());
					break;
			}
			clearBitmaps[corner] = bitmap;
		}
		return clearBitmaps[corner];
	}

	/**
	 * Each type defers to its subclass's static icon loader. Types 2, 3, 15 and unknown types, as
	 * well as a missing "T", yield null.
	 */
	public static Drawable createIconDrawable(Context context, JSONObject json) {
		try {
			switch(json.getInt("T")) {
				case 0:
					return AppTile.loadIcon(context, json);
				case 1:
					return TileAppWidget.loadIcon(context, json);
				case 1000:
					return TileEventCalendar.loadIcon(context, json);
				case 4:
					return PhotoSlideTile.loadIcon(context, json);
				case 5:
					return ClockTile.loadIcon(context, json);
				case 6:
					return TileCalendar.loadIcon(context, json);
				case 7:
					return TileGroup.loadIconDrawable(context, json);
				case 8:
					return SystemMonitorTile.loadIcon(context, json);
				case 9:
					return AnalogClockTile.loadIcon(context, json);
				case 10:
					return BatterySaverTile.loadIcon(context, json);
				case 11:
					return CompassTile.loadIcon(context, json);
				case 12:
					return DialogController.loadIcon(context, json);
				case 13:
					return FlashlightTile.loadTileIcon(context, json);
				case 14:
					return ContactsTileView.loadIcon(context, json);
				case 16:
					return MemoryItem.loadIcon(context, json);
				case 17:
					return BackupItem.loadIcon(context, json);
				case 18:
					return SdCardItem.loadIcon(context, json);
				case 19:
					return AddOnTile.defaultIcon(context, json);
				default:
					return null;
			}
		} catch(JSONException ignored) {
		}
		return null;
	}

	/**
	 * Only type 0 tiles produce an AppInfo; every other type, or a missing "T", yields null.
	 */
	public static AppInfo createItem(Context context, JSONObject json) {
		try {
			final int type = json.getInt("T");
			if(type == 0) {
				return AppTile.createItem(context, json);
			}
		} catch(JSONException ignored) {
		}
		return null;
	}

	@SuppressLint("NonConstantResourceId")
	private void onMenuButtonClick(View view) {
		switch(view.getId()) {
			case R.id.btnInfo:
				onInfoClicked();
				break;
			case R.id.btnMove:
				setMoving(true);
				break;
			case R.id.btnRemove:
				onRemove();
				break;
			case R.id.btnSelect:
				onSelectClicked();
				break;
			case R.id.btnResize:
				showResizeMenu();
				return;
			case R.id.btnOptions:
				showOptionsMenu();
				return;
			default:
				return;
		}

		MenuLayout.dismiss();
	}

	/**
	 * When this column has no slot yet, it gets a copy of the nearest column's slot, or a
	 * default-sized one, so that later edits change only this column and not the neighbor it came
	 * from.
	 */
	private GridCell getLandscapeSlot(int column) {
		if(column > 19) {
			column = 19;
		}
		if(column >= landscapeSlots.length) {
			landscapeSlots = Arrays.copyOf(landscapeSlots, column + 1);
		}
		if(landscapeSlots[column] == null) {
			GridCell found = findSlot(Configuration.ORIENTATION_LANDSCAPE, column);
			if(found != null) {
				landscapeSlots[column] = new GridCell(found);
			} else {
				landscapeSlots[column] = new GridCell(getDefaultWidthCount(), getDefaultHeightCount());
			}
		}
		return landscapeSlots[column];
	}

	private GridCell getPortraitSlot(int column) {
		if(column > 19) {
			column = 19;
		}
		if(column >= portraitSlots.length) {
			portraitSlots = Arrays.copyOf(portraitSlots, column + 1);
		}
		if(portraitSlots[column] == null) {
			GridCell found = findSlot(Configuration.ORIENTATION_PORTRAIT, column);
			if(found != null) {
				portraitSlots[column] = new GridCell(found);
			} else {
				portraitSlots[column] = new GridCell(getDefaultWidthCount(), getDefaultHeightCount());
			}
		}
		return portraitSlots[column];
	}

	public static Drawable createRoundedDrawable(Bitmap bitmap) {
		return BitmapLoader.roundBitmap(bitmap, cornerRadius);
	}

	protected void onLoaded() {
	}

	protected void onMenuLayoutCreated(MenuLayout menuLayout) {
	}

	/**
	 * Subclasses fill the list in addOptions; when they add nothing, no popup appears.
	 */
	protected void showOptionsMenu() {
		if(getContext() instanceof MainActivity) {
			LinkedList<MenuEntry> items = new LinkedList<>();
			addOptions(items);

			if(items.size() > 0) {
				Integer[] icons = new Integer[items.size()];

				String[] labels = new String[items.size()];
				for(int i = 0; i < icons.length; ++i) {
					MenuEntry menuEntry = items.get(i);
					icons[i] = menuEntry.iconRes;
					labels[i] = menuEntry.label;
				}

				final Resources res = getContext().getResources();
				ListPopup.showListWithChoice(getContext(), (Activity)getContext(), null, res.getString(R.string.options), icons, labels, null,
						ListView.CHOICE_MODE_SINGLE, 0, res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding), false, 0,
						new LinkedItemClickListener(this, items), null);
			}
		}
	}

	protected void addOptions(List<MenuEntry> items) {
	}

	protected void onInfoClicked() {
	}

	/**
	 * By default removal only detaches the tile through removeTile; subclasses may add more.
	 */
	protected void onRemove() {
		removeTile();
	}

	/**
	 * The tile leaves its page for good: a pending long press is dropped and an open options
	 * dialog stops editing it. Subclasses also release what they hold (widget ids, targets).
	 */
	protected void onRemoved() {
		removeCallbacks(longPressRunnable);
		if(optionsTile == this) {
			optionsTile = null;
		}
	}

	@SuppressLint("NonConstantResourceId")
	protected void showResizeMenu() {
		final WorkspaceHost container = getContainer();
		if(container != null) {
			final Resources res = getResources();
			final boolean hasHalfSize = container.isTileGrid() && allowsHalfWidth();
			final Integer[] sizeIntIds;
			int sizeStringArrayId;
			if(hasHalfSize) {
				sizeIntIds = new Integer[] { R.drawable.ic_tiny, R.drawable.ic_half, R.drawable.ic_small, R.drawable.ic_wide, R.drawable.ic_large, R.drawable.ic_edit };
				sizeStringArrayId = R.array.menu_resize_with_half_entries;
			} else {
				sizeIntIds = new Integer[] { R.drawable.ic_small, R.drawable.ic_wide, R.drawable.ic_large, R.drawable.ic_edit };
				sizeStringArrayId = R.array.menu_resize_entries;
			}
			final String[] sizeLabels = res.getStringArray(sizeStringArrayId);
			final int screenRotation = getOrientation(getContext());
			final int tabletColumnMode = getColumnCount(getContext());
			// Without half sizes the entries are small, wide, large and edit: 1x1 checks 0, 2x1
			// checks 1, 2x2 checks 2, and any other size checks edit at 3.
			int checkedItem = 3;

			if(getSlotWidth(screenRotation, tabletColumnMode) == 1 && getSlotHeight(screenRotation, tabletColumnMode) == 1) {
				checkedItem = 0;
			} else if(getSlotWidth(screenRotation, tabletColumnMode) == 2 && getSlotHeight(screenRotation, tabletColumnMode) == 1) {
				checkedItem = 1;
			} else if(getSlotWidth(screenRotation, tabletColumnMode) == 2 && getSlotHeight(screenRotation, tabletColumnMode) == 2) {
				checkedItem = 2;
			}

			// The half-size list has two extra entries at its start, so outside the three special
			// cases the earlier index moves up by two: a 2x2 tile goes from 2 to 4.
			if(hasHalfSize) {
				if(getSlotWidth(screenRotation, tabletColumnMode) == 1 && isSlotEdge(screenRotation, tabletColumnMode) && getSlotHeight(screenRotation, tabletColumnMode) == 1 && isSlotFill(screenRotation, tabletColumnMode)) {
					checkedItem = 0;
				} else if(getSlotWidth(screenRotation, tabletColumnMode) == 1 && !isSlotEdge(screenRotation, tabletColumnMode) && getSlotHeight(screenRotation, tabletColumnMode) == 1 && isSlotFill(screenRotation, tabletColumnMode)) {
					checkedItem = 1;
				} else if(getSlotWidth(screenRotation, tabletColumnMode) == 1 && isSlotEdge(screenRotation, tabletColumnMode) && getSlotHeight(screenRotation, tabletColumnMode) == 1 && !isSlotFill(screenRotation, tabletColumnMode)) {
					checkedItem = 5;
				} else {
					checkedItem += 2;
				}
			}

			ListPopup.showListWithChoice(getContext(), (Activity)getContext(), null, res.getString(R.string.size), sizeIntIds, sizeLabels,
					null, ListView.CHOICE_MODE_SINGLE, 0, res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding), true,
					checkedItem, new ItemClickForwarder6(this, sizeIntIds, container, screenRotation, tabletColumnMode), null);
		}
	}

	protected void onSlotDetached() {
	}

	/**
	 * Reads the flag from the slot for this column or the nearest one; false when the tile has no
	 * slot at all.
	 */
	public boolean isSlotBorder(int orientation, int column) {
		GridCell slot = findSlot(orientation, column);
		return slot != null && slot.hasPaddingFlag;
	}

	protected void onSelectClicked() {
		final WorkspaceHost container = getContainer();
		if(container != null) {
			container.toggleChecked(this);
		}
	}

	public boolean isSlotFill(int orientation, int column) {
		GridCell slot = findSlot(orientation, column);
		return slot != null && slot.hasHeightFlag;
	}

	public boolean isSlotEdge(int orientation, int column) {
		GridCell slot = findSlot(orientation, column);
		return slot != null && slot.hasWidthFlag;
	}

	protected void onSelectionChanged() {
	}

	protected void registerTileOptions() {
		if(getContext() instanceof MainActivity) {
			final MainActivity activity = (MainActivity)getContext();
			activity.showStyleMenu(new MainActivity.StyleCallback() {
				@Override public int getStyle() {
					return style;
				}

				@Override public void onStyleChanged(boolean effectOnly, int style) {
					setEffectOnly(effectOnly);
					setStyle(style);
					refresh();
				}

				@Override public boolean isEffectOnly() {
					return BaseTile.this.effectOnly;
				}
			});
		}
	}

	protected boolean isUnlockable() {
		return false;
	}

	protected boolean isFixedSize() {
		return false;
	}

	protected void onUnlockRequested() {
	}

	/**
	 * Returns the slot's order, or Integer.MAX_VALUE when the tile has no slot in that
	 * orientation.
	 */
	public int getSlotCol(int orientation, int column) {
		GridCell slot = findSlot(orientation, column);
		return slot != null ? slot.order : Integer.MAX_VALUE;
	}

	public abstract int getType();

	protected int getDefaultWidthCount() {
		return 1;
	}

	/**
	 * Falls back to the subclass's default height count when there is no slot.
	 */
	public int getSlotHeight(int orientation, int column) {
		GridCell slot = findSlot(orientation, column);
		return slot != null ? slot.height : getDefaultHeightCount();
	}

	/**
	 * Does nothing outside a container; onSlotDetached runs only when the container reports the
	 * tile as draggable.
	 */
	protected void removeTile() {
		WorkspaceHost container = getContainer();
		if(container != null) {
			clearAnimation();
			if(container.isDraggable(this)) {
				onSlotDetached();
			}
		}
	}

	/**
	 * Tallest height over both orientations and all column counts; 0 when no slot exists.
	 */
	public int getMaxRow() {
		int maxRow = 0;
		for(GridCell slot : portraitSlots) {
			if(slot != null) {
				maxRow = Math.max(maxRow, slot.height);
			}
		}
		for(GridCell slot : landscapeSlots) {
			if(slot != null) {
				maxRow = Math.max(maxRow, slot.height);
			}
		}
		return maxRow;
	}

	/**
	 * Always returns true. Later getters rebuild each slot from the subclass defaults, since
	 * findSlot then finds nothing.
	 */
	public boolean clearSlots() {
		Arrays.fill(portraitSlots, null);
		Arrays.fill(landscapeSlots, null);
		return true;
	}

	protected boolean supportsResize() {
		return true;
	}

	protected void playEnterAnimation() {
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_back));
	}

	protected boolean allowsHalfSteps() {
		return true;
	}

	protected boolean allowsHalfWidth() {
		return false;
	}

	protected void onSlotSizeChanged() {
	}

	protected int getDefaultHeightCount() {
		return 1;
	}

	/**
	 * Returns the slot's gridX, or -1 when the tile has no slot.
	 */
	public int getSlotRow(int orientation, int column) {
		GridCell slot = findSlot(orientation, column);
		return slot != null ? slot.gridX : -1;
	}

	/**
	 * A half-height slot loses half a tile: height 2 with a 100 px tile draws 200 px, or 150 px
	 * when the fill flag is set.
	 */
	public int getDrawnHeight(int tileSize, int orientation, int column) {
		int ret = getSlotHeight(orientation, column) * tileSize;
		if(isSlotFill(orientation, column)) {
			ret -= tileSize / 2;
		}
		return ret;
	}

	/**
	 * A half-width slot loses half a tile: width 1 with a 100 px tile draws 50 px when the edge
	 * flag is set.
	 */
	public int getDrawnWidth(int tileSize, int orientation, int column) {
		int ret = getSlotWidth(orientation, column) * tileSize;
		if(isSlotEdge(orientation, column)) {
			ret -= tileSize / 2;
		}
		return ret;
	}

	protected boolean hasNoOutline() {
		return false;
	}

	protected boolean hasNoTileShadow() {
		return false;
	}

	public boolean isEffectOnly() {
		return effectOnly;
	}

	/**
	 * A type of -1 means the tile is not saved. Keys that match loadFromJson's defaults are left
	 * out, so a plain tile writes only "T", "Lp" and "Ll" before the subclass data.
	 */
	JSONObject toJson() throws JSONException {
		if(getType() == -1) {
			return null;
		}

		final JSONObject json = new JSONObject();
		json.put("T", getType());

		if(!effectOnly) {
			json.put("EO", false);
		}

		if(style != 0) {
			json.put("S", style);
		}

		final JSONObject portraitSlotsJson = new JSONObject();
		// Keys are column indexes as strings; null columns are skipped, so loading restores the
		// same sparse layout.
		for(int x = 0; x < portraitSlots.length; ++x) {
			if(portraitSlots[x] != null) {
				portraitSlotsJson.put(Integer.toString(x), portraitSlots[x].toJson());
			}
		}
		json.put("Lp", portraitSlotsJson);

		final JSONObject landscapeSlotsJson = new JSONObject();
		for(int x = 0; x < landscapeSlots.length; ++x) {
			if(landscapeSlots[x] != null) {
				landscapeSlotsJson.put(Integer.toString(x), landscapeSlots[x].toJson());
			}
		}
		json.put("Ll", landscapeSlotsJson);

		if(autoRotate != 0) {
			json.put("R", autoRotate);
		}

		if(mediaVolume) {
			json.put("V", true);
			json.put("VL", mediaVolumeLevel);
		}

		if(clearNotifications) {
			json.put("CN", true);
		}

		// subclasses store their own data here
		putExtraJson(json);

		return json;
	}

	protected abstract void putExtraJson(JSONObject json) throws JSONException;

	/**
	 * Each slot is copied as a new GridCell, so later edits on either tile do not affect the
	 * other. Columns that are null in the source keep whatever this tile already had.
	 */
	public void copySlotsFrom(BaseTile that) {
		for(int x = 0; x < that.portraitSlots.length; ++x) {
			if(that.portraitSlots[x] != null) {
				setPortraitSlot(x, new GridCell(that.portraitSlots[x]));
			}
		}
		for(int x = 0; x < that.landscapeSlots.length; ++x) {
			if(that.landscapeSlots[x] != null) {
				setLandscapeSlot(x, new GridCell(that.landscapeSlots[x]));
			}
		}
	}

	protected abstract void onAppearanceChanged();

	/**
	 * @return true if a continuous redraw is required
	 */
	protected boolean drawBadge(Canvas canvas) {
		return ViewEffects.drawFadingView(canvas, this, getPaddingLeft(), lastActivityTime);
	}

	protected boolean hasNoIconShadow() {
		return false;
	}

	/**
	 * Walks up all ancestors rather than only the direct parent; null when the tile is not inside
	 * a WorkspaceHost.
	 */
	WorkspaceHost getContainer() {
		for(ViewParent p = getParent(); p != null; p = p.getParent()) {
			if(p instanceof WorkspaceHost) {
				return (WorkspaceHost)p;
			}
		}

		return null;
	}

	/**
	 * The stored style is reported only when the layout mode is "0" or the tile is not
	 * effect-only; otherwise 0.
	 */
	public int getStyle() {
		return ViewEffects.getLayoutMode().equals("0") || !effectOnly ? style : 0;
	}

	/**
	 * Public entry points through which the listener classes reach the private handlers.
	 */
	public void handleMenuItem2(LinkedList<MenuEntry> items, AdapterView<?> parent, View view, int position, long id) {
		handleMenuItem(items, parent, view, position, id);
	}

	public void handleTileClick(View view) {
		onTileClick(view);
	}

	public void handleResizeChoice(Integer[] drawables, WorkspaceHost container, int orientation, int columns, AdapterView<?> parent, View view, int position, long id) {
		applyResizeChoice(drawables, container, orientation, columns, parent, view, position, id);
	}

	protected void onCheckedChanged(boolean newValue) {
	}

	protected boolean canLongPress() {
		return true;
	}

	/**
	 * Pairs icons and labels by index, so both arrays are expected to have the same length.
	 */
	protected void addMenuEntries(List<MenuEntry> items, Integer[] iconRes, String[] labels) {
		for(int i = 0; i < iconRes.length; ++i) {
			items.add(new MenuEntry(iconRes[i], labels[i]));
		}
	}

	public int getSlotWidth(int orientation, int column) {
		GridCell slot = findSlot(orientation, column);
		return slot != null ? slot.width : getDefaultWidthCount();
	}

	protected boolean isCheckedRender() {
		return supportsChecked() && checked;
	}

	/**
	 * Applies the same spacing on all four sides, as computed by getTileSpacing.
	 */
	public void initPadding() {
		final int padding = (int)getTileSpacing(getContext());
		setPadding(padding, padding, padding, padding);
	}

	/**
	 * Shows the tile menu with its buttons; the resize button both opens the size list on click
	 * and resizes the tile when dragged. hideMove removes the move button from the layout
	 * entirely.
	 */
	protected void showTileMenu(boolean hideMove) {
		menuOpen = false;
		final Resources res = getResources();
		final MenuLayout menu = MenuLayout.show((Activity)getContext(), this, R.layout.menu_tile,
				res.getDimensionPixelSize(R.dimen.menu_button_size), res.getDimensionPixelSize(R.dimen.menu_button_padding), true);
		final ViewClickListener2 listener = new ViewClickListener2(this);
		menu.findViewById(R.id.btnSelect).setOnClickListener(listener);
		if(hideMove) {
			menu.findViewById(R.id.btnMove).setVisibility(View.GONE);
		} else {
			menu.findViewById(R.id.btnMove).setOnClickListener(listener);
		}
		menu.findViewById(R.id.btnInfo).setOnClickListener(listener);
		menu.findViewById(R.id.btnRemove).setOnClickListener(listener);
		menu.findViewById(R.id.btnOptions).setOnClickListener(listener);
		final View btnResize = menu.findViewById(R.id.btnResize);
		btnResize.setOnClickListener(listener);
		btnResize.setOnTouchListener(new View.OnTouchListener() {
			// dragging the resize button resizes the tile
			private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				private int dragSlop;
				private boolean resizing;
				private int tileSize;
				private final MenuLayout menuLayout = MenuLayout.getInstance();
				private final Rect sourceRect = new Rect();
				private final Rect targetRect = new Rect();

				// Each drag starts fresh: the slop and tile size are read again, so a changed
				// setting applies to the next drag.
				@Override public boolean onDown(MotionEvent event) {
					dragSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
					resizing = false;
					tileSize = getTileSize(getContext());
					return super.onDown(event);
				}

				@Override public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
					// Resizing starts once the finger has moved a slop's distance on either axis;
					// from then on the menu buttons stay hidden.
					if(!resizing && (Math.abs(current.getRawX() - start.getRawX()) >= dragSlop || Math.abs(current.getRawY() - start.getRawY()) >= dragSlop)) {
						resizing = true;
						setMenuHintVisible(false);
					}
					if(resizing) {
						// The anchor is read again on every move, because placing the tile can
						// move it.
						padRect(sourceRect);
						final WorkspaceHost container = getContainer();
						final int dx = (int)current.getRawX() - sourceRect.left;
						final int dy = (int)current.getRawY() - sourceRect.top;
						int width;
						int minHeight;
						// The rectangle can shrink to half a tile on each axis only when half
						// sizes are allowed; otherwise its minimum is one full tile.
						if(container.isTileGrid() && allowsHalfWidth()) {
							width = Math.max(tileSize / 2, dx);
							minHeight = tileSize / 2;
						} else {
							width = Math.max(tileSize, dx);
							minHeight = tileSize;
						}
						final int height = Math.max(minHeight, dy);
						targetRect.set(sourceRect.left, sourceRect.top, sourceRect.left + width, sourceRect.top + height);
						menuLayout.setCustomSourceRect(targetRect);
						menuLayout.relayout();

						// A fifth of a tile is added before rounding, and a remainder above half a
						// tile rounds up to a half step. With a 100 px tile, a drag of 230 px
						// gives 250, a remainder of 50 and width 2; a drag of 260 px gives 280, a
						// remainder of 80, width 3 and the half flag, which draws 250 px.
						final int roundedWidth = width + tileSize / 5;
						final int roundedHeight = height + tileSize / 5;
						final boolean halfWidth = allowsHalfSteps() && roundedWidth % tileSize > tileSize / 2;
						final boolean halfHeight = allowsHalfSteps() && roundedHeight % tileSize > tileSize / 2;
						final int orientation = getOrientation(getContext());
						final int columns = getColumnCount(getContext());
						container.placeItemAt(BaseTile.this, roundedWidth / tileSize + (halfWidth ? 1 : 0), roundedHeight / tileSize + (halfHeight ? 1 : 0),
								isSlotBorder(orientation, columns), halfWidth, halfHeight, orientation, columns);
					}
					return super.onScroll(start, current, distanceX, distanceY);
				}
			});

			@Override @SuppressLint("ClickableViewAccessibility") public boolean onTouch(View view, MotionEvent event) {
				final boolean handled = gestureDetector.onTouchEvent(event);
				// Once the buttons are hidden, lifting or cancelling the drag closes the menu.
				if(menuOpen) {
					final int action = event.getAction();
					if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						MenuLayout.dismiss();
					}
				}
				return handled;
			}
		});
		onMenuLayoutCreated(menu);
	}

	/**
	 * Added after any children that already exist, so it is drawn above them; the null check stops
	 * a duplicate from being added on reattach.
	 */
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(foregroundImage == null) {
			foregroundImage = new ImageView(getContext());
			foregroundImage.setImageResource(R.drawable.fg_selector_for_tile);
			addView(foregroundImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Focus changes are handled only inside a WorkspaceHost. The hint is shown only after earlier
	 * interaction, on an unlocked launcher and outside selection mode, and a tile that loses focus
	 * stops being moved.
	 */
	@Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		final WorkspaceHost container = getContainer();
		if(container != null) {
			if(gainFocus) {
				showFocusHint = MainActivity.getLastInteraction() > 0 && isLongClickable() && !AppSettings.getBoolean(getContext(), "locked", false) && !((MainActivity)getContext()).isSelectionMode();
				onFocusStateChanged(true);
			} else {
				showFocusHint = false;
				if(container.hasItem(this)) {
					container.setMoving(null);
				}
				onFocusStateChanged(false);
			}
		}
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	/**
	 * While the focus hint is shown, key 1 gives long-press feedback and clears the pressed look;
	 * it is consumed and never reaches the default handling.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(showFocusHint && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_1) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			setPressedVisual(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps a menu anchored to this tile in step with its new size, except after the buttons were
	 * hidden for resizing.
	 */
	@Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if(MenuLayout.isShowing() && MenuLayout.getInstance().getSource() == this && !menuOpen) {
			MenuLayout.getInstance().relayout();
		}
	}

	public void refresh() {
		final WorkspaceHost container = getContainer();
		if(container != null) {
			container.refresh();
		}
	}

	/**
	 * Writes into the shared CommonUtils.visibleRect, so the rectangle is valid only until the
	 * next call.
	 */
	protected boolean isVisibleOnScreen() {
		return isShown() && getGlobalVisibleRect(CommonUtils.visibleRect);
	}

	protected abstract void onFocusStateChanged(boolean focused);

	protected abstract void onSettingsApplied();

	/**
	 * Widest width over both orientations and all column counts; 0 when no slot exists.
	 */
	public int getMaxWidth() {
		int maxWidth = 0;
		for(GridCell slot : portraitSlots) {
			if(slot != null) {
				maxWidth = Math.max(maxWidth, slot.width);
			}
		}
		for(GridCell slot : landscapeSlots) {
			if(slot != null) {
				maxWidth = Math.max(maxWidth, slot.width);
			}
		}
		return maxWidth;
	}

	/**
	 * Trimming applies only to bitmap icons with the "uniformIconSize" setting on; a new drawable
	 * is made only when trimming returned a different bitmap.
	 */
	protected Drawable applyUniformIcon(Drawable icon) {
		final Context context = getContext();

		if(AppSettings.getBoolean(context, "uniformIconSize", false) && (icon instanceof BitmapDrawable)) {
			final Bitmap original = ((BitmapDrawable)icon).getBitmap();
			Bitmap copy = BitmapUtils.trimTransparentBorder(original);
			if(original != copy) {
				icon = new BitmapDrawable(context.getResources(), copy);
			}
		}

		return icon;
	}

	/**
	 * With a 48 px icon_size at 100%, a compact slot gives 24 px, a normal slot 48 px and a slot
	 * at least 2x2 gives 72 px.
	 */
	protected int getIconSize(int orientation, int column) {
		if(isCompact(orientation, column)) {
			return getContext().getResources().getDimensionPixelSize(R.dimen.icon_size) * AppSettings.getInt(getContext(), "iconSize", 100) / 200;
		} else {
			final int rawPercent = getContext().getResources().getDimensionPixelSize(R.dimen.icon_size) * AppSettings.getInt(getContext(), "iconSize", 100) / 100;
			final int gridBasedPercent = getSlotWidth(orientation, column) > 1 && getSlotHeight(orientation, column) > 1 ? (rawPercent * 3) / 2 : rawPercent;
			return gridBasedPercent;
		}
	}

	/**
	 * Compact means half width on a single-column slot or half height on a single-row slot.
	 */
	public boolean isCompact(int orientation, int column) {
		return (getSlotWidth(orientation, column) == 1 && isSlotEdge(orientation, column)) || (getSlotHeight(orientation, column) == 1 && isSlotFill(orientation, column));
	}

	/**
	 * The current options go to the fragment as arguments, and optionsTile tells the dialog which
	 * tile receives the result.
	 */
	protected void showGeneralOptions() {
		if(getContext() instanceof MainActivity) {
			optionsTile = this;
			final Bundle args = new Bundle();
			args.putInt("autoRotate", autoRotate);
			args.putBoolean("mediaVolume", mediaVolume);
			args.putInt("mediaVolumeLevel", mediaVolumeLevel);
			args.putBoolean("clearNotifications", clearNotifications);

			DialogFragment optionsDialog = new TileOptionsDialogFragment();
			optionsDialog.setArguments(args);
			optionsDialog.show(((Activity)getContext()).getFragmentManager(), "TileGeneral.OptionsDlgFragment");
		}
	}

	/**
	 * Reads the shared fields, then the slots in either the current or the legacy format, then the
	 * launch options, and finally calls loadSubclassJson before onAppearanceChanged, so subclasses
	 * redraw with all data loaded.
	 */
	void loadFromJson(JSONObject json, int defaultStyle) throws URISyntaxException, JSONException {
		// Only the presence of "EO" counts, not its value, matching toJson, which writes it only
		// for false.
		effectOnly = !json.has("EO");
		style = json.has("S") ? json.getInt("S") : 0;
		// Current format: sparse maps from column index to slot; "Ll" is read without a presence
		// check.
		if(json.has("Lp")) {
			JSONObject portraitSlotsJson = json.getJSONObject("Lp");
			for(Iterator<String> iter = portraitSlotsJson.keys(); iter.hasNext(); ) {
				String columnStr = iter.next();
				int slotColumn = Integer.parseInt(columnStr);
				GridCell portraitSlot = new GridCell(1, 1);
				portraitSlot.readJson(portraitSlotsJson.getJSONObject(columnStr));
				setPortraitSlot(slotColumn, portraitSlot);
			}
			JSONObject landscapeSlotsJson = json.getJSONObject("Ll");
			for(Iterator<String> iter = landscapeSlotsJson.keys(); iter.hasNext(); ) {
				String columnStr = iter.next();
				int slotColumn = Integer.parseInt(columnStr);
				GridCell landscapeSlot = new GridCell(1, 1);
				landscapeSlot.readJson(landscapeSlotsJson.getJSONObject(columnStr));
				setLandscapeSlot(slotColumn, landscapeSlot);
			}
		} else {
			// Legacy format: one placement per orientation, where each landscape key falls back to
			// its portrait counterpart and then to a default.
			int portraitSlotCol = json.has("O") ? json.getInt("O") : defaultStyle;
			int landscapeSlotCol = json.has("Ol") ? json.getInt("Ol") : defaultStyle;
			int portraitSlotRow = json.has("X") || json.has("X") ? json.getInt("X") : -1;
			int landscapeSlotRow = json.has("Xl") ? json.getInt("Xl") : json.has("X") ? json.getInt("X") : -1;
			int portraitSlotWidth = json.has("W") || json.has("W") ? json.getInt("W") : 1;
			int landscapeSlotWidth = json.has("Wl") ? json.getInt("Wl") : json.has("W") ? json.getInt("W") : 1;
			int portraitSlotHeight = json.has("H") || json.has("H") ? json.getInt("H") : 1;
			int landscapeSlotHeight = json.has("Hl") ? json.getInt("Hl") : json.has("H") ? json.getInt("H") : 1;
			int portraitPadding = json.has("HP") ? json.getInt("HP") : 0;
			boolean portraitSlotFill;
			boolean portraitSlotEdge;
			boolean landscapeSlotFill;
			boolean landscapeSlotEdge;
			boolean portraitSlotBorder;
			boolean landscapeSlotBorder;
			// "HP" packs the flags in bits: 2 is border, 1 is edge, and fill is set by bit 1 or
			// bit 4. For example, 5 gives edge and fill without border, the same for both
			// orientations.
			if(portraitPadding != 0) {
				portraitSlotBorder = (portraitPadding & 2) == 2;
				portraitSlotEdge = (portraitPadding & 1) == 1;
				portraitSlotFill = (portraitPadding & 1) == 1 || (portraitPadding & 4) == 4;
				landscapeSlotBorder = portraitSlotBorder;
				landscapeSlotEdge = portraitSlotEdge;
				landscapeSlotFill = portraitSlotFill;
			} else {
				// Without "HP", portrait flags come from key presence alone, while the landscape
				// keys carry boolean values that override them.
				portraitSlotBorder = json.has("HPD");
				landscapeSlotBorder = json.has("HPDl") ? json.getBoolean("HPDl") : json.has("HPD");
				portraitSlotEdge = json.has("HW");
				landscapeSlotEdge = json.has("HWl") ? json.getBoolean("HWl") : json.has("HW");
				portraitSlotFill = json.has("HH");
				landscapeSlotFill = json.has("HHl") ? json.getBoolean("HHl") : json.has("HH");
			}
			GridCell portraitSlot = new GridCell(1, 1);
			GridCell landscapeSlot = new GridCell(1, 1);
			portraitSlot.order = portraitSlotCol;
			portraitSlot.gridX = portraitSlotRow;
			portraitSlot.width = portraitSlotWidth;
			portraitSlot.height = portraitSlotHeight;
			portraitSlot.hasPaddingFlag = portraitSlotBorder;
			portraitSlot.hasWidthFlag = portraitSlotEdge;
			portraitSlot.hasHeightFlag = portraitSlotFill;
			landscapeSlot.order = landscapeSlotCol;
			landscapeSlot.gridX = landscapeSlotRow;
			landscapeSlot.width = landscapeSlotWidth;
			landscapeSlot.height = landscapeSlotHeight;
			landscapeSlot.hasPaddingFlag = landscapeSlotBorder;
			landscapeSlot.hasWidthFlag = landscapeSlotEdge;
			landscapeSlot.hasHeightFlag = landscapeSlotFill;
			// In tablet mode the slot goes to column 0. Otherwise the column is the number of
			// tiles across each orientation: a 1080x1920 screen with 270 px tiles uses column 4
			// for portrait and column 7 for landscape.
			if(AppSettings.getBoolean(getContext(), "tabletMode", false)) {
				setPortraitSlot(0, portraitSlot);
				setLandscapeSlot(0, landscapeSlot);
			} else {
				final int tileSize = getTileSize(getContext());
				setPortraitSlot(Math.min(screenSize.x, screenSize.y) / tileSize, portraitSlot);
				setLandscapeSlot(Math.max(screenSize.x, screenSize.y) / tileSize, landscapeSlot);
			}
		}

		// Absent keys reset to the defaults, so a reload also clears options from an earlier load.
		autoRotate = json.has("R") ? json.getInt("R") : 0;
		mediaVolume = json.has("V");
		mediaVolumeLevel = json.has("VL") ? json.getInt("VL") : 50;
		clearNotifications = json.has("CN");

		loadSubclassJson(json);
		onAppearanceChanged();
	}

	protected abstract void loadSubclassJson(JSONObject json) throws URISyntaxException, JSONException;

	/**
	 * onSlotSizeChanged fires only when the view's current size differs from the size its slot
	 * asks for in the current orientation and column count.
	 */
	protected void onSlotSizeChanged2() {
		Context context = getContext();
		int orientation = getOrientation(context);

		int columns = getColumnCount(context);
		int tileSize = getTileSize(context);
		int drawnWidth = getDrawnWidth(tileSize, orientation, columns);
		int drawnHeight = getDrawnHeight(tileSize, orientation, columns);

		if(getWidth() != drawnWidth || getHeight() != drawnHeight) {
			onSlotSizeChanged();
		}
	}

	/**
	 * The same layers are drawn in the same order in both branches: shadow, press highlight,
	 * children, background outline, badge, checked overlay. A pressed tile is scaled to 98% around
	 * its center, and the focus tint and fader are drawn at full size.
	 */
	@Override public void dispatchDraw(Canvas canvas) {
		View contentView = getChildAt(0);

		if(isPressed()) {
			canvas.save();
			canvas.scale(0.98f, 0.98f, getWidth() / 2f, getHeight() / 2f);

			if(shadowEnabled && !hasNoTileShadow()) {
				ViewEffects.drawShadow(canvas, contentView);
			}

			if(!hasNoIconShadow()) {
				ViewEffects.drawPressHighlight(canvas, contentView, getPaddingLeft());
			}

			super.dispatchDraw(canvas);

			if(!hasNoOutline()) {
				ViewEffects.drawBackground(canvas, this, getPaddingLeft());
			}

			if(drawBadge(canvas)) {
				// Keeps the badge animating by redrawing about every 8 ms while drawBadge asks for
				// it.
				postInvalidateDelayed(8);
			}

			drawSlashOverlay(canvas);

			canvas.restore();
		} else {
			if(shadowEnabled && !hasNoTileShadow()) {
				ViewEffects.drawShadow(canvas, contentView);
			}

			if(!hasNoIconShadow()) {
				ViewEffects.drawPressHighlight(canvas, contentView, getPaddingLeft());
			}

			super.dispatchDraw(canvas);

			if(!hasNoOutline()) {
				ViewEffects.drawBackground(canvas, this, getPaddingLeft());
			}

			if(drawBadge(canvas)) {
				postInvalidateDelayed(8);
			}

			drawSlashOverlay(canvas);
		}

		// The focus tint defaults to 0x30FFFFFF; the hint text is drawn at the top-left, one text
		// height down.
		if(isFocused()) {
			canvas.drawColor(AppSettings.getInt(getContext(), "focusColor", 0x30FFFFFF));
			if(showFocusHint) {
				Paint paint = UiUtils.getTextPaint(getContext());
				canvas.drawText(getResources().getText(R.string.press_1_to_edit).toString(), 0, paint.getTextSize(), paint);
			}
		}

		// Drawn last, so the fade covers everything above.
		ViewFader.draw(this, canvas);
	}

	/**
	 * Center and Enter act only on a focused, long-clickable tile outside selection mode. Key down
	 * posts the long press only under an AppSorter and is consumed only there; key up always
	 * cancels it and is always consumed.
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		if(isFocused() && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && isLongClickable() && !((MainActivity)getContext()).isSelectionMode()) {
			switch(event.getAction()) {
				case KeyEvent.ACTION_DOWN: {
					keyHeld = true;
					longPressed = false;
					setPressed(true);
					final ViewParent parent = getParent();
					if(parent instanceof AppSorter) {
						postDelayed(longPressRunnable, ViewEffects.getPressDuration());
						return true;
					}
					break;
				}
				case KeyEvent.ACTION_UP: {
					keyHeld = false;
					removeCallbacks(longPressRunnable);
					setPressed(false);
					// Clicks by key are at least 3000 ms apart: after a click at time t, a release
					// before t + 3000 does nothing. A release after a long press never clicks.
					if(!longPressed && lastKeyTime + 3000 < System.currentTimeMillis()) {
						performClick();
						lastKeyTime = System.currentTimeMillis();
					}
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Outside selection mode, ACTION_DOWN under an AppSorter is marked consumed, so the tile
	 * receives the rest of the gesture even when no child handles it.
	 */
	@Override public boolean dispatchTouchEvent(MotionEvent event) {
		boolean consumed = false;
		if(isLongClickable() && !((MainActivity)getContext()).isSelectionMode()) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					touchConsumed = false;
					longPressed = false;
					final ViewParent parent = getParent();
					if(parent instanceof AppSorter) {
						consumed = true;
						postDelayed(longPressRunnable, ViewEffects.getPressDuration());
						touchDownX = event.getRawX();
						touchDownY = event.getRawY();
						touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					removeCallbacks(longPressRunnable);
					if(event.getAction() == MotionEvent.ACTION_UP && (longPressed || touchConsumed)) {
						// send cancel so that the press doesn't end in a click
						event.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(event);
						event.setAction(MotionEvent.ACTION_UP);
						return true;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// Moving a slop's distance from the down point on either axis cancels the
					// pending long press, but the touch itself goes on.
					if(Math.abs(event.getRawX() - touchDownX) >= touchSlop || Math.abs(event.getRawY() - touchDownY) >= touchSlop) {
						removeCallbacks(longPressRunnable);
					}

					// Once the activity's gesture detector has a swipe in progress, the flag
					// stays set until the next ACTION_DOWN, and the release then turns into a
					// cancel.
					touchConsumed |= ((MainActivity)getContext()).getGestureDetector().isGestureInProgress();
					break;
				}
			}
		}
		return super.dispatchTouchEvent(event) || consumed;
	}

	/**
	 * Each setter notifies on its own, so changing both calls onAppearanceChanged twice.
	 */
	public void setEffectAndStyle(boolean newEffectOnly, int newStyle) {
		setEffectOnly(newEffectOnly);
		setStyle(newStyle);
	}

	public void setEffectOnly(boolean newEffectOnly) {
		if(this.effectOnly != newEffectOnly) {
			this.effectOnly = newEffectOnly;
			onAppearanceChanged();
			invalidate();
		}
	}

	public void setForcePressingEffect(boolean force) {
		forcePressing = force;
	}

	/**
	 * The setters go through getLandscapeSlot or getPortraitSlot, so a column without its own slot
	 * first gets a copy of the nearest one and only then is changed.
	 */
	public void setSlotWidth(int width, int orientation, int column) {
		GridCell slot;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			slot = getLandscapeSlot(column);
		} else {
			slot = getPortraitSlot(column);
		}
		slot.width = width;
	}

	public void setSlotHeight(int height, int orientation, int column) {
		GridCell slot;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			slot = getLandscapeSlot(column);
		} else {
			slot = getPortraitSlot(column);
		}
		slot.height = height;
	}

	public void setSlotRow(int row, int orientation, int column) {
		GridCell slot;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			slot = getLandscapeSlot(column);
		} else {
			slot = getPortraitSlot(column);
		}
		slot.gridX = row;
	}

	protected void onHidden2() {
	}

	protected void onUpdate() {
	}

	public void setSlotCol(int col, int orientation, int column) {
		GridCell slot;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			slot = getLandscapeSlot(column);
		} else {
			slot = getPortraitSlot(column);
		}
		slot.order = col;
	}

	public void setSlotEdge(boolean value, int orientation, int column) {
		GridCell slot;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			slot = getLandscapeSlot(column);
		} else {
			slot = getPortraitSlot(column);
		}
		slot.hasWidthFlag = value;
	}

	public void setSlotFill(boolean value, int orientation, int column) {
		GridCell slot;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			slot = getLandscapeSlot(column);
		} else {
			slot = getPortraitSlot(column);
		}
		slot.hasHeightFlag = value;
	}

	public void setSlotBorder(boolean value, int orientation, int column) {
		GridCell slot;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			slot = getLandscapeSlot(column);
		} else {
			slot = getPortraitSlot(column);
		}
		slot.hasPaddingFlag = value;
	}

	protected void onMenuEntrySelected(MenuEntry menuEntry) {
	}

	protected abstract void setPressedVisual(boolean pressed);

	/**
	 * A tile that does not support checking stays unchecked; repeating the same value neither
	 * redraws nor calls onCheckedChanged.
	 */
	protected void setChecked(boolean checked) {
		if(this.supportsChecked() && this.checked != checked) {
			this.checked = checked;
			invalidate();
			onCheckedChanged(checked);
		}
	}

	/**
	 * Focus is requested before moving starts; losing focus later ends the move in onFocusChanged.
	 */
	protected void setMoving(boolean enable) {
		final WorkspaceHost container = getContainer();
		if(container != null) {
			if(enable) {
				if(!isFocused()) {
					requestFocus();
				}
				container.setMoving(this);
			} else {
				container.setMoving(null);
			}
		}
	}

	/**
	 * Negative values are ignored, and setting the same style does nothing.
	 */
	public void setStyle(int style) {
		if(style >= 0 && this.style != style) {
			this.style = style;
			onAppearanceChanged();
			invalidate();
		}
	}

	/**
	 * Press starts the activity time and release resets it to 0; the redraw shows or removes the
	 * pressed scaling.
	 */
	@Override public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		if(pressed) {
			updateActivityTime();
		} else {
			resetActivityTime();
		}

		invalidate();
	}

	public void applyRotation(MainActivity c) {
		applyAutoRotate(c);
	}

	public ViewBoundsAnimator getLayoutAnimator() {
		return animator;
	}

	public static class MenuEntry {
		int iconRes;
		String label;

		MenuEntry(int iconRes, String label) {
			this.iconRes = iconRes;
			this.label = label;
		}
	}

	/**
	 * Edits the tile held in the static optionsTile rather than a reference of its own; without
	 * that tile, applying does nothing and a starting dialog dismisses itself.
	 */
	public static class TileOptionsDialogFragment extends DialogFragment {
		/**
		 * Reads the controls straight from the dialog and then calls the tile's refresh; rotation,
		 * volume and notifications take effect later, in applyAutoRotate.
		 */
		private void applyOptions(DialogInterface dialogInterface, int which) {
			if(optionsTile != null) {
				final Dialog dialog = getDialog();
				optionsTile.autoRotate = ((Spinner)dialog.findViewById(R.id.spinnerAutoRotate)).getSelectedItemPosition();
				optionsTile.mediaVolume = ((Switch)dialog.findViewById(R.id.switchVolume)).isChecked();
				optionsTile.mediaVolumeLevel = optionsTile.mediaVolume ? (int)((NeedleGaugeView)dialog.findViewById(R.id.tunerVolume)).getPosition() : 50;
				CheckBox check = dialog.findViewById(R.id.checkClearNotifications);

				// the option is only stored when it was shown
				if(check.getVisibility() == View.VISIBLE) {
					optionsTile.clearNotifications = check.isChecked();
				}
				optionsTile.refresh();
			}
		}

		public void onPositiveClick(DialogInterface dialogInterface, int which) {
			applyOptions(dialogInterface, which);
		}

		/**
		 * The volume gauge can be set only while the volume switch is on.
		 */
		static void onOptionCheckedChanged(NeedleGaugeView tunerVolume, CompoundButton button, boolean isChecked) {
			tunerVolume.setEnabled(isChecked);
		}

		/**
		 * The clear-notifications box is shown only for an AppTile; the volume gauge starts
		 * enabled only when the switch is on and follows the switch afterwards.
		 */
		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dlg = new TitledDialogBuilder(getActivity());
			dlg.setTitle(R.string.launch_options);
			View view = View.inflate(getActivity(), R.layout.dlg_tile_launch_options, null);
			dlg.setView(view);
			CheckBox checkBox = view.findViewById(R.id.checkClearNotifications);
			if(optionsTile instanceof AppTile) {
				checkBox.setChecked(getArguments().getBoolean("clearNotifications"));
			} else {
				checkBox.setVisibility(View.GONE);
			}

			String[] orientations = getActivity().getResources().getStringArray(R.array.auto_rotate_entries);
			Spinner spinnerAutoRotate = view.findViewById(R.id.spinnerAutoRotate);
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, orientations);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAutoRotate.setAdapter(adapter);
			spinnerAutoRotate.setSelection(getArguments().getInt("autoRotate"));

			Switch switchVolume = view.findViewById(R.id.switchVolume);
			switchVolume.setChecked(getArguments().getBoolean("mediaVolume"));
			NeedleGaugeView tunerVolume = view.findViewById(R.id.tunerVolume);
			switchVolume.setOnCheckedChangeListener(new CheckedCallback(tunerVolume));
			// The range matches the percentage kept in mediaVolumeLevel, in steps of 5.
			tunerVolume.setRange(0, 100, 5);
			tunerVolume.setPosition(getArguments().getInt("mediaVolumeLevel"));
			tunerVolume.setEnabled(switchVolume.isChecked());

			dlg.setPositiveButton(android.R.string.ok, new DialogClickForwarder2(this));
			dlg.setNegativeButton(android.R.string.cancel, null);

			return dlg.create();
		}

		/**
		 * Dismissal, stop and tile removal each clear the link, so a stale dialog cannot write
		 * into a tile.
		 */
		@Override public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			optionsTile = null;
		}

		/**
		 * When the tile link is already gone as the dialog starts, it closes at once instead of
		 * showing options that could not be saved.
		 */
		@Override public void onStart() {
			super.onStart();

			if(optionsTile == null) {
				dismiss();
			}
		}

		@Override public void onStop() {
			super.onStop();
			optionsTile = null;
		}
	}
}
