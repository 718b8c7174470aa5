/*
 * Extends GridView with animated item moves after data changes, edge auto-scroll while something
 * is dragged, a bounce when a fling reaches either end, and a callback for taps that land between
 * items. Callers record the visible items with prepareAnimation before changing adapter data. The
 * next onLayout then gives each child an animation: items that moved slide from their old cell,
 * and new items play the default animation. updateAutoScroll is fed the pointer's screen y during
 * a drag and keeps a repeating runnable posted while the pointer stays in an edge zone. The view
 * installs its own scroll listener to track scroll state and velocity, and forwards every event to
 * the caller's listener.
 */
package com.ss.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.GridView;

import app.display.DisplayUtils;

import java.util.HashMap;

public class AnimateGridView extends GridView {
	
	/**
	 * Lets a caller supply the animation for the child at a visible child index; returning null
	 * falls back to createItemAnimation.
	 */
	public static interface ItemAnimationCreator {
		
		Animation createAnimation(int position);
	}
	
	public static interface OnEmptySpaceClickListener {
		
		public void onEmptySpaceClick(AnimateGridView gridView);
	}
	
	private ItemAnimationCreator itemAnimationCreator = null;
	private OnEmptySpaceClickListener emptySpaceClickListener = null;
	
	/**
	 * Largest bounce offset in pixels; zero or less means half the first child's height.
	 */
	private int elasticOverscrollAmount = 0;

	/**
	 * Maps each visible item's id, after the optional mapper, to its child index when
	 * prepareAnimationWithDuration runs; it is cleared once the child animations have started.
	 */
	private HashMap<Object, Integer> itemPositions = new HashMap<Object, Integer>();
	private boolean animateOnLayout = false;
	private long animationDuration = 300;
	
	private OnScrollListener scrollListener;
	private int scrollState;
	
	/**
	 * Scrolls one row toward the active edge, then repeats every 700 ms. Scrolling up snaps to the
	 * row above the first fully visible one so rows stay aligned, and falls back to one child
	 * height when no such row exists.
	 */
	private Runnable autoScrollRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (bottomEdgeScroll) {
				smoothScrollBy(getChildAt(0).getHeight(), 400);
			} else {
				int position = getFirstFullyVisiblePosition();
				if (position != GridView.INVALID_POSITION && position >= getNumColumns()) {
					position -= getNumColumns();
					smoothScrollToPositionFromTop(position, 0, 400);
				} else {
					smoothScrollBy(-getChildAt(0).getHeight(), 400);
				}
			}
			
