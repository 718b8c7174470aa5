/*
 * A home-screen tile view that shows one of three children at a time (an icon block with a count
 * badge and dot, a notification text, or a full image that can marquee-scroll) and cycles between
 * them with randomly chosen slide or 3D-flip swaps. `bind` must run first: it looks up the child
 * views, reads the `BaseTile` settings holder and the `TileData` source, and applies layout and
 * style. After that, `onAttach`, `onDetach`, `onHide` and the `MainActivity` page lifecycle
 * listener call `updateNotiState`, which posts `refreshRunnable` on this view's handler to
 * alternate the visible child every few seconds. The `pendingRefresh`, `paused` and `resumed`
 * flags decide whether a refresh is deferred, skipped or animated.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.display.FlipXAnimation;
import app.display.FlipYAnimation;

import com.ss.view.MarqueeImageView;

public class SquareTileView extends AlertBackgroundLayout implements
		PageViewNode {

	/**
	 * Source of the full image. `updateFullImage` reads `getImage` and stores `isAnimated` in
	 * `fullImageReady`. `startMarquee` uses `isLoaded` to choose a slow endless scroll, and
	 * `onDetach` calls `recycle`.
	 */
	interface ImageFactory {

		boolean isAnimated();

		void reload();

		boolean isLoaded();

		void recycle();

		Drawable getImage();

	}

	/**
	 * Per-tile content and flags read on every refresh; the view never caches the returned icons,
	 * text or counts.
	 */
	interface TileData {

		/**
		 *
		 * @return The noti small icon
		 */
		Icon getNotiSmallIcon();

		Icon getNotiLargeIcon();

		int getNotiCount();

		boolean isBadgeShown();

		boolean isNotiDisabled();

		boolean isHomeEnabled();

		/**
		 * Prefer to use noti icon over number
		 */
		boolean isNotiIconPreferred();

		boolean isTvIcon();

		Drawable getBubbleIcon();

		int getPrimaryColor();

		CharSequence getNotiText();

		Drawable getIcon();

		CharSequence getLabel();

		boolean isSquareLayout();

		ImageFactory getFullImageFactory();
	}

	private ViewGroup layoutIcon;
	private ImageView iconView;
	private NotiCountView notiCountView;
	private TextView labelView;
	private TextView notiView;

	private ImageView dotView;

	private MarqueeImageView fullImageView;

	/**
	 * Taken from `tileData` in `bind`; it is null when the tile has no full image, and then
	 * `updateFullImage` only stops the marquee.
	 */
	private ImageFactory imageFactory;

	private TileData tileData;

	private ImageView tvIconView;
	/**
	 * Set by `setTvIconEnabled`; `onAttach` shows `tvIconView` only when this flag and
	 * `tileData.isTvIcon()` are both true.
	 */
	private boolean tvIconEnabled;

	/**
	 * Settings holder that supplies sizes, style, compact mode and the tile's width and height; it
	 * is set in `bind` and dereferenced by nearly every method.
	 */
	private BaseTile homeSettings;



	/**
	 * Read from the "longPressDot" setting in `bind`; when false, `updateDot` keeps the dot hidden
	 * whatever bubble icon the data offers.
	 */
	private boolean longPressDot;

	/**
	 * Copy of `imageFactory.isAnimated()` taken in `updateFullImage`; `hasCustomBackground`
	 * requires it.
	 */
	private boolean fullImageReady;

	/**
	 * Set by `setEnabledState`; while true, `updateFullImage` wraps the image in a negative-inset
	 * drawable and the icon block is scaled up.
	 */
	private boolean scaledDown = false;

	/**
	 * Set by `onDetach` when it has to wait for a running swap or an icon-first transition;
	 * `animationEndListener` checks it when the swap ends and finishes the detach work.
	 */
	private boolean pendingRefresh;

	/**
	 * Set by `pauseRefresh` and cleared by `resumeRefresh`; while set, `needsRefresh` returns
	 * false and `updateNotiState` does not run the refresh inline.
	 */
	private boolean paused;

	/**
	 * True between the page listener's `onShown` and `onHidden`; it picks whether the swaps
	 * started by the refresh and detach paths animate.
	 */
	private boolean resumed;

	/**
	 * Guarded by the synchronized wobble methods so that only one wobble chain is scheduled; the
	 * repeating chain ends once this is false.
	 */
	private boolean wobbleScheduled;

	public SquareTileView(Context context) {
		// One of four layouts is chosen from two static switches (count badge on or off, round
		// corners on or off), so every tile built afterwards gets the layout matching the settings
		// at construction time.
		super(context,
				inflate(
						context,
						BaseTile.showCountOnBadge ? (
								BaseTile.roundEnabled ?
										R.layout.layout_tile_general_badge_r :
										R.layout.layout_tile_general_badge
						) :
								(
										BaseTile.roundEnabled ?
												R.layout.layout_tile_general_r :
												R.layout.layout_tile_general
								)
						, null));
	}

	/**
	 * Lets the notification text use as many lines as fit, minus four lines of headroom, with at
	 * least three. Example: a height of 400 and a text size of 40 give 400/40 − 4 = 6 lines; a
	 * height of 200 gives 1, which is raised to 3.
	 */
	private void updateMaxLines() {
		int lineHeight = (int) notiView.getTextSize();
		int height = getHeight();

		int lines = Math.max(3, height / lineHeight - 4);
		notiView.setMaxLines(lines);
	}

	/**
	 * Clear animations on view and transitions between views
	 */
	private void clearAllAnimations() {
		// Clears the tile-level flip as well as each child's slide or hold, so that a new swap
		// never overlaps the phases of one still running.
		clearAnimation();
		layoutIcon.clearAnimation();
		notiView.clearAnimation();
		fullImageView.clearAnimation();
	}

	/**
	 * For ids 0 to 3, the incoming child slides in from one edge. Ids 0 and 3 move vertically and
	 * ids 1 and 2 move horizontally. Any other id gives an alpha 0→0 animation that keeps the
	 * child invisible for the whole duration, until the flip's midpoint clears it.
	 */
	private Animation createEnterAnimation(int id, long duration) {
		Animation a;
		switch (id) {
		case 0:
			// From below
			a = new TranslateAnimation(0, 0, getHeight(), 0);
			a.setInterpolator(CommonUtils.getInterpolator());
			break;
		case 1:
			// From left
			a = new TranslateAnimation(-getWidth(), 0, 0, 0);
			a.setInterpolator(CommonUtils.getInterpolator());
			break;
		case 2:
			// From right
			a = new TranslateAnimation(getWidth(), 0, 0, 0);
			a.setInterpolator(CommonUtils.getInterpolator());
			break;
		case 3:
			// From above
			a = new TranslateAnimation(0, 0, -getHeight(), 0);
			a.setInterpolator(CommonUtils.getInterpolator());
			break;
		default:
			a = new AlphaAnimation(0, 0);
			break;
		}

		a.setDuration(duration);
		return a;
	}

	/**
	 * Mirror of `createEnterAnimation` for the outgoing child. For a given id, both views move in
	 * the same direction (id 0: the new view rises from below while the old one leaves through the
	 * top). Other ids hold the old view at full alpha, so it stays drawn during the first flip
	 * half.
	 */
	private Animation createExitAnimation(int id, long duration) {
		Animation a;
		switch (id) {
		case 0:
			// To top
			a = new TranslateAnimation(0, 0, 0, -getHeight());
			a.setInterpolator(CommonUtils.getInterpolator());
			break;
		case 1:
			// To right
			a = new TranslateAnimation(0, getWidth(), 0, 0);
			a.setInterpolator(CommonUtils.getInterpolator());
			break;
		case 2:
			// To left
			a = new TranslateAnimation(0, -getWidth(), 0, 0);
			a.setInterpolator(CommonUtils.getInterpolator());
			break;
		case 3:
			// To bottom
			a = new TranslateAnimation(0, 0, 0, getHeight());
			a.setInterpolator(CommonUtils.getInterpolator());
			break;
		default:
			a = new AlphaAnimation(1, 1);
			break;
		}

		a.setDuration(duration);
		return a;
	}

	/**
	 * Two-phase flip of the whole tile about its horizontal centre line. The first half turns
	 * 0→degrees and shrinks to 0.85, showing the outgoing child. When it ends, the child holds are
	 * cleared, which reveals the new child, and a second half turns −degrees→0 with an overshoot
	 * while growing back. Each half lasts duration/2, so 2000 ms gives two 1000 ms phases.
	 */
	private Animation createRotateAnimation(final float degrees, final View v,
                                            final View old, final long duration) {
		AnimationSet set = new AnimationSet(false);
		final FlipXAnimation r1 = new FlipXAnimation(0f, degrees, getWidth() / 2f,
				getHeight() / 2f, 0, false);
		r1.setCameraDistance(getContext(), -8);
		r1.setInterpolator(new AccelerateInterpolator(4f));
		r1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removing the enter hold makes the new child visible, and removing the exit
				// animation lets the INVISIBLE old child stop being drawn, exactly when the tile
				// is edge-on.
				v.clearAnimation();
				if (old != null)
					old.clearAnimation();
				AnimationSet set1 = new AnimationSet(false);
				FlipXAnimation r2 = new FlipXAnimation(-degrees, 0f,
						getWidth() / 2f, getHeight() / 2f, 0, false);
				r2.setCameraDistance(getContext(), -8);
				r2.setInterpolator(new OvershootInterpolator());
				set1.addAnimation(r2);
				ScaleAnimation s = new ScaleAnimation(0.85f, 1, 0.85f, 1,
						getWidth() / 2f, getHeight() / 2f);
				s.setInterpolator(new DecelerateInterpolator(3f));

				set1.addAnimation(s);
				set1.setDuration(duration / 2);
				// Only the second phase reports to `animationEndListener`, so any deferred detach
				// runs after the whole flip has finished.
				set1.setAnimationListener(animationEndListener);
				startAnimation(set1);
			}

		});
		set.addAnimation(r1);
		ScaleAnimation s = new ScaleAnimation(1, 0.85f, 1, 0.85f,
				getWidth() / 2f, getHeight() / 2f);
		s.setInterpolator(new AccelerateInterpolator(3f));
		set.addAnimation(s);
		set.setDuration(duration / 2);
		return set;
	}

	/**
	 * Same two-phase scheme as `createRotateAnimation`, but it flips about the vertical centre
	 * line using `FlipYAnimation`.
	 */
	private Animation createFlipAnimation(final float degrees, final View v,
										  final View old, final long duration) {
		AnimationSet set = new AnimationSet(false);
		final FlipYAnimation r1 = new FlipYAnimation(0f, degrees,
				getWidth() / 2f, getHeight() / 2f, 0, false);
		r1.setCameraDistance(getContext(), -8);
		r1.setInterpolator(new AccelerateInterpolator(4f));
		r1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.clearAnimation();
				if (old != null)
					old.clearAnimation();
				AnimationSet set1 = new AnimationSet(false);
				FlipYAnimation r2 = new FlipYAnimation(-degrees, 0f,
						getWidth() / 2f, getHeight() / 2f, 0, false);
				r2.setCameraDistance(getContext(), -8);
				r2.setInterpolator(new OvershootInterpolator());
				set1.addAnimation(r2);
				ScaleAnimation s = new ScaleAnimation(0.85f, 1, 0.85f, 1,
						getWidth() / 2f, getHeight() / 2f);
				s.setInterpolator(new DecelerateInterpolator(3f));

				set1.addAnimation(s);
				set1.setDuration(duration / 2);
				set1.setAnimationListener(animationEndListener);
				startAnimation(set1);
			}

		});
		set.addAnimation(r1);
		ScaleAnimation s = new ScaleAnimation(1, 0.85f, 1, 0.85f,
				getWidth() / 2f, getHeight() / 2f);
		s.setInterpolator(new AccelerateInterpolator(3f));
		set.addAnimation(s);
		set.setDuration(duration / 2);
		return set;
	}

	/**
	 * Largest square that fits the drawn tile, less the spacing on both sides. Example: a drawn
	 * size of 200×180 with a spacing of 8 gives 180 − 16 = 164. The spacing is cast to int before
	 * it is doubled.
	 */
	private int computeIconSize(int orientation, int columnCount) {
		int iconSizeIndex = BaseTile.getTileSize(getContext());
		return Math.min(
				homeSettings.getDrawnWidth(iconSizeIndex, orientation, columnCount),
				homeSettings.getDrawnHeight(iconSizeIndex, orientation, columnCount))
				- (int) BaseTile.getTileSpacing(getContext()) * 2;
	}

	/**
	 * One step of the child rotation, run on this view's handler. It moves to the next child the
	 * state allows and then posts itself again. The early returns stop the cycle until
	 * `updateNotiState`, `onShown`, `onAttach` or `resumeRefresh` posts it again.
	 */
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			// Drops any other pending copy of this runnable so that only one cycle is queued,
			// whichever path triggered it.
			removeCallbacks(this);
			boolean animated = resumed;

			// From the notification text, it returns to the full image when one is loaded, and
			// otherwise to the icon.
			if (notiView.getVisibility() == View.VISIBLE) {
				if (fullImageView.getDrawable() == null) {
					showIcon(animated, 2000);
				} else {
					showFullImage(animated, 2000);
				}
			} else {
				if (layoutIcon.getVisibility() == VISIBLE) {
					if (TextUtils.isEmpty(notiView.getText())
							|| homeSettings.isCompact(BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext()))) {
						if (fullImageView.getDrawable() == null) {
							return;
						}
						// Icon to image
						showFullImage(animated, 2000);
					} else {
						// Icon to noti
						showNotiLabel(animated, 2000);
					}
				} else {
					// Only triggered when the full image is active
					if (fullImageView.getVisibility() != VISIBLE) {
						return;
					}
					// From the full image it goes back to the icon while the badge is visible (the
					// condition `isAnimating` checks) or when home is disabled. Otherwise it moves
					// to the text, unless the text is empty or the tile is compact.
					if (isAnimating() || !tileData.isHomeEnabled()) {
						showIcon(animated, 2000);
					} else {
						if (TextUtils.isEmpty(notiView.getText())
								|| homeSettings.isCompact(BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext()))) {
							return;
						}
						// Image to noti
						showNotiLabel(animated, 2000);
					}
				}
			}

			// Schedule refresh
			postDelayed(this, nextRefreshDelay());
		}
	};

	/**
	 * Whether cycling is worthwhile: either there is text room to show it (non-empty text on a
	 * non-compact tile), or there is a full image to alternate with the icon because the badge is
	 * visible or home is disabled.
	 */
	private boolean needsRefresh() {
		if (paused) {
			return false;
		}
		return (!TextUtils.isEmpty(notiView.getText())
				&& !homeSettings.isCompact(BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext())))
			|| (
					fullImageView.getDrawable() != null
				&& (isAnimating() || !tileData.isHomeEnabled()));
	}

	/**
	 * Attached to the final phase of every swap. A detach that was deferred because a swap was
	 * running is completed here.
	 */
	private Animation.AnimationListener animationEndListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (pendingRefresh) {
				// With no notifications left and the icon hidden, it swaps back to the icon first.
				// `pendingRefresh` stays set, so the end of that swap comes back here, finds the
				// icon visible and calls `onDetach`.
				if (tileData.getNotiCount() == 0 && layoutIcon.getVisibility() != VISIBLE) {
					// Switch back to the icon
					removeCallbacks(refreshRunnable);
					showIcon(resumed, 666);
				} else {
					onDetach();
				}
			}
		}

	};

	/**
	 * Registered with `MainActivity` in `onAttachedToWindow`. It restarts pulse, wobble and
	 * marquee when the page is shown, and stops them and the refresh cycle when it is hidden.
	 */
	private MainActivity.PageLifecycle activityListener = new MainActivity.PageLifecycle() {

		@Override
		public void onShown() {
			resumed = true;

			removeCallbacks(refreshRunnable);

			boolean animated = true;
			// While the badge is visible, it restarts the alert effects and, unless a deferred
			// detach is pending, swaps to the icon or the text right away with a 1000 ms
			// animation.
			if (isAnimating()) {
				PulseLayerDrawable l = getNotiAlertDrawable();
				if (l != null) {
					l.startPulse(getContext());
				}
				startWobbleIfNeeded();
				if (!pendingRefresh) {
					if (TextUtils.isEmpty(notiView.getText())
							|| homeSettings.isCompact(BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext()))) {
						showIcon(animated, 1000);
					} else {
						// Noti
						showNotiLabel(animated, 1000);
					}
				}
			}
			if (fullImageView.getVisibility() == VISIBLE
					&& !tileData.isSquareLayout()) {
				startMarquee();
			}

			// Refresh if needed
			if (needsRefresh()) {
				// A third of the usual delay, so the first change after the page appears comes
				// sooner (for example about 1250 to 2083 ms instead of 3750 to 6250).
				postDelayed(refreshRunnable, nextRefreshDelay() / 3);
			}
		}

		@Override
		public void onHidden() {
			resumed = false;

			fullImageView.stopMarquee();
			PulseLayerDrawable l = getNotiAlertDrawable();
			if (l != null) {
				l.stopPulse();
			}
			stopWobble();

			// Cancel refresh
			removeCallbacks(refreshRunnable);
		}
	};

	/**
	 * A random wait of 3750 to 6250 ms, raised to 8000 ms when the image marquee runs its 5000 ms
	 * pass plus 3000 ms of margin. Without a marquee, the second term is 3000 and always loses to
	 * the random one.
	 */
	private long nextRefreshDelay() {
		return Math.max((long) (5000 * Math.random() / 2) + 3750L, getMarqueeDuration() + 2000 + 1000);
	}

	/**
	 * Example: a base size of 48 px with an "iconSize" of 120 gives 48×120/100 = 57, which becomes
	 * 28 on a compact tile through integer halving.
	 */
	private int labelTextSize(int orientation, int columnCount) {
		int l = getContext().getResources().getDimensionPixelSize(
				R.dimen.text_large) * AppSettings.getInt(getContext(), "iconSize", 100) / 100;
		if (homeSettings.isCompact(orientation, columnCount)) {
			l /= 2;
		}
		return l;
	}

	/**
	 * Half the room left around the icon, clamped to the range from 0 to the badge margin
	 * dimension. Example: a computed size of 164, an icon of 120 and a dimension of 16 give
	 * min(16, 22) = 16; an icon larger than 164 gives 0.
	 */
	private int badgeMargin(int iconSize, int orientation, int columnCount) {
		int margin = (computeIconSize(orientation, columnCount)
				- iconSize) / 2;
		margin = Math.min(getContext().getResources().getDimensionPixelSize(
				R.dimen.margin_for_badge), Math.max(0, margin));
		return margin;
	}

	/**
	 * Only non-square layouts whose image is wider than its view scroll, and each pass is 5000 ms.
	 */
	private long getMarqueeDuration() {
		if (tileData.isSquareLayout() || !fullImageView.canScroll()) {
			// No marquee
			return 0;
		}
		return 5000;
	}

	/**
	 * Priority order when deciding which child's animation `onDetach` waits on: the full image,
	 * then the text, and otherwise the icon block.
	 */
	private View getVisibleComponent() {
		if (fullImageView != null
				&& fullImageView.getVisibility() == VISIBLE) {
			return fullImageView;
		} else if (notiView != null
				&& notiView.getVisibility() == VISIBLE) {
			return notiView;
		} else {
			return layoutIcon;
		}
	}

	/**
	 * All three `show` methods share one pattern. They make the target child VISIBLE, clear
	 * running swaps, mark the previously visible child INVISIBLE, then animate. `ViewGroup` still
	 * draws an INVISIBLE child while it has an animation attached, which is what keeps the old
	 * child on screen during the exit.
	 */
	private void showFullImage(boolean animated, long duration) {
		if (fullImageView.getVisibility() != VISIBLE) {
			fullImageView.setVisibility(VISIBLE);
			clearAllAnimations();
			// With home disabled, the image is only a passing state, so any running scroll is
			// stopped rather than resumed.
			if (!tileData.isHomeEnabled()) {
				fullImageView.stopMarquee();
			}

			View old = null;
			if (layoutIcon.getVisibility() == VISIBLE) {
				old = layoutIcon;
			} else if (notiView.getVisibility() == VISIBLE) {
				old = notiView;
			}
			if (old != null) {
				old.setVisibility(INVISIBLE);
			}
			if (animated) {
				animateSwap(fullImageView, old, duration);
			}
		}
		if (fullImageView.getDrawable() != null
				&& !tileData.isSquareLayout()
				&& fullImageView.canScroll()) {
			// Started after `duration`, so the scroll begins once the swap animation has had time
			// to finish; this also runs when the image was already visible.
			postDelayed(this::startMarquee, duration);
		} else {
			fullImageView.stopMarquee();
		}
	}

	private void showIcon(boolean animated, long duration) {
		if (layoutIcon.getVisibility() != VISIBLE) {
			layoutIcon.setVisibility(VISIBLE);
			clearAllAnimations();

			View old = null;
			if (notiView.getVisibility() == VISIBLE) {
				old = notiView;
			} else if (fullImageView.getVisibility() == VISIBLE) {
				old = fullImageView;
			}
			if (old != null) {
				old.setVisibility(INVISIBLE);
			}
			if (animated) {
				animateSwap(layoutIcon, old, duration);
			}
		}
	}

	private void showNotiLabel(boolean animated, long duration) {
		if (notiView.getVisibility() != VISIBLE) {
			notiView.setVisibility(VISIBLE);
			clearAllAnimations();

			View old = null;
			if (layoutIcon.getVisibility() == VISIBLE) {
				old = layoutIcon;
			} else if (fullImageView.getVisibility() == VISIBLE) {
				old = fullImageView;
			}
			if (old != null) {
				old.setVisibility(INVISIBLE);
			}
			if (animated) {
				animateSwap(notiView, old, duration);
			}
		}
	}

	/**
	 * When home is enabled and the image has not finished loading, it scrolls endlessly at a slow
	 * 48000 ms per pass. Otherwise it makes one pass of `getMarqueeDuration`, which is 0 for
	 * square layouts.
	 */
	private void startMarquee() {
		if (!fullImageView.canScroll()) {
			return;
		}
		if (fullImageView.isAnimating()) {
			return;
		}
		if (tileData.isHomeEnabled() && imageFactory != null && !imageFactory.isLoaded()) {
			fullImageView.startMarquee(48000, 0).setRepeatCount(Animation.INFINITE);
		} else {
			fullImageView.startMarquee(getMarqueeDuration(), 0);
		}
	}

	/**
	 * Start wobble animation
	 */
	private synchronized void startWobbleIfNeeded() {
		// The first wobble is delayed randomly by 0 to 2000 ms; later ones chain from the end of
		// the previous wobble.
		if (!wobbleScheduled && isAnimating()) {
			wobbleScheduled = true;
			scheduleWobble((long) (Math.random() * 2000));
		}
	}

	private Runnable wobbleRunnable = new Runnable() {

		@Override
		public void run() {
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wobble);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// It chains another wobble 2000 ms after each one ends, but only while the
					// flag is still set, the badge is visible and the "activeNotiAlert" setting is
					// on; otherwise the chain stops on its own.
					if (wobbleScheduled
							&& isAnimating() && AppSettings.getBoolean(getContext(), "activeNotiAlert", true)) {
						scheduleWobble(2000);
					}
				}

			});
			iconView.startAnimation(animation);
		}

	};

	/**
	 * Removing the pending post first keeps at most one wobble queued.
	 */
	private void scheduleWobble(long delay) {
		removeCallbacks(wobbleRunnable);
		postDelayed(wobbleRunnable, delay);
	}

	/**
	 * Picks a random swap style and starts it. Nothing animates while the tile itself is not
	 * VISIBLE; the children have then already been switched without motion.
	 */
	private void animateSwap(View v, View old, long duration) {
		if (getVisibility() != VISIBLE) {
			return;
		}
		// `id` is uniform over 0 to 9999; taking it modulo 12 or 4 gives the style, and only 0 to
		// 3 are used unless the gated "moreLiveAni" setting is on.
		int id = (int) (10000 * Math.random());

		int animations;
		if (AppSettings.getGatedBoolean(getContext(), "moreLiveAni", true, false)) {
			animations = 12;
		} else {
			animations = 4;
		}

		id %= animations;

		// Tall tiles (width×2 ≤ height) are forced to an odd id and wide tiles to an even one.
		// From 4 to 11, odd ids flip about the vertical axis and even ids about the horizontal
		// axis. Example: id 6 on a tall tile becomes 7, and id 1 on a wide tile becomes 0.
		if (homeSettings.getWidth() * 2 <= homeSettings.getHeight()) {
			if (id % 2 == 0) {
				id++;
			}
		} else if (homeSettings.getHeight() * 2 <= homeSettings.getWidth()) {
			if (id % 2 == 1) {
				id--;
			}
		}


		// For ids 4 to 11, these are only the alpha holds; the visible motion is the tile-level
		// animation started below.
		Animation enter = createEnterAnimation(id, duration);
		v.startAnimation(enter);

		if (old != null) {
			Animation exit = createExitAnimation(id, duration);
			old.startAnimation(exit);
		}
		AccelerateInterpolator interpolator;
		TranslateAnimation a;
		switch (id) {
		case 4:
			// Flip around the horizontal axis
			Animation a4 = createRotateAnimation(90, v, old, duration);
			startAnimation(a4);
			break;
		case 5:
			// Flip around the vertical axis
			Animation a5 = createFlipAnimation(90, v, old, duration);
			startAnimation(a5);
			break;
		case 6:
			// Flip around the horizontal axis, reversed
			Animation a6 = createRotateAnimation(-90, v, old, duration);
			startAnimation(a6);
			break;
		case 7:
			// Flip around the vertical axis, reversed
			Animation a7 = createFlipAnimation(-90, v, old, duration);
			startAnimation(a7);
			break;
		// Unlike 4 to 7, these styles hinge the flip on one edge and combine it with a half-tile
		// slide. In the second phase, the pivot moves to the opposite edge so the new content
		// swings back into place.
		case 8:
			// Flip over the bottom edge while sliding up
			AnimationSet set8 = new AnimationSet(false);
			FlipXAnimation flip8 = new FlipXAnimation(0, 90f, getWidth() / 2f,
					getHeight(), 0, false);
			flip8.setCameraDistance(getContext(), -8);
			flip8.setInterpolator(new AccelerateInterpolator(4f));
			flip8.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					v.clearAnimation();
					if (old != null) {
						old.clearAnimation();
					}
					AnimationSet set8 = new AnimationSet(false);
					FlipXAnimation flip2 = new FlipXAnimation(-90f, 0,
							getWidth() / 2f, 0, 0, false);
					flip2.setCameraDistance(getContext(), -8);
					flip2.setInterpolator(new DecelerateInterpolator(4f));
					set8.addAnimation(flip2);

					TranslateAnimation a = new TranslateAnimation(0, 0, getHeight() / 2f, 0);
					a.setInterpolator(new DecelerateInterpolator(3));
					set8.addAnimation(a);

					set8.setDuration(duration / 2);
					set8.setAnimationListener(animationEndListener);
					startAnimation(set8);
				}

			});
			set8.addAnimation(flip8);

			a = new TranslateAnimation(0, 0, 0, -getHeight() / 2f);
			interpolator = new AccelerateInterpolator(3);

			a.setInterpolator(interpolator);
			set8.addAnimation(a);

			set8.setDuration(duration / 2);
			startAnimation(set8);
			break;
		case 9:
			// Flip over the left edge while sliding right
			AnimationSet set9 = new AnimationSet(false);
			FlipYAnimation flip9 = new FlipYAnimation(0, 90f, 0,
					getHeight() / 2f, 0, false);
			flip9.setCameraDistance(getContext(), -8);
			flip9.setInterpolator(new AccelerateInterpolator(4f));
			flip9.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					v.clearAnimation();
					if (old != null) {
						old.clearAnimation();
					}
					AnimationSet set9 = new AnimationSet(false);
					FlipYAnimation flip2 = new FlipYAnimation(-90f, 0,
							getWidth(), getHeight() / 2f, 0, false);
					flip2.setCameraDistance(getContext(), -8);
					flip2.setInterpolator(new DecelerateInterpolator(4f));
					set9.addAnimation(flip2);

					TranslateAnimation a = new TranslateAnimation(-getWidth() / 2f, 0, 0, 0);
					a.setInterpolator(new DecelerateInterpolator(3));
					set9.addAnimation(a);

					set9.setDuration(duration / 2);
					set9.setAnimationListener(animationEndListener);
					startAnimation(set9);
				}

			});
			set9.addAnimation(flip9);

			a = new TranslateAnimation(0, getWidth() / 2f, 0, 0);
			interpolator = new AccelerateInterpolator(3);

			a.setInterpolator(interpolator);
			set9.addAnimation(a);

			set9.setDuration(duration / 2);
			startAnimation(set9);
			break;
		case 10:
			// Flip over the top edge while sliding down
			AnimationSet set10 = new AnimationSet(false);
			FlipXAnimation flip10 = new FlipXAnimation(0, -90f, getWidth() / 2f,
					0, 0, false);
			flip10.setCameraDistance(getContext(), -8);
			flip10.setInterpolator(new AccelerateInterpolator(4f));
			flip10.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					v.clearAnimation();
					if (old != null) {
						old.clearAnimation();
					}
					AnimationSet set10 = new AnimationSet(false);
					FlipXAnimation flip2 = new FlipXAnimation(90f, 0,
							getWidth() / 2f, getHeight(), 0, false);
					flip2.setCameraDistance(getContext(), -8);
					flip2.setInterpolator(new DecelerateInterpolator(4f));
					set10.addAnimation(flip2);

					TranslateAnimation a = new TranslateAnimation(0, 0, -getHeight() / 2f, 0);
					a.setInterpolator(new DecelerateInterpolator(3));
					set10.addAnimation(a);

					set10.setDuration(duration / 2);
					set10.setAnimationListener(animationEndListener);
					startAnimation(set10);
				}

			});
			set10.addAnimation(flip10);

			a = new TranslateAnimation(0, 0, 0, getHeight() / 2f);
			a.setInterpolator(new AccelerateInterpolator(3));
			set10.addAnimation(a);

			set10.setDuration(duration / 2);
			startAnimation(set10);
			break;
		case 11:
			// Flip over the right edge while sliding left
			AnimationSet set11 = new AnimationSet(false);
			FlipYAnimation flip11 = new FlipYAnimation(0, -90f, getWidth(),
					getHeight() / 2f, 0, false);
			flip11.setCameraDistance(getContext(), -8);
			flip11.setInterpolator(new AccelerateInterpolator(4f));
			flip11.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					v.clearAnimation();
					if (old != null) {
						old.clearAnimation();
					}
					AnimationSet set11 = new AnimationSet(false);
					FlipYAnimation flip2 = new FlipYAnimation(90f, 0, 0,
							getHeight() / 2f, 0, false);
					flip2.setCameraDistance(getContext(), -8);
					flip2.setInterpolator(new DecelerateInterpolator(4f));
					set11.addAnimation(flip2);

					TranslateAnimation a = new TranslateAnimation(getWidth() / 2f, 0, 0, 0);
					a.setInterpolator(new DecelerateInterpolator(3));
					set11.addAnimation(a);

					set11.setDuration(duration / 2);
					set11.setAnimationListener(animationEndListener);
					startAnimation(set11);
				}

			});
			set11.addAnimation(flip11);

			a = new TranslateAnimation(0, -getWidth() / 2f, 0, 0);
			a.setInterpolator(new AccelerateInterpolator(3));
			set11.addAnimation(a);

			set11.setDuration(duration / 2);
			startAnimation(set11);
			break;
		default:
			// For ids 0 to 3, the enter slide just set on `v` is the last phase, so the end
			// listener is attached to it.
			Animation a1 = v.getAnimation();
			a1.setAnimationListener(animationEndListener);
			break;
		}

	}

	/**
	 * Clearing the flag makes a wobble that is already running end its chain, because its end
	 * listener checks the flag; the removal drops one that is only queued.
	 */
	private synchronized void stopWobble() {
		if (wobbleScheduled) {
			wobbleScheduled = false;
		}
		removeCallbacks(wobbleRunnable);
	}

	/**
	 * The dot shows the data's bubble icon only when the long-press dot setting is on and an icon
	 * is supplied; in all other cases it is INVISIBLE.
	 */
	private void updateDot() {
		Drawable dotTile;
		if (longPressDot) {
			dotTile = tileData.getBubbleIcon();
		} else {
			dotTile = null;
		}

		if (dotTile == null) {
			dotView.setVisibility(INVISIBLE);
		} else {
			dotView.setVisibility(VISIBLE);
			dotView.setImageDrawable(dotTile);
		}
	}

	/**
	 * Update full image
	 */
	private void updateFullImage() {
		// Update full image
		if (imageFactory == null) {
			fullImageView.stopMarquee();
			return;
		}
		Drawable canvas = imageFactory.getImage();
		// Skips the work when the factory returns the drawable already shown, unless it is to be
		// shown scaled down, which wraps it anew.
		if (canvas == fullImageView.getDrawable() && (canvas == null || !scaledDown)) {
			return;
		}

		// From here on the drawable is going to change, so the old scroll, which is based on the
		// previous image width, is stopped.
		fullImageView.stopMarquee();

		// The image fades in only when its view is already showing an empty slot that is about to
		// be filled.
		boolean animateIn = fullImageView.getVisibility() == VISIBLE
				&& fullImageView.getDrawable() == null
				&& canvas != null;
		fullImageReady = imageFactory.isAnimated();
		if (canvas != null && scaledDown) {
			// Negative insets make the drawable larger than the view. Example: a width of 400
			// gives −(400×0.037500024/2) ≈ −7.5, truncated to −7 px on each side.
			int xPadding = (int) -((getWidth() * 0.037500024f) / 2f);
			int yPadding = (int) -((getHeight() * 0.037500024f) / 2f);
			canvas = new InsetDrawable(canvas, xPadding, yPadding, xPadding, yPadding);
		}
		fullImageView.setImageDrawable(canvas);
		if (animateIn) {
			fullImageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fast_fade_in));
		}

		// Refresh marquee
		if (!tileData.isSquareLayout()) {
			startMarquee();
		}
	}

	/**
	 * Recalculate the visibility of label
	 */
	private void updateLabelVisibility() {
		// Setting 2 always hides the label, and 0 hides it only when `BaseTile.hasRoomForBadge`
		// reports there is no space. Any other value shows it unless the data says a badge is
		// shown.
		int labelTextVisibility = AppSettings.getInt(getContext(), "labelVisibility", 0);
		if (tileData.isBadgeShown() || labelTextVisibility == 2
                || (labelTextVisibility == 0
                && !BaseTile.hasRoomForBadge(layoutIcon, labelView))) {
			// Hide the label
			labelView.setVisibility(INVISIBLE);
		} else {
			labelView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Update notification status and
	 * layers to the ui.
	 */
	private void updateNotiState() {
		// Badge, text, pulse, wobble and full image are all refreshed from `tileData`. After that,
		// the child cycle is rescheduled.
		int nCount = tileData.getNotiCount();
		boolean notiChanged = applyNotiCount(nCount, tileData.isNotiIconPreferred());

		// Noti
		PulseLayerDrawable l = getNotiAlertDrawable();
		notiView.setText(tileData.getNotiText());
		if (nCount > 0) {
			// Pulse and wobble restart only when the badge text or visibility changed, so repeated
			// updates with the same count don't restart them.
			if (notiChanged) {
				// Start pulse
				if (l != null) {
					l.startPulse(getContext());
				}
				startWobbleIfNeeded();
			}
		} else {
			if (l != null) {
				l.stopPulse();
			}
			stopWobble();
		}

		// Update full image
		updateFullImage();

		// With the page resumed and cycling needed, the next step comes after half the usual
		// delay. Otherwise the step runs inline, unanimated when not resumed, to settle the right
		// child at once; nothing runs while paused.
		removeCallbacks(refreshRunnable);
		if (resumed && needsRefresh()) {
			postDelayed(refreshRunnable, nextRefreshDelay() / 2);
		} else {
			if (!paused) {
				refreshRunnable.run();
			}
		}
	}

	/**
	 * The overlay is added to the content view and fills it.
	 */
	public void addOverlay(View v) {
		((ViewGroup) getContentView()).addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Sizes the icon, the count badge and the dot for the given orientation and column count. The
	 * icon's layout parameters are cast to `FrameLayout.LayoutParams`, which the inflated layouts
	 * must provide.
	 */
	protected void layoutForSize(int orientation, int columnCount) {
		ViewGroup.LayoutParams iconParams = iconView.getLayoutParams();
		int size = Math.min(
				homeSettings.getIconSize(orientation, columnCount),
				computeIconSize(orientation, columnCount)
				);
		// The icon is relaid out only when its size differs, which avoids layout passes on
		// repeated calls.
		if (size != iconParams.width || size != iconParams.height) {
			iconParams.height = size;
			iconParams.width = size;
			int badgeMargin = badgeMargin(size, orientation, columnCount);
			((FrameLayout.LayoutParams) iconParams).bottomMargin = badgeMargin;
			((FrameLayout.LayoutParams) iconParams).rightMargin = badgeMargin;
			((FrameLayout.LayoutParams) iconParams).topMargin = badgeMargin;
			((FrameLayout.LayoutParams) iconParams).leftMargin = badgeMargin;
			((ViewGroup) iconView.getParent()).updateViewLayout(iconView, iconParams);
		}


		if (BaseTile.showCountOnBadge) {
			ViewGroup.LayoutParams countParams = notiCountView.getLayoutParams();
			countParams.width = countParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.badge_size);
			int countTextSize = getContext().getResources().getDimensionPixelSize(R.dimen.text_normal);
			// Compound assignment truncates back to int. Example: a text size of 14 gives 10 (from
			// 10.5), and a badge of 24 gives 18.
			if (homeSettings.isCompact(orientation, columnCount)) {
				// Smaller
				countTextSize *= 0.75;
				countParams.width *= 0.75;
				countParams.height *= 0.75;
			}
			notiCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, countTextSize);
			((ViewGroup) notiCountView.getParent()).updateViewLayout(notiCountView, countParams);
		} else {
			// Force update the text size of the count
			float currentSize = notiCountView.getTextSize();
			float newSize = labelTextSize(orientation, columnCount);
			if (currentSize != newSize) {
				notiCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			}
		}

		ViewGroup.LayoutParams dotParams = dotView.getLayoutParams();
		dotParams.width = dotParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.badge_size);
		if (homeSettings.isCompact(orientation, columnCount)) {
			// Smaller
			dotParams.width *= 0.75;
			dotParams.height *= 0.75;
		}
		((ViewGroup) dotView.getParent()).updateViewLayout(dotView, dotParams);
	}

	/**
	 * Must run before the view is attached or receives any lifecycle call, because every other
	 * method dereferences the child views, `tileData` and `homeSettings` set here.
	 */
	public void bind(BaseTile homeSettings, TileData tileData) {
		longPressDot = AppSettings.getBoolean(getContext(), "longPressDot", false);

		this.homeSettings = homeSettings;

		this.tileData = tileData;

		imageFactory = tileData.getFullImageFactory();

		layoutIcon = (ViewGroup) findViewById(R.id.layoutIcon);
		iconView = (ImageView) layoutIcon.findViewById(R.id.icon);
		dotView = (ImageView) layoutIcon.findViewById(R.id.dot);
		notiCountView = (NotiCountView) layoutIcon.findViewById(R.id.textCount);
		labelView = (TextView) findViewById(R.id.textLabel);
		notiView = (TextView) findViewById(R.id.textNoti);

		fullImageView = (MarqueeImageView) findViewById(R.id.imageFull);

		// Reset to zero
		notiCountView.setText(null);
		notiCountView.setVisibility(GONE);

		Context context = getContext();
		// Apply the typefaces and size
		BaseTile.setTextTypeface(notiCountView);
		BaseTile.setTextGravity(labelView, Gravity.CENTER_VERTICAL);
		BaseTile.setTextTypeface(labelView);
		BaseTile.setTextGravity(notiView, Gravity.CENTER_VERTICAL);
		BaseTile.setTextTypeface(notiView);
		int textSizeRatio = AppSettings.getInt(context, "textSize", 100);
		// A ratio of 100 keeps the layout's own sizes. Example: a ratio of 125 and a base of 16 px
		// give 20 px for both the label and the notification text.
		if (textSizeRatio != 100) {
			int textSize = context.getResources().getDimensionPixelSize(R.dimen.text_normal) * textSizeRatio / 100;
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			notiView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}

		// Set the appropriate layout
		layoutForSize(BaseTile.getOrientation(context), BaseTile.getColumnCount(context));

		onResume();
	}

	/**
	 * The text counts as showing whenever it is visible, but the image counts only once its
	 * factory reports it loaded.
	 */
	public boolean isShowingNotiOrImage() {
		if (notiView.getVisibility() == View.VISIBLE) {
			return true;
		}
		if (imageFactory != null
				&& imageFactory.isLoaded()
				&& fullImageView.getVisibility() == View.VISIBLE) {
			// Shown
			return true;
		}
		return false;
	}

	@Override
	public void onAttach() {
		removeCallbacks(refreshRunnable);

		// Refresh
		if (tvIconView != null) {
			tvIconView.setVisibility(
					tvIconEnabled && tileData.isTvIcon() ?
							VISIBLE : INVISIBLE);
		}
		labelView.setText(tileData.getLabel());

		updateNotiState();
		updateDot();

		homeSettings.invalidate();

		// Schedule refresh
		if (needsRefresh()) {
			// Example: a random value of 0.5 gives 5000 % 25 + 25 = 25 ms. The result always lies
			// between 25 and 49 ms, so the first step follows almost at once.
			long refreshDelay = (long) (10000 * Math.random()) % 25 + 25;
			// Post a short event
			postDelayed(refreshRunnable, refreshDelay);
		}
	}

	/**
	 * If an image is ready, home is enabled and there are no notifications, the image is shown at
	 * once without a swap, using the fade-in instead.
	 */
	protected void onResumeRefresh() {
		// Check full image
		updateFullImage();
		if (fullImageView.getDrawable() != null
				&& fullImageView.getVisibility() != VISIBLE
				&& tileData.isHomeEnabled() && tileData.getNotiCount() == 0) {
			// Show now
			showFullImage(false, 0);
			fullImageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fast_fade_in));
		}
		removeCallbacks(refreshRunnable);
		if (needsRefresh()) {
			postDelayed(refreshRunnable, nextRefreshDelay());
		} else {
			refreshRunnable.run();
		}
	}

	@Override
	public View getChildView(int position) {
		return this;
	}

	/**
	 * Stops the cycle until `resumeRefresh`; state updates still happen, but they no longer
	 * trigger refresh steps.
	 */
	void pauseRefresh() {
		paused = true;
		removeCallbacks(refreshRunnable);
	}

	@Override
	public void onDetach() {
		// Wait while the visible part is still animating
		final View v = getVisibleComponent();
		// Only an animation that has started and not yet ended blocks the detach; the end listener
		// calls back later through `pendingRefresh`.
		if (v != null && v.getAnimation() != null) {
			if (v.getAnimation().hasStarted() && !v.getAnimation().hasEnded()) {
				pendingRefresh = true;
				return;
			}
		}
		// When home is disabled, the image is only a temporary state, so the icon is brought back
		// before the factory is recycled; `animationEndListener` completes the detach.
		if (resumed && layoutIcon.getVisibility() != VISIBLE
				&& !tileData.isHomeEnabled()) {
			// Show icon first
			removeCallbacks(refreshRunnable);
			showIcon(true, 666);
			pendingRefresh = true;
			return;
		}
		if (getFullImageFactory() != null) {
			getFullImageFactory().recycle();
		}

		updateNotiState();
		updateDot();

		pendingRefresh = false;
	}

	@Override
	public void onShow() {

	}

	/**
	 * Stops the marquee, relays out for the current orientation and refreshes as `onAttach` does.
	 * It then replaces the short delay `onAttach` may have posted with a full one.
	 */
	@Override
	public void onHide() {
		// Stop marquee
		fullImageView.stopMarquee();

		layoutForSize(BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext()));

		// Refresh like normal call
		onAttach();

		if (needsRefresh()) {
			removeCallbacks(refreshRunnable);
			postDelayed(refreshRunnable, nextRefreshDelay());
		}
	}

	/**
	 * With no animation, it shows the image when home is enabled and the icon otherwise, and stops
	 * the cycle.
	 */
	void showDefaultContent() {
		removeCallbacks(refreshRunnable);
		if (tileData.isHomeEnabled()) {
			showFullImage(false, 0);
		} else {
			showIcon(false, 0);
		}
	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Reapplies text color, tint, shadows and the icon's color filter from `homeSettings`' style.
	 * When the count sits on a badge, the count keeps its own color.
	 */
	@Override
	public void onResume() {
		int style = homeSettings.getStyle();
		// Update the style
		int textColor = BaseTile.getTextColor(getContext(), style);
		labelView.setTextColor(textColor);
		if (!BaseTile.showCountOnBadge) {
			notiCountView.setTextColor(textColor);
		}
		notiView.setTextColor(textColor);
		if (tvIconView != null) {
			tvIconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		BaseTile.setTextShadow(labelView);
		BaseTile.setTextShadow(notiCountView);
		BaseTile.setTextShadow(notiView);
		iconView.setColorFilter(BaseTile.getIconColorFilter(getContext(), style));

		refreshStyle();
	}

	public ImageFactory getFullImageFactory() {
		return imageFactory;
	}

	public ViewGroup getLayoutIcon() {
		return layoutIcon;
	}

	@Override
	public int getLeafViewCount() {
		return 1;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean hasFocusableContent() {
		return true;
	}

	/**
	 * Unlike `onAttach`, this always posts the next step, even if `needsRefresh` would say no; the
	 * runnable then returns early when nothing fits.
	 */
	void resumeRefresh() {
		paused = false;
		removeCallbacks(refreshRunnable);
		postDelayed(refreshRunnable, nextRefreshDelay());
	}

	@Override
	public boolean drawFrame(Canvas canvas, long executionTime) {
		return ViewEffects.drawFadingView(canvas, this, getPaddingLeft(), executionTime);
	}

	/**
	 * The icon block grows to 1.15 while `b` is true. `updateFullImage` then rewraps or unwraps
	 * the image, because the wrapped drawable it last set no longer matches the raw one from the
	 * factory.
	 */
	@Override
	public void setEnabledState(boolean b) {
		this.scaledDown = b;
		if (b) {
			layoutIcon.setScaleX(1.15f);
			layoutIcon.setScaleY(1.15f);
		} else {
			layoutIcon.setScaleX(1f);
			layoutIcon.setScaleY(1f);
		}
		updateFullImage();
	}

	@Override
	public boolean isVisibleNode() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public boolean isAnimating() {
		// True exactly while the count badge is VISIBLE; pulse, wobble, background and refresh
		// decisions all rely on this.
		int v = notiCountView.getVisibility();
		return v == View.VISIBLE;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registers the page listener only when no ancestor is invisible, and fires `onShown` at
		// once if `MainActivity` has already started.
		if (!CommonUtils.hasInvisibleAncestor(this)) {
			MainActivity a = (MainActivity) getContext();
			a.addLifecycle(activityListener);
			if (a.isStarted()) {
				activityListener.onShown();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		((MainActivity) getContext()).removeLifecycle(activityListener);
		// Always runs `onHidden` after unregistering, so pulse, wobble, marquee and refresh stop
		// even if `onShown` never ran.
		activityListener.onHidden();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Update label visibility
		updateLabelVisibility();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		updateMaxLines();
	}

	@Override
	protected boolean hasCustomBackground() {
		// The image becomes the tile's own background only when it is showing, is animated, the
		// badge is hidden and home is enabled.
		return fullImageView.getVisibility() == VISIBLE
				&& fullImageReady
				&& !isAnimating()
				&& tileData.isHomeEnabled();
	}

	public void refreshStyle() {
		applyStyle(homeSettings.isEffectOnly(), homeSettings.getStyle(), tileData.getPrimaryColor());
		// After the style is reapplied, the alert drawable's pulse is started again while the
		// badge is visible.
		if (isAnimating()) {
			PulseLayerDrawable l = getNotiAlertDrawable();
			if (l != null) {
				l.startPulse(getContext());
			}
		}
	}

	/**
	 * Apply a single noti count data
	 * to the view.
	 * @return Whether the badge changed
	 */
	boolean applyNotiCount(int nCount, boolean prefIcon) {
		// Text rules: counts above 99 show a fixed overflow marker. Other counts show a marker
		// that switches to icon mode when the icon is preferred and "useNotiIcon" is on, and
		// otherwise show the number. Example: 150 gives the overflow marker, and 5 gives "5"
		// without the preference.
		boolean notiChanged;
		if (nCount != 0) {
			String txt;
			if (nCount > 99) {
				txt = "\u2026";
			} else {
				if (prefIcon && AppSettings.getBoolean(getContext(), "useNotiIcon", true)) {
					txt = "\u2588";
				} else {
					txt = Integer.toString(nCount);
				}
			}
			// Change detection compares against the current badge text, so the same count twice is
			// not a change.
			notiChanged = !TextUtils.equals(notiCountView.getText(), txt);
			if (notiChanged) {
				if (tileData.isNotiDisabled()) {
					notiCountView.setTextAnimated(txt, 150);
				} else {
					notiCountView.setText(txt);
				}
			}
			if (txt.equals("\u2588")) {
				// Use notification's icon
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Icon smallIcon = tileData.getNotiSmallIcon();
					if (smallIcon != null) {
						notiCountView.setNotiIcon(smallIcon.loadDrawable(getContext()));
					} else {
						notiCountView.setNotiIcon(
								ContextCompat.getDrawable(getContext(), R.drawable.ic_notification)
								);
					}
					Icon largeIcon = tileData.getNotiLargeIcon();
					if (largeIcon != null) {
						// Using the large icon here
						Drawable largeDrawable = AppSettings2.getInstance(getContext()).loadDrawable(
								context -> BitmapLoader.wrapIcon(context, largeIcon.loadDrawable(context)), null, true);
						iconView.setImageDrawable(largeDrawable);
					} else {
						iconView.setImageDrawable(tileData.getIcon());
					}
				} else {
					notiCountView.setNotiIcon(
							ContextCompat.getDrawable(getContext(), R.drawable.ic_notification)
							);
					iconView.setImageDrawable(tileData.getIcon());
				}
			} else {
				iconView.setImageDrawable(tileData.getIcon());
			}
			// A badge that becomes visible always counts as a change, even when its text was
			// already the same.
			if (notiCountView.getVisibility() != VISIBLE) {
				notiCountView.setVisibility(VISIBLE);
				notiChanged = true;
			}

			// A hardware layer is used only while the badge is visible, and not when the tile
			// effect is "2" (tiles clear through to the wallpaper). The layer is removed when the
			// count drops to zero.
			if (!AppSettings.getTileBgEffect(getContext()).equals("2")) {
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		} else {
			// A zero count restores the tile icon and reports a change only when the badge was not
			// already GONE.
			iconView.setImageDrawable(tileData.getIcon());
			notiChanged = false;

			setLayerType(View.LAYER_TYPE_NONE, null);

			if (notiCountView.getVisibility() != GONE) {
				notiChanged = true;
				if (tileData.isNotiDisabled()) {
					notiCountView.setTextAnimated(null, 150);
				} else {
					notiCountView.setText(null);
				}
				notiCountView.setVisibility(GONE);
			}
		}
		return notiChanged;
	}

	/**
	 * The TV icon view is created once, on the first enable, and is never removed. Disabling only
	 * clears the flag, and `onAttach` then hides it. Its size is a quarter of the tile size value,
	 * with 3 dp of padding.
	 */
	public void setTvIconEnabled(boolean b) {
		tvIconEnabled = b;

		if (b && tvIconView == null) {
			tvIconView = new ImageView(getContext());
			tvIconView.setVisibility(INVISIBLE);
			tvIconView.setImageResource(R.drawable.ic_tv);
			tvIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			int padding = (int) CommonUtils.dpToPx(getContext(), 3);

			tvIconView.setPadding(padding, padding, padding, padding);

			int size = BaseTile.getTileSize(getContext()) / 4;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size,
					size);
			addView(tvIconView, params);
		}
	}

}
