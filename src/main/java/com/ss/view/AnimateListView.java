/*
 * Extends ListView with the same record-then-layout item animations, edge auto-scroll, and
 * horizontal swipe-to-dismiss. dispatchTouchEvent drags a row sideways when it moves past the
 * touch slop while the list is idle and the SwipeListener allows that row. On release,
 * animateSwipeResult either settles the row back or slides it out and reports onSwipe. drawChild
 * paints a band of swipeColor behind any offset row, fading as the row moves further. The internal
 * scroll listener records the scroll state, which gates swiping, and forwards events to the
 * caller's listener.
 */
package com.ss.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;

import app.display.DisplayUtils;

import java.util.HashMap;

public class AnimateListView extends ListView {
	
	/**
	 * canSwipePosition receives the adapter position under the down event, which may be
	 * INVALID_POSITION; onSwipe receives the same position once the slide-out finishes.
	 */
	public static interface SwipeListener {
		
		public boolean canSwipePosition(int position);
		
		public void onSwipe(AnimateListView view, int position);
	}
	
	private SwipeListener swipeListener;
	/**
	 * A swipeColor with zero alpha skips both the band drawing and the extra invalidate calls.
	 */
	private int swipeColor = Color.TRANSPARENT;
	
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	
	private OnScrollListener internalScrollListener = new OnScrollListener() {
		
		@Override
		public void onScroll(AbsListView list, int first, int count, int total) {
			if (scrollListener != null) {
				scrollListener.onScroll(list, first, count, total);
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView list, int state) {
			scrollState = state;
			if (scrollListener != null) {
				scrollListener.onScrollStateChanged(list, state);
			}
		}
	};
	
	private HashMap<Object, Integer> itemPositions = new HashMap<Object, Integer>();
	private boolean animateOnLayout = false;
	private long animationDuration = 300;
	
	/**
	 * Moves one row toward the active edge every 700 ms; scrolling up places the row above the
	 * first visible one at the top.
	 */
	private Runnable autoScrollRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (bottomEdgeScroll) {
				smoothScrollBy(getChildAt(0).getHeight(), 400);
			} else {
				int position = getFirstVisiblePosition();
				if (position != ListView.INVALID_POSITION && position >= 1) {
					smoothScrollToPositionFromTop(position - 1, 0, 400);
				} else {
					smoothScrollBy(-getChildAt(0).getHeight(), 400);
				}
			}
			
			postDelayed(this, 700);
		}
	};
	private boolean scrollScheduled = false;
	private boolean bottomEdgeScroll = false;
	private int[] screenLocation = new int[2];
	private Converter idMapper;
	private Paint swipePaint;
	
	private AbsListView.OnScrollListener scrollListener;
	/**
	 * -1 means the slop has not been read yet; it is loaded on the first touch event.
	 */
	private int touchSlop = -1;
	private boolean swiping;
	private int swipePosition;
	private int downX;

	public AnimateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		super.setOnScrollListener(internalScrollListener);
	}
	
	/**
	 * position is an adapter position converted to a child index; if the row is off screen,
	 * nothing animates. reset slides the row back to 0. Otherwise it moves a full width in the
	 * direction it was dragged, onSwipe runs at the end, and the translation is then reset to 0.
	 */
	private void animateSwipeResult(final int position, final boolean reset) {
		final View child = getChildAt(position - getFirstVisiblePosition());
		if (child != null) {
			ValueAnimator a;
			if (reset) {
				a = ValueAnimator.ofFloat(child.getTranslationX(), 0);
			} else {
				if (child.getTranslationX() > 0) {
					a = ValueAnimator.ofFloat(child.getTranslationX(), child.getWidth());
				} else {
					a = ValueAnimator.ofFloat(child.getTranslationX(), -child.getWidth());
				}
			}
			a.setDuration(150);
			a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator a) {
					Float x = (Float) a.getAnimatedValue();
					child.setTranslationX(x);
					if (Color.alpha(swipeColor) > 0) {
						invalidate();
					}
				}
			});
			a.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator a) {
				}
				
				@Override
				public void onAnimationRepeat(Animator a) {
				}
				
				@Override
				public void onAnimationEnd(Animator a) {
					if (!reset && swipeListener != null) {
						swipeListener.onSwipe(AnimateListView.this, position);
						child.setTranslationX(0);
						if (Color.alpha(swipeColor) > 0) {
							invalidate();
						}
					}
				}
				
				@Override
				public void onAnimationCancel(Animator a) {
					
				}
			});
			a.start();
		}
		// Posted whether or not a child was found, undoing the setEnabled(false) made when the
		// swipe started.
		post(new Runnable() {
			
			@Override
			public void run() {
				AnimateListView.this.setEnabled(true);
			}
		});
	}
	
	/**
	 * Only vertical moves are animated. When the old index has no child, the start offset is (old
	 * − new) rows times this child's height, so old 5, new 2 and height 80 start 240 px below.
	 */
	private Animation createItemAnimation(int position) {
		Animation a = null;
		int idx = getFirstVisiblePosition() + position;
		Object id = getAdapter().getItem(idx);
		if (id != null) {
			if (idMapper != null) {
				id = idMapper.convert(id);
			}
			if (!itemPositions.containsKey(id)) {
				Context context = getContext();
				a = AnimationUtils.loadAnimation(context, AnimRes.defaultAnim);
				a.setDuration(DisplayUtils.scaleDuration(context, animationDuration));
			} else {
				int oldPosition = itemPositions.get(id);
				if (oldPosition != position) {
					View oldView = getChildAt(oldPosition);
					View newView = getChildAt(position);
					if (oldView == null && newView != null) {
						if (oldPosition >= 0) {
							a = new TranslateAnimation(0, 0, (oldPosition - position) * newView.getHeight(), 0);
						} else {
							a = AnimationUtils.loadAnimation(getContext(), AnimRes.defaultAnim);
						}
						a.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
							android.R.interpolator.decelerate_cubic));
						a.setDuration(DisplayUtils.scaleDuration(getContext(), animationDuration));
					} else if (newView != null) {
						Interpolator in = AnimationUtils.loadInterpolator(getContext(),
							android.R.interpolator.decelerate_cubic);
						a = new TranslateAnimation(0, 0, oldView.getTop() - newView.getTop(), 0);
						a.setInterpolator(in);
						a.setDuration(DisplayUtils.scaleDuration(getContext(), animationDuration));
					}
				}
			}
		}
		return a;
	}
	
	/**
	 * The recorded indexes are cleared only after every child has been given its animation.
	 */
	private void startChildAnimations() {
		for (int i = 0; i < getChildCount(); i++) {
			Animation a = createItemAnimation(i);
			if (a != null) {
				getChildAt(i).startAnimation(a);
			}
		}
		itemPositions.clear();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchSlop < 0) {
			touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		}
		
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				swiping = false;
				downX = (int)ev.getX();
				int position = pointToPosition(downX, (int)ev.getY());
				// The candidate row is fixed at the down event; INVALID_POSITION disables swiping
				// for the whole gesture.
				if (swipeListener != null && swipeListener.canSwipePosition(position)) {
					swipePosition = position;
				} else {
					swipePosition = ListView.INVALID_POSITION;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A swipe starts at most once per gesture, only while the list is idle and
				// horizontal travel exceeds the slop. It then clears the pressed state, stops
				// parents from intercepting, and disables the list.
				if (!swiping && scrollState == OnScrollListener.SCROLL_STATE_IDLE &&
					swipePosition != ListView.INVALID_POSITION && Math.abs((int)ev.getX() - downX) > touchSlop) {
					swiping = true;
					setPressed(false);
					requestDisallowInterceptTouchEvent(true);
					setEnabled(false);
				}
				if (swiping) {
					View child = getChildAt(swipePosition - getFirstVisiblePosition());
					if (child != null) {
						// The row follows the raw horizontal distance from the down point.
						child.setTranslationX(ev.getX() - downX);
						child.setPressed(false);
					}
					if (Color.alpha(swipeColor) > 0) {
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (swiping) {
					requestDisallowInterceptTouchEvent(false);
					int w = getWidth();
					// A cancel, or travel under a quarter of the width, resets the row; at width
					// 1080, at least 270 px dismisses it.
					animateSwipeResult(swipePosition,
										ev.getAction() == MotionEvent.ACTION_CANCEL ||
										Math.abs((int)ev.getX() - downX) < w / 4);
				}
				swiping = false;
				break;
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean r = super.drawChild(canvas, child, drawingTime);
		if (swipeListener != null) {
			if (Color.alpha(swipeColor) > 0 && child.getTranslationX() != 0) {
				if (swipePaint == null) {
					swipePaint = new Paint();
					swipePaint.setStyle(Paint.Style.FILL);
				}
				swipePaint.setColor(swipeColor);
				// Alpha falls linearly with the offset: 270 px on a 1080 px row gives 255 − 63 =
				// 192.
				swipePaint.setAlpha(255 - (int)Math.abs(child.getTranslationX()) * 255 / child.getWidth());
				// The band fills the strip the row has vacated, on the side it moved away from.
				if (child.getTranslationX() < 0) {
					canvas.drawRect(child.getRight() + child.getTranslationX(), child.getTop(),
						child.getRight(), child.getBottom(), swipePaint);
				} else {
					canvas.drawRect(child.getLeft(), child.getTop(),
						child.getLeft() + child.getTranslationX(), child.getBottom(), swipePaint);
				}
			}
		}
		return r;
	}
	
	/**
	 * Moves to the next position when the first row is partly above the top; returns
	 * INVALID_POSITION if that passes the last visible position or the list is empty.
	 */
	public int getFirstFullyVisiblePosition() {
		int position = INVALID_POSITION;
		if (getChildCount() > 0) {
			position = getFirstVisiblePosition();
			if (position != INVALID_POSITION) {
				if (getChildAt(0).getTop() < 0) {
					position += 1;
				}
				if (position > getLastVisiblePosition()) {
					position = INVALID_POSITION;
				}
			}
		}
		return position;
	}

	public void prepareAnimation() {
		prepareAnimationWithDuration(300);
	}

	/**
	 * Call this before the adapter change; it maps each visible item, or its mapped id, to its
	 * child index for the next layout.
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

	@Override
	@SuppressLint("DrawAllocation")
	protected void onLayout(boolean changed, int l, int t, int w, int h) {
	    super.onLayout(changed, l, t, w, h);
	    if (animateOnLayout) {
	    	if (changed) {
				// After a size change, a zero-duration animation on the list defers
				// startChildAnimations to its end callback instead of running it within this
				// layout pass.
				Animation anim = new AlphaAnimation(0f, 0f);
				anim.setDuration(0);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation a) {
					}
					
					@Override
					public void onAnimationRepeat(Animation a) {
					}
					
					@Override
					public void onAnimationEnd(Animation a) {
						startChildAnimations();
					}
				});
				startAnimation(anim);
	    	} else {
	    		startChildAnimations();
	    	}
			animateOnLayout = false;
	    }
	}
	
	public void setItemIdMapper(Converter t) {
		idMapper = t;
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}
	
	public void setOnSwipeListener(SwipeListener l) {
		swipeListener = l;
	}
	
	public void setSwipeColor(int color) {
		swipeColor = color;
	}
}
