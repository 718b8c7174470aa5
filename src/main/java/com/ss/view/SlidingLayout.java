/*
 * Abstract frame layout that slides its content between an open position at scroll (0, 0) and a
 * closed position that subclasses supply through getScrollXOnClosed and getScrollYOnClosed. open
 * and close first set the status and notify the callback. They then scroll either at once or
 * through a decelerating ValueAnimator whose length grows with the distance left to travel. The
 * single animator field is shared, so a new open or close cancels any running animation.
 * dispatchDraw dims the background by scroll position, onLayout snaps a closed layout back to its
 * offsets, and isIntercepted lets registered interceptors veto actions for subclasses.
 */
package com.ss.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import app.display.DisplayUtils;

import java.util.ArrayList;

public abstract class SlidingLayout extends FrameLayout {

	/**
	 * Values of status; the field starts at 0, so a new layout counts as opened.
	 */
	private static final int STATUS_OPENED = 0;
	private static final int STATUS_CLOSED = 1;

	public interface SlidingLayoutCallback {

		void onOpened(SlidingLayout layout);

		void onScrolled(SlidingLayout layout);

		void onClosed(SlidingLayout layout);
	}

	public interface SlidingLayoutInterceptor {

		boolean intercept(int id, int action);
	}

	private ArrayList<SlidingLayoutInterceptor> interceptors = new ArrayList<SlidingLayoutInterceptor>(5);
	protected int status = 0;
	protected int closedOffset;
	protected SlidingLayoutCallback callback;
	private ValueAnimator animator;

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initState runs from the constructor, so a subclass override runs before that subclass's
		// own field initializers.
		initState();
	}

	public void addInterceptor(SlidingLayoutInterceptor interceptor) {
		if (!interceptors.contains(interceptor))
			interceptors.add(interceptor);
	}

	public void close(boolean animate) {
		closeWithCallback(animate, null);
	}

	public void closeWithCallback(boolean animate, final Runnable runnable) {

		// Status and onClosed change before any scrolling, so the callback still sees the old
		// scroll position.
		status = STATUS_CLOSED;
		if (callback != null)
			callback.onClosed(this);

		final int closedScrollX = getScrollXOnClosed();
		final int closedScrollY = getScrollYOnClosed();

		if (animate) {
			final int startX = getScrollX();
			final int startY = getScrollY();
			if (animator != null && animator.isRunning())
				animator.cancel();
			animator = ValueAnimator.ofFloat(0, 1);
			animator.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
			// Duration is 250 ms times the larger fraction of the first child's size still to
			// travel: width 400 and a move from 0 to 200 give 0.5, so 125 ms before scaleDuration.
			// The layout must have at least one child.
			float xRatio = (float)Math.abs(closedScrollX - startX) / (float)getChildAt(0).getWidth();
			float yRatio = (float)Math.abs(closedScrollY - startY) / (float)getChildAt(0).getHeight();
			long duration = (long)(Math.max(xRatio, yRatio) * 250);
			animator.setDuration(DisplayUtils.scaleDuration(getContext(), duration));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float)animation.getAnimatedValue();
					scrollTo((int)(startX + (closedScrollX - startX) * value), (int)(startY + (closedScrollY - startY) * value));
				}
			});
			if (runnable != null)
				animator.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// ValueAnimator also calls onAnimationEnd after cancel, so the runnable
						// still runs when a later open or close interrupts this animation.
						runnable.run();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationStart(Animator animation) {
					}
				});
			animator.start();
		} else {
			scrollTo(closedScrollX, closedScrollY);
			if (runnable != null)
				runnable.run();
		}
	}

	/**
	 * Asks interceptors from last added to first and stops at the first that returns true; with
	 * none registered the answer is false.
	 */
	protected boolean isIntercepted(int id, int action) {
		for (int i = interceptors.size() - 1; i >= 0; --i)
			if (interceptors.get(i).intercept(id, action))
				return true;
		return false;
	}

	// Dims the background in proportion to how far the layout is from its closed position.
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Alpha falls from 150 at scroll 0 to 0 at the closed offset: a closed X of 400 and a
		// scroll X of 100 give 150 - 15000 / 400 = 150 - 37 = 113 with integer division.
		int xAlpha = 0;
		if (getScrollXOnClosed() != 0)
			xAlpha = 150 - getScrollX() * 150 / getScrollXOnClosed();
		int yAlpha = 0;
		if (getScrollYOnClosed() != 0)
			yAlpha = 150 - getScrollY() * 150 / getScrollYOnClosed();
		// With no closed Y offset only the X alpha counts; the color is drawn before the children,
		// so they appear over the dimming.
		canvas.drawColor(Color.argb(getScrollYOnClosed() != 0 ? Math.max(xAlpha, yAlpha) : xAlpha, 0, 0, 0));
		super.dispatchDraw(canvas);
	}

	protected void initState() {
		closedOffset = 0;
	}

	public void open(boolean animate) {

		status = STATUS_OPENED;
		if (callback != null)
			callback.onOpened(this);

		if (animate) {
			if (animator != null && animator.isRunning())
				animator.cancel();
			// Runs from 1 to 0 and scales the starting scroll, so the content moves from where it
			// is to (0, 0); the duration is based on that same distance.
			animator = ValueAnimator.ofFloat(1, 0);
			animator.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
			final float scrollX = getScrollX();
			final float scrollY = getScrollY();
			float xRatio = Math.abs(scrollX) / getChildAt(0).getWidth();
			float yRatio = Math.abs(scrollY) / getChildAt(0).getHeight();
			long duration = (long)(Math.max(xRatio, yRatio) * 250);
			animator.setDuration(DisplayUtils.scaleDuration(getContext(), duration));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float)animation.getAnimatedValue();
					scrollTo((int)(scrollX * value), (int)(scrollY * value));
				}
			});
			animator.start();
		} else {
			scrollTo(0, 0);
		}
	}

	protected abstract int getScrollXOnClosed();

	protected abstract int getScrollYOnClosed();

	public int getStatus() {
		return status;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The closed offsets are read from the subclass again after every layout pass; an opened
		// layout keeps its scroll.
		if (status == STATUS_CLOSED)
			scrollTo(getScrollXOnClosed(), getScrollYOnClosed());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Fires on every scroll change, including each animation frame and the jumps made by open,
		// close and onLayout.
		if (callback != null)
			callback.onScrolled(this);
	}

	public void setCallback(SlidingLayoutCallback callback) {
		this.callback = callback;
	}
}
