/*
 * Builds and drives a launcher tile's thumbnail: a background image, an icon with a count badge,
 * and an optional TV badge. A factory inflates one of three layouts by tile type and looks up the
 * child views. setTint and setItem feed colors into updateColors, which rebuilds the background as
 * an alert drawable. bindNotification sets the icon and count text, and while the count is visible
 * the background pulses and the icon wobbles on a repeating delayed post. Icon and badge sizes
 * come from the measured width, and relayout and setIconSizeLevel recompute them.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.display.RoundRectDrawable;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.view.AnimateTextView;

public class TileThumbnail extends RelativeLayout {
	private ImageView bgImage, tvImage;
	private ImageView icon;
	private AnimateTextView countView;
	private ViewGroup iconLayout;
	private AppInfo item;
	private boolean notiAlertActive;
	private boolean darkTheme;
	private int colorIndex;
	private int tileType = 0;
	private boolean opaqueColor = false;
	private int iconSizeLevel;
	private Object key;

	protected boolean forcePressing;

	/**
	 * Loads a fresh wobble animation on each run. When it ends, it reposts itself after 2000 ms
	 * while the alert is still active, the count is visible and the activeNotiAlert setting
	 * (default true) is on, so clearing notiAlertActive ends the loop after the current wobble.
	 */
	private Runnable wobbleRunnable = new Runnable() {
		public void run() {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.wobble);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (notiAlertActive && isCountVisible() && AppSettings.getBoolean(getContext(), "activeNotiAlert", true)) {
						scheduleWobble(2000);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			icon.startAnimation(anim);
		}
	};

	public TileThumbnail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Casts whatever background bgImage holds; callers check for null because no background exists
	 * before one is set.
	 */
	private PulseLayerDrawable getNotiAlertDrawable() {
		return (PulseLayerDrawable) bgImage.getBackground();
	}

	private boolean isCountVisible() {
		return countView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Tile type 1 picks the contact layout, 2 the badge layout, and 0 or any other value the plain
	 * one. The root of each layout must be a TileThumbnail for the cast, and the stored type later
	 * drives sizing and tinting branches.
	 */
	public static TileThumbnail createThumbnail(Context context, int tileType) {
		int resId;
		switch (tileType) {
			case 1:
				resId = R.layout.layout_tile_thumbnail_contact;
				break;
			case 2:
				resId = R.layout.layout_tile_thumbnail_badge;
				break;
			case 0:
			default:
				resId = R.layout.layout_tile_thumbnail;
				break;
		}

		TileThumbnail view = (TileThumbnail) View.inflate(context, resId, null);
		view.tileType = tileType;
		view.initViews();
		return view;
	}

	private boolean startActivityIntent(Intent intent) {
		return CommonUtils.startActivityFromIntent(getContext(), intent, null);
	}

	public static void relayout(TileThumbnail view) {
		view.updateSizes();
	}

	private void initViews() {
		// dispatchDraw passes the left padding on to the highlight and background drawing.
		int padding = (int) BaseTile.getTileSpacing(getContext());
		setPadding(padding, padding, padding, padding);

		bgImage = findViewById(R.id.imageBg);
		iconLayout = findViewById(R.id.layoutIcon);
		icon = iconLayout.findViewById(R.id.icon);
		countView = iconLayout.findViewById(R.id.textCount);
		// The badge starts empty and gone, so isCountVisible stays false until bindNotification
		// gets a nonzero count.
		countView.setText(null);
		countView.setVisibility(GONE);
		BaseTile.setTextTypeface(countView);
	}

	private void scheduleWobble(long delay) {
		// Removing first keeps at most one pending wobble, so repeated starts do not stack.
		removeCallbacks(wobbleRunnable);
		postDelayed(wobbleRunnable, delay);
	}

	// compute margin for badge
	private int computeBadgeMargin(int targetSize) {
		// For example, a 200 px background with a 120 px icon gives 40. A negative result is
		// clamped to 0, and the result is capped by margin_for_badge.
		int margin = (bgImage.getWidth() - targetSize) / 2;
		return Math.min(getContext().getResources().getDimensionPixelSize(R.dimen.margin_for_badge), Math.max(0, margin));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
		super.onSizeChanged(w, h, oldWidth, oldHeight);
		// Posted rather than run at once, so the task runs after the current layout pass has
		// applied the new size.
		post(new TileThumbnailTask(this));
	}

	void resumeNotiAlert() {
		if (isCountVisible()) {
			PulseLayerDrawable pulse = getNotiAlertDrawable();
			if (pulse != null) pulse.startPulse(getContext());
			startNotiAlert();
		}
	}

	void pauseNotiAlert() {
		PulseLayerDrawable pulse = getNotiAlertDrawable();
		if (pulse != null) pulse.stopPulse();
		stopNotiAlert();
	}

	public void setForcePressingEffect(boolean enabled) {
		forcePressing = enabled;
	}

	public void setFullImage(Drawable icon) {
		bgImage.setImageDrawable(icon);
	}

	public void setIconSizeLevel(int level) {
		// An unchanged level skips the relayout.
		if (level != iconSizeLevel) {
			iconSizeLevel = level;
			updateSizes();
		}
	}

	// icon size of each tile adjusted by user preference
	private void updateSizes() {
		ViewGroup.LayoutParams lp = icon.getLayoutParams();
		float scale = 1.0f;
		// Levels 1 and 2 set the icon to 70% or 85% of the background width, so 200 px gives 140
		// or 170, and scale stays 1. Any other level multiplies icon_size by the iconSize percent,
		// then by tile width over standard tile size. For example, 48 px at 100% on a tile twice
		// the standard width gives 96 px.
		switch (iconSizeLevel) {
			case 1: {
				int newSize = bgImage.getWidth() * 70 / 100;
				lp.width = lp.height = newSize;
				break;
			}
			case 2: {
				int newSize = bgImage.getWidth() * 85 / 100;
				lp.width = lp.height = newSize;
				break;
			}
			default: {
				scale = (float) getWidth() / BaseTile.getTileSize(getContext());
				int newSize = (int) (getContext().getResources().getDimensionPixelSize(R.dimen.icon_size) * AppSettings.getInt(getContext(), "iconSize", 100) / 100 * scale);
				lp.height = newSize;
				lp.width = newSize;
				// Badge layouts center the icon with equal margins on all sides, and the cast
				// requires a FrameLayout parent.
				if (tileType == 2) {
					FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) lp;
					lp2.bottomMargin = lp2.rightMargin = lp2.topMargin = lp2.leftMargin = computeBadgeMargin(newSize);
				}
			}
		}
		iconLayout.updateViewLayout(icon, lp);

		// Plain tiles scale the count text like the icon. Contact tiles use the smaller of a third
		// of the width and text_normal. Badge tiles keep their text size.
		switch (tileType) {
			case 0:
				float fontSize = getContext().getResources().getDimensionPixelSize(R.dimen.text_large) * AppSettings.getInt(getContext(), "iconSize", 100) / 100 * scale;
				countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				break;
			case 1:
				fontSize = Math.min(getWidth() / 3, getContext().getResources().getDimensionPixelSize(R.dimen.text_normal));
				countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				break;
		}

		// Once added, the TV badge becomes a square a third of the tile width.
		if (tvImage != null) {
			lp = tvImage.getLayoutParams();
			lp.width = lp.height = getWidth() / 3;
			updateViewLayout(tvImage, lp);
		}
	}

	public void setItem(AppInfo item) {
		// Only the same instance skips the rebuild; a different but equal item still recolors.
		if (this.item != item) {
			this.item = item;
			updateColors();
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		invalidate();
	}

	public void bindNotification(Object sbnKey, Drawable targetIcon, int count, boolean isRemoteNoti,
								 Icon userIcon, Icon appIcon) {
		// Runs first so the key and visibility are set even when the count is zero.
		bindDrawable(sbnKey, targetIcon);

		PulseLayerDrawable pulse = getNotiAlertDrawable();
		// A zero count hides the badge, animating out only if it was showing, stops pulse and
		// wobble, and drops the hardware layer.
		if (count == 0) {
			if (countView.getVisibility() == VISIBLE) {
				countView.animateText(null, 150);
			} else countView.setText(null);
			countView.setVisibility(GONE);

			if (pulse != null) pulse.stopPulse();
			stopNotiAlert();

			setLayerType(LAYER_TYPE_NONE, null);
		} else {
			String text;
			// Counts over 99 show an ellipsis. Remote notifications with useNotiIcon on (default
			// true) show a marker string, for which a notification icon is set below. Otherwise
			// the number is shown.
			if (count > 99)
				text = "…";
			else if (isRemoteNoti && AppSettings.getBoolean(getContext(), "useNotiIcon", true)) {
				text = "█";
			} else text = Integer.toString(count);
			// Compared before animateText replaces the text, so the wobble starts only when the
			// shown text changes.
			boolean textChanged = !TextUtils.equals(countView.getText(), text);

			if (text.equals("█")) {
				// Assumes the count view here is a NotiCountView. Loading an Icon needs API 23, so
				// older versions use the bundled notification icon; on newer ones the app icon, if
				// given, also replaces the tile icon.
				NotiCountView nv = (NotiCountView) countView;
				if (Build.VERSION.SDK_INT >= 23) {
					nv.setNotiIcon(userIcon != null ? userIcon.loadDrawable(getContext()) : ContextCompat.getDrawable(getContext(), R.drawable.ic_notification));
					if (appIcon != null)
						icon.setImageDrawable(appIcon.loadDrawable(getContext()));
				} else nv.setNotiIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_notification));
			}

			countView.animateText(text, 150);

			// Must be visible before startNotiAlert, which checks isCountVisible.
			countView.setVisibility(VISIBLE);
			if (textChanged)
				startNotiAlert();

			if (pulse != null) {
				pulse.startPulse(getContext());
			}

			String notiMode = AppSettings.getTileBgEffect(getContext());
			// With tile effect "2" (tiles clear through to the wallpaper) the layer type stays as it is.
			if (!notiMode.equals("2")) {
				setLayerType(LAYER_TYPE_HARDWARE, null);
			}
		}
	}

	private void bindDrawable(Object key, Drawable drawable) {
		this.key = key;
		// A null key hides the tile but keeps its layout space, and the drawable is not applied.
		if (key != null) {
			icon.setImageDrawable(drawable);
			setVisibility(View.VISIBLE);
		} else setVisibility(View.INVISIBLE);
		// Only AppInfo keys change the TV badge, showing it when the folder flag is set.
		if (tvImage != null && key instanceof AppInfo) {
			tvImage.setVisibility(((AppInfo) key).hasFolderFlag() ? VISIBLE : INVISIBLE);
		}
	}

	private synchronized void startNotiAlert() {
		// The flag stops an alert that is already running from restarting. The first wobble comes
		// after a random delay under 2000 ms.
		if (!notiAlertActive && isCountVisible()) {
			notiAlertActive = true;
			scheduleWobble((long) (Math.random() * 2000));
		}
	}

	private synchronized void stopNotiAlert() {
		if (notiAlertActive) {
			notiAlertActive = false;
		}
		// The post is removed in every case, so no pending wobble fires after stopping. A wobble
		// already animating still finishes, but its end listener sees the cleared flag.
		removeCallbacks(wobbleRunnable);
	}

	private void updateColors() {
		Context context = getContext();
		Drawable bg;
		// Without an item the color is 0, and the tint checks pick the path.
		int bgColor = item != null ? item.resolveThemeColor(getContext()) : 0;
		int alertColor;

		// The item color fills the tile only when it is tintable and forceAppColor is set. Corners
		// follow BaseTile.roundEnabled, and opacity comes from the color's alpha.
		if (AlertBackgroundLayout.isTintable(context, bgColor) && AppSettings.getBooleanPref(context, "forceAppColor", false)) {
			if (BaseTile.roundEnabled)
				bg = new RoundRectDrawable(bgColor, BaseTile.cornerRadius);
			else bg = new ColorDrawable(bgColor);

			opaqueColor = (Color.alpha(bgColor) == 255);
			int iconColor = BaseTile.getTextColor(context, colorIndex) | 0xFF000000;
			// translucent alert color derived from the text color
			alertColor = iconColor & 0x50ffffff;
		} else {
			bg = BaseTile.getBackgroundDrawable(context, darkTheme, colorIndex);
			opaqueColor = BaseTile.isOpaqueBackground(context, darkTheme, colorIndex);
			// Otherwise the themed background is used. The alert color is the item color when
			// tintable, else the same translucent text color as above.
			alertColor = AlertBackgroundLayout.isTintable(context, bgColor) ? bgColor : (BaseTile.getTextColor(context, colorIndex) | 0xFF000000) & 0x50ffffff;
		}

		CommonUtils.setViewBackground(bgImage, AlertBackgroundLayout.createAlertDrawable(bg, alertColor));

		// The background was just replaced, so the pulse restarts on the new drawable when a count
		// is showing.
		PulseLayerDrawable pulse = getNotiAlertDrawable();
		if (isCountVisible()) {
			if (pulse != null) pulse.startPulse(getContext());
			startNotiAlert();
		} else {
			if (pulse != null) {
				pulse.stopPulse();
			}
			stopNotiAlert();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Shadow and press highlight are drawn under the children and drawBackground over them.
		// Opaque color fills skip the highlight.
		if (BaseTile.shadowEnabled) {
			ViewEffects.drawShadow(canvas, bgImage);
		}
		if (!opaqueColor) ViewEffects.drawPressHighlight(canvas, bgImage, getPaddingLeft());
		super.dispatchDraw(canvas);
		ViewEffects.drawBackground(canvas, this, getPaddingLeft());
	}

	public void setTint(boolean darkTheme, int colorIndex) {
		this.darkTheme = darkTheme;
		this.colorIndex = colorIndex;

		Context context = getContext();
		if (tvImage != null) {
			int tintColor = BaseTile.getTextColor(context, colorIndex);
			tvImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		int iconColor = BaseTile.getIconColorFilter(context, colorIndex);
		icon.setColorFilter(iconColor);

		if (tileType != 2) {
			countView.setTextColor(BaseTile.getTextColor(context, colorIndex));
		}

		updateColors();
	}

	protected void setPressedScale(boolean pressing) {
		// Enlarges only the icon layout, by 15% while pressed.
		float scale = pressing ? 1.15f : 1f;
		this.iconLayout.setScaleX(scale);
		this.iconLayout.setScaleY(scale);
	}

	public Object getKey() {
		return key;
	}

	public void addTvBadge() {
		ImageView view = new ImageView(getContext());
		view.setVisibility(INVISIBLE);
		view.setImageResource(R.drawable.ic_tv);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int padding = (int) CommonUtils.dpToPx(getContext(), 3);
		view.setPadding(padding, padding, padding, padding);
		// Starts invisible at a quarter of the standard tile size; bindDrawable shows it for
		// folder items, and updateSizes resizes it to a third of the actual width.
		int size = BaseTile.getTileSize(getContext()) / 4;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		addView(view, lp);
		tvImage = view;
	}

	public boolean launchIntent(Intent intent) {
		return startActivityIntent(intent);
	}

	public void launchItem() {
		if (item == null) return;

		// Requires the context to be MainActivity. Items with app info launch their parsed intent
		// through a page launch animation; others slide in the folder page for their package key.
		MainActivity parentActivity = (MainActivity) getContext();
		if (item.hasAppInfo()) {
			Intent intent = LauncherCompat.getInstance().parseLaunchIntent(item.getPackageKey());
			parentActivity.animatePageLaunch(this, new IntentLaunchTask(this, intent), true);
		} else {
			parentActivity.slideInPage(this, parentActivity.getFolderPage(item.getPackageKey()));
		}
	}
}