			// Reposts itself, so it runs until cancelAutoScroll or updateAutoScroll removes it.
			postDelayed(this, 700);
		}
	};
	/**
	 * True while the runnable is posted; bottomEdgeScroll records which way it scrolls.
	 */
	private boolean scrollScheduled = false;
	private boolean bottomEdgeScroll = false;
	private int[] screenLocation = new int[2];
	private boolean elasticOverscrollEnabled;
	
	private float touchDownX, touchDownY, touchSlop;
	private Converter idMapper;
	private boolean touchMoved;
	
	public AnimateGridView(Context context) {
		super(context);
		setupScrollListener();
	}
	
	public AnimateGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScrollListener();
    }
	
	private void setupScrollListener() {
		elasticOverscrollEnabled = false;
		// Registers on the superclass directly, because the overridden setOnScrollListener only
		// stores the caller's listener and so never replaces this one.
		super.setOnScrollListener(new OnScrollListener() {
			
			private float velocity;
			private float lastPosition;
			private int lastTop;
			private long lastTimeMillis;
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				if (!elasticOverscrollEnabled) {
					return;
				}
				
				View v = getChildAt(0);
				long currentTimeMillis = System.currentTimeMillis();
				int top = v != null ? v.getTop() : 0;
				float lastVelocity = velocity;
				if (lastTimeMillis > 0 && v != null) {
					// Estimates the pixels scrolled since the last callback as rows passed times
					// child height, plus the shift of the first child's top. With 3 columns and
					// 200 px cells, first item 3→6 and top -50→-20 gives 200 + (-30) = 170 px;
					// over 17 ms that is a velocity of 10 px/ms.
					float dy = v.getHeight() * (firstVisibleItem - lastPosition) / getNumColumns();
					dy += (lastTop - top);
					velocity = dy / (currentTimeMillis - lastTimeMillis);
				}
				lastTimeMillis = currentTimeMillis;
				lastPosition = firstVisibleItem;
				lastTop = top;
				
				// The bounce fires only for a fling or settle, not while the finger drags, and
				// only when the list is at either end moving at 0.1 px/ms or faster.
				if (v != null && scrollState != SCROLL_STATE_TOUCH_SCROLL &&
				    (isAtTop() || isAtBottom()) && Math.abs(velocity) >= 0.1f) {
					int amount = elasticOverscrollAmount <= 0 ? v.getHeight() / 2 : elasticOverscrollAmount;
					// Caps the offset by a smoothed velocity (30% previous, 70% current) times 15;
					// previous 2 and current 4 give (0.6 + 2.8) × 15 = 51 px.
					amount = Math.min(amount, (int) Math.abs((lastVelocity * 0.3f + velocity * 0.7f) * 15));
					int height = getHeight();
					TranslateAnimation ta;
					int len = getChildCount();
					for (int i = 0; i < len; i++) {
						v = getChildAt(i);
						if (v.getVisibility() == VISIBLE) {
							// Each visible child starts offset in proportion to its distance from
							// the top (negative velocity) or from the bottom (positive velocity),
							// then returns over 200 ms.
							if (velocity < 0) ta = new TranslateAnimation(0, 0, amount * v.getTop() / height, 0);
							else ta = new TranslateAnimation(0, 0, -amount * (height - v.getBottom()) / height, 0);
							ta.setDuration(200);
							v.startAnimation(ta);
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int newstate) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, newstate);
				}
				// Stored after forwarding; onScroll reads it to skip the bounce during touch
				// scrolling.
				scrollState = newstate;
			}
		});
	}
	
	private void startChildAnimations() {
		for (int i = 0; i < getChildCount(); i++) {
			// The creator's result wins; a null result, or no creator, falls back to
			// createItemAnimation.
			Animation a = itemAnimationCreator != null ? itemAnimationCreator.createAnimation(i) : null;
			if (a == null) {
				a = createItemAnimation(i);
			}
			if (a != null) {
				getChildAt(i).startAnimation(a);
			}
		}
		// Cleared only after the loop, because createItemAnimation reads the recorded indexes for
		// every child.
		itemPositions.clear();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A release counts as an empty-space click only if the pointer never moved beyond
				// the touch slop and the down point maps to no item.
				touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				touchDownX = ev.getX();
				touchDownY = ev.getY();
				touchMoved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - touchDownX) > touchSlop ||
				    Math.abs(ev.getY() - touchDownY) > touchSlop) {
					touchMoved = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!touchMoved && emptySpaceClickListener != null &&
					pointToPosition((int) touchDownX, (int) touchDownY) == INVALID_POSITION) {
					emptySpaceClickListener.onEmptySpaceClick(this);
				}
				break;
		}
		// Every event still reaches the superclass, so the empty-space callback does not consume
		// the tap.
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * If the first row is partly scrolled off, the next row is used. For example, first visible 6
	 * with top -10 and 3 columns gives 9. The result is INVALID_POSITION when that passes the last
	 * visible position or there are no children.
	 */
	public int getFirstFullyVisiblePosition() {
		int position = INVALID_POSITION;
		if (getChildCount() > 0) {
			position = getFirstVisiblePosition();
			if (position != INVALID_POSITION) {
				if (getChildAt(0).getTop() < 0) {
					position += getNumColumns();
				}
				if (position > getLastVisiblePosition()) {
					position = INVALID_POSITION;
				}
			}
		}
		return position;
	}
	
	public int getScrollState() {
		return scrollState;
	}

	public void prepareAnimation() {
		prepareAnimationWithDuration(300);
	}
	
	/**
	 * Call this before the adapter change that triggers the next layout. It stores visible child
	 * indexes, not adapter positions, keyed by item or mapped id.
	 */
	public void prepareAnimationWithDuration(long duration) {
		animationDuration = duration;
		animateOnLayout = true;
		itemPositions.clear();
		for (int i = 0; i < getChildCount(); i++) {
			int idx = getFirstVisiblePosition() + i;
			if (idx < getAdapter().getCount()) {
				Object id = getAdapter().getItem(idx);
				if (idMapper != null) {
					itemPositions.put(idMapper.convert(id), i);
				} else {
					itemPositions.put(id, i);
				}
			}
		}
	}
	
	public void cancelAutoScroll() {
		removeCallbacks(autoScrollRunnable);
		scrollScheduled = false;
	}
	
	public void clearAnimations() {
		animateOnLayout = false;
		itemPositions.clear();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).clearAnimation();
		}
	}
	
	/**
	 * position is a child index. An id that was not recorded gets the default resource animation,
	 * and an id at the same index gets null. A moved id whose old index now has no child slides in
	 * from a neighbouring cell. Otherwise it slides from the old child's position.
	 */
	public Animation createItemAnimation(int position) {
		Animation a = null;
		int idx = getFirstVisiblePosition() + position;
		Object id = getAdapter().getItem(idx);
		if (id != null) {
			if (idMapper != null) {
				id = idMapper.convert(id);
			}
			if (!itemPositions.containsKey(id)) {
				a = AnimationUtils.loadAnimation(getContext(), AnimRes.defaultAnim);
				a.setDuration(DisplayUtils.scaleDuration(getContext(), animationDuration));
			} else {
				int oldPosition = itemPositions.get(id);
				if (oldPosition != position) {
					View oldView = getChildAt(oldPosition);
					View newView = getChildAt(position);
					if (oldView == null && newView != null) {
						// In the top row, a first-column item enters from the last cell of the row
						// above; any other item enters from the cell to its left.
						if (newView.getTop() <= getPaddingTop()) {
							if (newView.getLeft() == getPaddingLeft()) {
								int width = newView.getWidth() * (getNumColumns() - 1);
								a = new TranslateAnimation(width, 0, -newView.getHeight(), 0);
							} else {
								a = new TranslateAnimation(-newView.getWidth(), 0, 0, 0);
							}
						} else {
							// Below the top row, a last-column item enters from the first column
							// of the row below; any other item enters from the cell to its right.
							if (newView.getRight() == (getWidth() - getPaddingRight())) {
								a = new TranslateAnimation(getPaddingLeft() - newView.getLeft(), 0,
									newView.getBottom() - newView.getTop(), 0);
							} else {
								a = new TranslateAnimation(newView.getRight() - newView.getLeft(), 0, 0, 0);
							}
						}
						a.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
							android.R.interpolator.decelerate_cubic));
						a.setDuration(DisplayUtils.scaleDuration(getContext(), animationDuration));
					} else if (newView != null) {
						a = new TranslateAnimation(oldView.getLeft() - newView.getLeft(), 0, oldView.getTop() - newView.getTop(), 0);
						a.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
							android.R.interpolator.decelerate_cubic));
						a.setDuration(DisplayUtils.scaleDuration(getContext(), animationDuration));
					}
				}
			}
		}
		return a;
	}
	
	/**
	 * y is a screen coordinate. Each edge zone extends half a child height inward from the padding
	 * and applies only if the grid can still scroll that way. Entering a zone schedules the
	 * runnable after 700 ms, switching edges restarts that delay, and leaving both zones cancels
	 * it.
	 */
	public void updateAutoScroll(int y) {
		if (getChildCount() == 0) return;
		getLocationOnScreen(screenLocation);
		if ((getFirstVisiblePosition() > 0 || getChildAt(0).getTop() < 0) &&
			y <= screenLocation[1] + getPaddingTop() + getChildAt(0).getHeight() / 2) {
			if (!scrollScheduled) {
				postDelayed(autoScrollRunnable, 700);
				scrollScheduled = true;
			} else if (bottomEdgeScroll) {
				removeCallbacks(autoScrollRunnable);
				postDelayed(autoScrollRunnable, 700);
			}
			bottomEdgeScroll = false;
		} else if ((getLastVisiblePosition() < getAdapter().getCount() - 1) &&
			y >= screenLocation[1] + getHeight() - getPaddingBottom() - getChildAt(0).getHeight() / 2) {
			if (!scrollScheduled) {
				postDelayed(autoScrollRunnable, 700);
				scrollScheduled = true;
			} else if (!bottomEdgeScroll) {
				removeCallbacks(autoScrollRunnable);
				postDelayed(autoScrollRunnable, 700);
			}
			bottomEdgeScroll = true;
		} else if (scrollScheduled) {
			removeCallbacks(autoScrollRunnable);
			scrollScheduled = false;
		}
	}
	
	public boolean isAtBottom() {
		// An empty grid counts as both top and bottom; the bottom check allows 1 px of tolerance.
		return getChildCount() == 0 || (getLastVisiblePosition() == getAdapter().getCount() - 1 &&
			getChildAt(getChildCount() - 1).getBottom() <= (getHeight() - getPaddingBottom() + 1));
	}
	
	public boolean isAtTop() {
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onLayout(boolean changed, int l, int t, int w, int h) {
	    super.onLayout(changed, l, t, w, h);
	    if (animateOnLayout) {
	    	if (changed) {
				// After a size change, a zero-duration animation on the grid defers
				// startChildAnimations to its end callback instead of running it within this
				// layout pass.
				Animation anim = new AlphaAnimation(0f, 0f);
				anim.setDuration(0);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation a) {
						startChildAnimations();
					}

					@Override
					public void onAnimationRepeat(Animation a) {
					}

					@Override
					public void onAnimationStart(Animation a) {
					}
					
				});
				startAnimation(anim);
	    	} else {
	    		startChildAnimations();
	    	}
	    	// Reset so that only the first layout after a prepare call animates.
	    	animateOnLayout = false;
	    }
	}
	
	public void scrollToTop() {
		if (getChildCount() > 0) {
			setSelection(0);
			smoothScrollToPosition(0);
		}
	}
	
	public void setElasticOverscrollAmount(int amount) {
		elasticOverscrollAmount = amount;
	}
	
	public void setElasticOverscrollEnabled(boolean enabled) {
		elasticOverscrollEnabled = enabled;
	}
	
	public void setItemAnimationCreator(ItemAnimationCreator creator) {
		itemAnimationCreator = creator;
	}
	
	public void setItemIdMapper(Converter t) {
		idMapper = t;
	}
	
	public void setOnEmptySpaceClickListener(OnEmptySpaceClickListener l) {
		emptySpaceClickListener = l;
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}
}
