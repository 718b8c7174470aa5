/*
 * A vertically scrolling page that holds one AppSorter of tiles and acts as a drag source and drop
 * target for them. Most page calls from MainActivity go straight to the AppSorter. This class
 * itself handles horizontal padding, edge auto-scroll while dragging, wallpaper offsets and an
 * elastic bounce when a fling reaches either end. The drop-target callbacks (onEnter, onDragStart,
 * onDragOver, getDropRect, animateIntoTarget, resetPosition and onExit) mark, move, settle or
 * restore the dragged tile, and several of them cancel pending auto-scroll. Auto-scroll posts an
 * OwnerRunTask after one second, and smoothScrollByPage reposts the same task after each page step
 * until the top or last page is reached.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import app.display.RepeatingAnimator;
import app.ui.fade.ViewFader;
import app.drag.DragShadow;
import app.drag.DragSource;
import app.drag.DropTarget;

import com.ss.view.MenuLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ListHolder extends ScrollView implements MainActivity.TilePage, DropTarget {
	private AppSorter content;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. The elastic bounce only runs while
	 * it is false.
	 */
	private boolean touchActive;
	/**
	 * Time of the previous onScrollChanged, used with lastScrollY to compute scrollVelocity in
	 * pixels per millisecond. A value of 0 means there is no sample yet.
	 */
	private long lastScrollTime;
	private float scrollVelocity;
	private int lastScrollY;
	/**
	 * Tile size in pixels. It is the step used for page scrolling, padding and column math.
	 */
	private int pageSize;
	/**
	 * Tile background effect setting. Any value other than "0" makes scrolling call
	 * content.focusPage.
	 */
	private String pageKey;
	/**
	 * Scratch buffer for getLocationOnScreen, shared by this view and its child.
	 */
	private int[] childLocation = new int[2];
	/**
	 * 0 means no auto-scroll, 1 scrolls up and 2 scrolls down.
	 */
	private int autoScrollDirection = 0;
	private Runnable autoScrollTask;
	/**
	 * Column count (last index plus one), taken when a drag starts or enters. onDragOver keeps the
	 * target column below it.
	 */
	private int pageIndex;
	
	public ListHolder(Context context, AppSorter content) {
		super(context);
		
		this.content = content;
		this.pageKey = AppSettings.getTileBgEffect(context);
		this.pageSize = BaseTile.getTileSize(context);
		addView(content);
	}

	/**
	 * Performs one auto-scroll step of a page, snapped to a page boundary. With pageSize 200 and
	 * scrollY 450, an up step gives 250, which snaps to 200.
	 */
	private void smoothScrollByPage() {
		int targetY;
		
		switch (autoScrollDirection) {
		case 1:	// UP
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			// Stops repeating once this step reaches the top, meaning scrollY was at most one
			// page.
			if (getScrollY() - this.pageSize <= 0) {
				autoScrollDirection = 0;
			} else {
				postDelayed(autoScrollTask, 1000);
			}
			targetY = getScrollY() - pageSize;
			targetY -= targetY % pageSize;
			smoothScrollTo(0, targetY);
			break;
		case 2:	// DOWN
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			if (content.getBottom() - (getHeight() + getScrollY()) <= pageSize) {	// last page
				autoScrollDirection = 0;
			} else {
				postDelayed(autoScrollTask, 1000);
			}
			targetY = getScrollY() + pageSize;
			// A down step aligns the visible bottom edge to a page. With height 1000 and scrollY
			// 450, targetY becomes 650 and then 800, so the bottom lands on 1800.
			targetY += (pageSize - (getHeight() + targetY) % pageSize) % pageSize;
			smoothScrollTo(0, targetY);
			break;
		}
	}

	static void stopRepeatingAnimation(RepeatingAnimator animator, View view) {
		animator.updateRepeatCount();
	}

	void cancelAutoScroll() {
		if (autoScrollTask != null) {
			removeCallbacks(autoScrollTask);
			autoScrollDirection = 0;
			autoScrollTask = null;
		}
	}

	/**
	 * Centres the used columns inside the system insets. With width 1080, no insets, pageSize 200
	 * and 5 columns, the padding is 40 on each side. If the columns don't fit, the padding is
	 * negative and that negative value is also set on the content.
	 */
	protected void updatePadding() {
		final int column = content.getLastIndex(BaseTile.getOrientation(getContext())) + 1;
		final int paddingLeft = CommonUtils.getLeftSystemInset((Activity)getContext());
		final int paddingRight = CommonUtils.getRightSystemInset((Activity)getContext());
		final int padding = (getWidth() - paddingLeft - paddingRight - pageSize * column) / 2;
		
		setPadding(paddingLeft + padding, 0, paddingRight + padding, 0);
		
		if (padding < 0) {
			content.setPadding(padding, 0, padding, 0);
		} else {
			content.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Maps the scroll to a vertical wallpaper offset by dividing scrollY by the scrollable range:
	 * child height minus view height, plus top padding. This gives 0 at the top.
	 */
	void updateScrollEffect() {
		float o = (float)getScrollY() / ((float)getChildAt(0).getHeight() - (float)getHeight() + (float)getPaddingTop());
		WallpaperHelper.setWallpaperOffsets(0.5f, o, false);
		
		if (!pageKey.equals("0"))
			content.focusPage();
	}
	
	/**
	 * When the drag leaves the page, the tile stays marked as dragging, auto-scroll stops and the
	 * content ends its drag state.
	 */
	@Override
	public void onExit(DragSource source) {
		BaseTile tile = (BaseTile)source.getData();
		
		if (tile != null) {
			content.setDragging(tile, true);
		}
		cancelAutoScroll();
		content.finishDrag();
	}

	@Override
	public void onEnter(DragSource source, boolean force) {
		pageIndex = content.getLastIndex(BaseTile.getOrientation(getContext())) + 1;
	}

	@Override
	public boolean accepts(DragSource source, int x, int y) {
		return content.acceptsDrop(source);
	}
	/**
	 * Puts the tile's current screen rectangle into dest[0] and always returns true. It also sends
	 * the drop point to WallpaperHelper.
	 */
	@Override
	public boolean getDropRect(DragSource source, DropTarget dropTarget, int x, int y, boolean force, Rect[] dest) {
		final Context context = getContext();
		BaseTile tile = (BaseTile)source.getData();
		
		WallpaperHelper.sendDropCommand(x, y);
		
		dest[0] = CommonUtils.getViewScreenRect(tile);
	
		// A folder tile (type 0 and an AppTile that is a folder) is replaced by a TileGroup of all
		// its apps, using Integer.MAX_VALUE as the limit. The rectangle was already taken from the
		// old tile.
		if (tile.getType() == 0 && ((AppTile)tile).isFolder()) {
			Folder folder = Folder.getFolder(getContext(), ((AppTile)tile).getItem().getPackageKey());
			ArrayList<AppInfo> list = new ArrayList<>();
			folder.fillApps(getContext(), list, Integer.MAX_VALUE);
			TileGroup newTile = TileGroup.create(getContext(), list);
			content.replaceTile(tile, newTile);
			tile = newTile;
		} else {
			tile.setAlpha(1f);
		}

		// A forced drop onto this same page while the menu is open makes the tile pulse to 0.97
		// scale, and the animator goes to the menu's close listener. Otherwise the content
		// prepares for the drop and the tile fades in.
		if (dropTarget == this && force) {
			if (MenuLayout.isShowing()) {
				RepeatingAnimator a = new RepeatingAnimator(250);
				a.startRepeating(tile, new ScaleAnimation(1f, 0.97f, 1f, 0.97f, tile.getWidth() / 2f, tile.getHeight() / 2f));

				MenuLayout.getInstance().setOnMenuCloseListener(new MenuClickListener(a));
			}
		} else {
			final int orientation = BaseTile.getOrientation(context);
			final int columnCount = BaseTile.getColumnCount(context);

			content.prepareForDrop(orientation, columnCount);
			tile.getLayoutAnimator().cancel();

			final Animation a = AnimationUtils.loadAnimation(this.getContext(), R.anim.fast_fade_in);
			tile.startAnimation(a);
			content.notifyUpdate();
		}

		invalidate();
	
		cancelAutoScroll();

		return true;
	}

	/**
	 * Every move updates auto-scroll, but only forced moves reposition the tile.
	 */
	@Override
	public void onDragOver(DragSource source, int x, int y, boolean force) {
		updateAutoScrollState(y);
		
		if (force) {
			BaseTile dragTile = (BaseTile)source.getData();
			int pageNo = 0;

			getChildAt(0).getLocationOnScreen(childLocation);
			
			// Turns the finger point into the tile's top-left corner in content coordinates, with
			// the left edge shifted right by a quarter page.
			int itemTop = y - (childLocation[1] + dragTile.getHeight() / 2);
			int itemLeft = x - (childLocation[0] + dragTile.getWidth() / 2 - pageSize / 4);

			// Column under the tile, limited to the range 0 to pageIndex - 1. With pageSize 200
			// and itemLeft 450, the result is 2, or 1 if pageIndex is 2.
			pageNo = Math.min(Math.max(0, itemLeft) / pageSize, pageIndex - 1);

			int orientation = BaseTile.getOrientation(getContext());
			int columnCount = BaseTile.getColumnCount(getContext());
			
			// On an unpaged page, dragging into the last half page at the right edge targets the
			// last column.
			if (!content.isPaged() && x > childLocation[0] + getWidth() - pageSize / 2) {
				dragTile.setSlotRow(pageIndex - 1, orientation, columnCount);
			} else {
				dragTile.setSlotRow(pageNo, orientation, columnCount);
			}
			// The border flag is set when the tile is past the middle of its column.
			dragTile.setSlotBorder(itemLeft > pageNo * pageSize + pageSize / 2, orientation, columnCount);
			
			content.moveItemTo(dragTile, itemTop);
			
			content.dropItemAt(dragTile, x - childLocation[0], y - childLocation[1]);
		}
	}
	/**
	 * notifyUpdate runs only when the drop came from another kind of target or from a ListHolder
	 * with different content.
	 */
	@Override
	public void animateIntoTarget(DropTarget from, DragSource source) {
		content.prepareDropAnimation();

		if ((!(from instanceof ListHolder)) || (!((ListHolder)from).content.equals(content))) {
			content.notifyUpdate();
		}
		content.onDropSettled();
	}
	/**
	 * A cancelled drag stops the tile's layout animation, restores the full opacity that beginDrag
	 * halved, and fades the tile back in.
	 */
	@Override
	public void resetPosition(DragSource source) {
		content.onResetDrag();
		
		BaseTile tile = (BaseTile)source.getData();
		Animation a;

		tile.getLayoutAnimator().cancel();
		
		tile.setAlpha(1f);
		
		a = AnimationUtils.loadAnimation(getContext(), R.anim.fast_fade_in);
		tile.startAnimation(a);
		cancelAutoScroll();

		content.onDragEnded();
	}
	@Override
	public void onDragStart(DragSource source) {
		MenuLayout.dismiss();
		pageIndex = content.getLastIndex(BaseTile.getOrientation(getContext())) + 1;
	}
	@Override
	public boolean stopsSearch() {
		return false;
	}
	/**
	 * Children slide out over animTime while the page fades in the last quarter. For animTime 400,
	 * the fade starts at 300, lasts 100, and then r runs.
	 */
	@Override
	public void fadeOut(final long animTime, final Runnable r) {
		TileAnimations.slideOutChildren(content, animTime);
		
		Animation a = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		a.setStartOffset(animTime * 3 / 4);
		a.setDuration(animTime / 4);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (r != null) {
					r.run();
				}
			}
		});
		startAnimation(a);
	}
	@Override
	public void setStatus(boolean searchMode, int scale) {
		content.setStatus(searchMode, scale);
	}

	@Override
	public void resetState() {
		content.resetState();
	}

	@Override
	public boolean isActive() {
		return content.isActive();
	}

	@Override
	public void fadeToView(View v, long duration) {
		content.fadeToView(v, duration);
	}
	@Override
	public void setSelectMode(boolean set, List<BaseTile> selected) {
		content.setSelectMode(set, selected);
	}
	
	/**
	 * Starts a drag using a bitmap snapshot of the tile as the shadow and its screen rectangle as
	 * the origin, then shows the tile at half opacity.
	 */
	public void beginDrag(BaseTile tile) {
		content.prepareDrag();
		
		DragShadow ds = new DragShadow();
		ds.setData(tile);
		
		ds.setShadow(new BitmapDrawable(getContext().getResources(), CommonUtils.captureViewBitmap(tile)));
		
		Rect rect = new Rect();
		CommonUtils.fillViewScreenRect(tile, rect);
		
		content.getActivity().getDragState().startDrag(this, ds, rect, true, true);
		
		tile.setAlpha(0.5f);
	}

	/**
	 * Sets the direction to up when y is within half a page of this view's top and the page can
	 * still scroll up. It sets it to down when y is within half a page of the bottom and content
	 * remains below. A change of direction restarts the one-second delay, while keeping the same
	 * direction leaves the pending task alone.
	 */
	protected void updateAutoScrollState(int y) {
		int newDirection = 0;
		
		getLocationOnScreen(childLocation);
		if (y < pageSize / 2 + childLocation[1]) {
			newDirection = (getScrollY() > 0) ? 1 : 0;
		} else if (y > (getHeight() + childLocation[1]) - pageSize / 2) {
			newDirection = (content.getBottom() - (getHeight() + getScrollY()) > 0) ? 2 : 0;
		}
		if (this.autoScrollDirection != newDirection) {
			this.autoScrollDirection = newDirection;
			if (newDirection == 0) {
				if (this.autoScrollTask != null) {
					removeCallbacks(this.autoScrollTask);
					this.autoScrollTask = null;
				}
			} else {
				if (this.autoScrollTask == null) {
					this.autoScrollTask = new OwnerRunTask(this);
				} else {
					removeCallbacks(this.autoScrollTask);
				}
				postDelayed(this.autoScrollTask, 1000);
			}
		}
	}

	@Override
	public boolean isEnabledForMenu() {
		return content.isEnabledForMenu();
	}

	@Override
	public void refreshItems() {
		content.refreshItems();
	}

	@Override
	public void focusPage() {
		content.focusPage();
	}

	@Override
	public void detachFromParent() {
	}
	
	@Override
	public void setHighlight(boolean on) {
		content.setHighlight(on);
	}

	@Override
	public void updateLayout() {
		if (content.isPaged()) {
			updatePadding();
		}
	}

	public void startAutoScroll() {
		smoothScrollByPage();
	}

	/**
	 * The columns in use plus the half page of right padding an unpaged page gets.
	 */
	@Override
	public int getDesiredPageWidthInTabletMode() {
		return (content.getLastIndex(BaseTile.getOrientation(getContext())) + 1) * pageSize + pageSize / 2;
	}

	/**
	 * Back scrolls a page that is not at its top back up, and is left unhandled otherwise.
	 */
	@Override
	public boolean isSelectionMode() {
		if (getScrollY() > 0) {
			smoothScrollTo(0, 0);
			return true;
		}
		return false;
	}

	/**
	 * The tiles fade out and back in as a ripple from the point (x, y).
	 */
	@Override
	public void setGridSize(int x, int y) {
		ViewFader.startFadeForChildren(content, x, y + getScrollY(), pageSize, 75L);
	}

	/**
	 * Effect and style for every tile of the page.
	 */
	@Override
	public void setPageSelected(boolean effectOnly, int style) {
		content.applyStyle(effectOnly, style >= 0 ? style : getTileStyleForPage());
	}

	@Override
	public int getTileStyleForPage() {
		return content.getStyleSample().getStyle();
	}

	/**
	 * Whether the page's tiles show only the tile effect.
	 */
	@Override
	public boolean isScrollable() {
		return content.getStyleSample().isEffectOnly();
	}

	/**
	 * The tiles rise into place once the duration has passed.
	 */
	@Override
	public void setAnimationDuration(long duration) {
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				Animation a = TileAnimations.createSlideUpAnimation(content, i, this, 250);
				a.setStartOffset(duration);
				child.startAnimation(a);
			}
		}
	}

	@Override
	public String getDefaultLabel() {
		return getContext().getString(R.string.tiles_page_label);
	}

	@Override
	public String getPageId() {
		return content.getPageId();
	}

	@Override
	public View getPageView() {
		return this;
	}

	@Override
	public void onPageShown() {
		updateLayout();
		content.focusPage();
	}
    
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		scrollTo(0, 0);	// reset scroll to top
		// Tiles dragged over the page find it as their drop target.
		((MainActivity)getContext()).addDragListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		((MainActivity)getContext()).removeDragListener(this);
	}

	/**
	 * A touch that starts to the right of the content's right edge is not handled by this page.
	 * touchActive tracks the finger for the elastic bounce.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchActive = false;
			break;
		case MotionEvent.ACTION_DOWN:
			touchActive = true;
			if (getChildCount() > 0 && ev.getX() > getChildAt(0).getRight()) {
				return false;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Never intercepts during a drag, or while the content is busy or animating. On ACTION_DOWN it
	 * blocks direction 'd' on the activity's gesture detector when scrolled away from the top, and
	 * 'u' when more than a pixel of content remains below.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		MainActivity activity;
		
		if (content.getActivity().getDragState().isActive() || content.isBusy() || content.isAnimating())
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			activity = ((MainActivity)getContext());
			if (getScrollY() > 0) {
				activity.getGestureDetector().blockDirection('d');
			}
			if (content.getBottom() - (getHeight() + getScrollY()) > 1) {
				activity.getGestureDetector().blockDirection('u');
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// An open menu whose source is a tile the content keeps it open for is relaid out to
		// follow the scroll.
		if (MenuLayout.isShowing() &&
			MenuLayout.getInstance().getSource() instanceof BaseTile &&
			content.keepMenuOpen((BaseTile)MenuLayout.getInstance().getSource())) {
			MenuLayout.getInstance().relayout();
		}
		// A locked home screen also moves the wallpaper. In both branches, a pageKey other than
		// "0" refocuses the content.
		if (((MainActivity)getContext()).isHomeLocked()) {
			updateScrollEffect();
		} else if (!pageKey.equals("0")) {
			content.focusPage();
		}
		long now = System.currentTimeMillis();
		
		// A second callback in the same millisecond is skipped, so the velocity never divides by
		// zero.
		if (now == lastScrollTime)
			return;

		// Keeps the previous velocity so the bounce amplitude can blend the old and new speeds.
		float v = scrollVelocity;

		if (lastScrollTime > 0) {
			scrollVelocity = (t - this.lastScrollY) / (float)(now - lastScrollTime);
		}
		lastScrollTime = now;
		lastScrollY = t;
		if (!touchActive) {
			int height = getHeight();

			// The bounce fires only with no finger down, on the frame the scroll first reaches the
			// top or bottom, at a speed of at least 0.1 px/ms, and only when elasticScroll is on
			// (it defaults to true).
			if (((t <= 0 && oldt > 0) || (t + height >= content.getHeight() && oldt + height < content.getHeight())) &&
				Math.abs(scrollVelocity) >= 0.1f &&
				AppSettings.getBoolean(getContext(), "elasticScroll", true)) {
				// elastic scroll effect
				int vx = Math.min(UiUtils.getIconSizePx(getContext()), (int)Math.abs((v * 0.3f + scrollVelocity * 0.7f) * 15f));
				int childCount = content.getChildCount();

				for (int i = 0; i < childCount; i++) {
					View tile = content.getChildAt(i);

					if (tile.getVisibility() != View.VISIBLE) continue;
					
					TranslateAnimation a;

					if (tile instanceof MenuPanel) {
						ViewGroup panelBase = ((MenuPanel)tile).getLayout();
						int panelTop = tile.getTop() - t;

						for (int j = 0; j < panelBase.getChildCount(); j++) {
							View toggle = panelBase.getChildAt(j);

							if (toggle.getVisibility() != View.VISIBLE) continue;

							int toggleTop = panelTop + toggle.getTop();
							int toggleBottom = panelTop + toggle.getBottom();

							// At the top, each view starts lower by vx times its top over the
							// height. At the bottom, it starts higher by vx times its distance to
							// the bottom over the height. Each springs back in 200 ms. With height
							// 1000, vx 51 and a top at 500, the offset is 25 px.
							if (scrollVelocity < 0) {
								a = new TranslateAnimation(0, 0, toggleTop * vx / height, 0);
							} else {
								a = new TranslateAnimation(0, 0, -vx * (height - toggleBottom) / height, 0);
							}
							a.setDuration(200);
							toggle.startAnimation(a);
						}
					} else {
						int tileTop = tile.getTop() - t;
						int tileBottom = tile.getBottom() - t;

						if (scrollVelocity < 0) {
							a = new TranslateAnimation(0, 0, tileTop * vx / height, 0);
						} else {
							a = new TranslateAnimation(0, 0, -vx * (height - tileBottom) / height, 0);
						}
						a.setDuration(200);
						tile.startAnimation(a);
					}
				}
			}
		}
	}

	/**
	 * Only width changes reset the padding. Paged content is centred by updatePadding, and unpaged
	 * content gets the half-page right padding that getDesiredPageWidthInTabletMode counts.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (w != oldw) {
			if (content.isPaged()) {
				updatePadding();
			} else {
				setPadding(0, 0, pageSize / 2, 0);
			}
		}
	}
}
