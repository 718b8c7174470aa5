/*
 * A FrameLayout that shows one child at a time, chosen by currentIndex, and steps through its
 * children in a cycle with a selectable transition. showNext swaps visibility through showChild,
 * calls onViewShown, builds an in/out pair in applyAnimation and starts it. The out-animation's
 * AnimationLayerListener puts the layout on a hardware layer while it runs. Its posted
 * LayerResetTask then calls onViewHidden and restores the layer type. With no animation,
 * onViewHidden is called at once.
 */
package com.ss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import app.display.FlipXAnimation;
import app.display.FlipYAnimation;

/**
 * FrameLayout that animates when its child view has been changed.
 */
public class AnimateFrameLayout extends FrameLayout {
	/**
	 * Milliseconds per transition, set to 250 in both constructors.
	 */
	private long duration;
	/**
	 * Starts at 0, so the first child added is the visible one.
	 */
	private int currentIndex;

	private Animation inAnimation;
	private Animation outAnimation;
	private Interpolator interpolator;

	/**
	 * Codes 0–3 are slides: 0 enters from the left, 1 from the right, 2 from the top, 3 from the
	 * bottom, and the outgoing view leaves the opposite way. Code 4 is a crossfade. Codes 5–8 pair
	 * a FlipX or FlipY animation with a slide in from below, above, the right and the left. Code
	 * -2 clears both animations so showNext skips animating.
	 */
	private void applyAnimation(int animation, View currentView) {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// The smaller screen side scales the camera distance in the flip cases.
		int min = Math.min(dm.widthPixels, dm.heightPixels);
		int width = getWidth();
		int height = getHeight();

		if(animation == -2) {	// no animation
			outAnimation = inAnimation = null;
			return;
		}
		if(animation == -1)	// random
			animation = getRandomAniType();

		AnimationSet set;
		FlipXAnimation flipX;
		FlipYAnimation flipY;
		float perspective;
		switch(animation) {
			case 0:
				inAnimation = new TranslateAnimation(-width, 0, 0, 0);
				outAnimation = new TranslateAnimation(0, width, 0, 0);
				break;

			case 1:
				inAnimation = new TranslateAnimation(width, 0, 0, 0);
				outAnimation = new TranslateAnimation(0, -width, 0, 0);
				break;

			case 2:
				inAnimation = new TranslateAnimation(0, 0, -height, 0);
				outAnimation = new TranslateAnimation(0, 0, 0, height);
				break;

			case 3:
				inAnimation = new TranslateAnimation(0, 0, height, 0);
				outAnimation = new TranslateAnimation(0, 0, 0, -height);
				break;

			case 4:
				inAnimation = new AlphaAnimation(0f, 1f);
				outAnimation = new AlphaAnimation(1f, 0f);
				break;

			case 5:
				set = new AnimationSet(true);
				flipX = new FlipXAnimation(-90, 0, height / 2f, 0, 0, false);
				// Integer arithmetic runs before the float assignment: height 500 with min 1080
				// gives -4000 / 1080 = -3, truncated toward zero.
				perspective = height * -8 / min;
				flipX.setCameraDistance(getContext(), perspective);
				set.addAnimation(flipX);
				set.addAnimation(new TranslateAnimation(0, 0, height, 0));
				inAnimation = set;

				set = new AnimationSet(true);
				flipX = new FlipXAnimation(0, 90, height / 2f, height, 0, false);
				flipX.setCameraDistance(getContext(), perspective);
				set.addAnimation(flipX);
				set.addAnimation(new TranslateAnimation(0, 0, 0, -height));
				outAnimation = set;
				break;
			case 6:
				set = new AnimationSet(true);
				flipX = new FlipXAnimation(90, 0, width / 2f, height, 0, false);
				perspective = height * -8 / min;
				flipX.setCameraDistance(getContext(), perspective);
				set.addAnimation(flipX);
				set.addAnimation(new TranslateAnimation(0, 0, -height, 0));
				inAnimation = set;

				set = new AnimationSet(true);
				flipX = new FlipXAnimation(0, -90, width / 2f, 0, 0, false);
				flipX.setCameraDistance(getContext(), perspective);
				set.addAnimation(flipX);
				set.addAnimation(new TranslateAnimation(0, 0, 0, height));
				outAnimation = set;
				break;

			case 7:
				set = new AnimationSet(true);
				flipY = new FlipYAnimation(90, 0, 0, width / 2f, 0, false);
				perspective = width * -8 / min;
				flipY.setCameraDistance(getContext(), perspective);
				set.addAnimation(flipY);
				set.addAnimation(new TranslateAnimation(width, 0, 0, 0));
				inAnimation = set;

				set = new AnimationSet(true);
				flipY = new FlipYAnimation(0, -90, width, width / 2f, 0, false);
				flipY.setCameraDistance(getContext(), perspective);
				set.addAnimation(flipY);
				set.addAnimation(new TranslateAnimation(0, -width, 0, 0));
				outAnimation = set;
				break;

			case 8:
				set = new AnimationSet(true);
				flipY = new FlipYAnimation(-90, 0, width, width / 2f, 0, false);
				perspective = width * -8 / min;
				flipY.setCameraDistance(getContext(), perspective);
				set.addAnimation(flipY);
				set.addAnimation(new TranslateAnimation(-width, 0, 0, 0));
				inAnimation = set;

				set = new AnimationSet(true);
				flipY = new FlipYAnimation(0, 90, 0, width / 2f, 0, false);
				flipY.setCameraDistance(getContext(), perspective);
				set.addAnimation(flipY);
				set.addAnimation(new TranslateAnimation(0, width, 0, 0));
				outAnimation = set;
				break;
		}
		// Duration and interpolator are read here, so setDuration and setInterpolator take effect
		// at the next showNext.
		inAnimation.setDuration(duration);
		outAnimation.setDuration(duration);
		if(interpolator != null) {
			inAnimation.setInterpolator(interpolator);
			outAnimation.setInterpolator(interpolator);
		}

		// The listener goes only on the out-animation, because its end is what hides the old view
		// and resets the layer.
		outAnimation.setAnimationListener(new AnimationLayerListener(this, currentView));
	}

	/**
	 * Returns false when the index is unchanged or has no child. The old child becomes INVISIBLE
	 * immediately, and ViewGroup still draws a child while it has an animation, so its
	 * out-animation stays visible.
	 */
	private boolean showChild(int newIndex) {
		if(currentIndex == newIndex)
			return false;

		View newCurrent = getChildAt(newIndex);
		if(newCurrent == null) {
			return false;
		}
		newCurrent.setVisibility(View.VISIBLE);

		View old = getChildAt(currentIndex);
		if(old != null)
			old.setVisibility(View.INVISIBLE);

		currentIndex = newIndex;
		return true;
	}

	private int getRandomAniType() {
		// Picks 0–8 and remaps 4 (crossfade) to 3, so random never fades and code 3 comes up twice
		// as often as the others.
		int n = ((int)(Math.random() * 1000)) % 9;
		if(n == 4)	// alpha animation
			n = 3;
		return n;
	}

	/**
	 * Hooks for subclasses: onViewShown runs after the visibility swap and before animating, and
	 * onViewHidden runs after the out-animation ends or at once when there is none.
	 */
	protected void onViewShown(View newCurrentView) { }
	protected void onViewHidden(View view) { }

	public AnimateFrameLayout(Context context) {
		super(context);
		duration = 250;
	}

	public AnimateFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		duration = 250;
	}

	/**
	 * Shows the next child with a transition.
	 * @param animation transition type, -1 for random, -2 for none
	 */
	public void showNext(int animation) {
		// An empty layout ignores the call.
		if(getChildCount() == 0) return;

		View currentView = getChildAt(currentIndex);
		int newIndex;
		// The index wraps: with 3 children, index 2 moves to 0.
		if(currentIndex >= getChildCount() - 1)
			newIndex = 0;
		else
			newIndex = currentIndex + 1;

		// With one child, index 0 maps to 0, showChild returns false, and nothing happens.
		if(!showChild(newIndex))
			return;

		View newView = getChildAt(newIndex);
		onViewShown(newView);

		applyAnimation(animation, currentView);
		// Both are null only for code -2.
		if(inAnimation != null && outAnimation != null) {
			newView.startAnimation(inAnimation);
			currentView.startAnimation(outAnimation);
		} else {
			onViewHidden(currentView);
		}
	}

	public View getCurrentView() {
			return getChildAt(currentIndex);
		}

	public long getDuration() {
		return duration;
	}

	/**
	 * Uses the same wrap as showNext without changing any state; with no children, getChildAt(0)
	 * gives null.
	 */
	public View getNextView() {
		int newIndex;
		if(currentIndex >= getChildCount() - 1)
			newIndex = 0;
		else
			newIndex = currentIndex + 1;
		return getChildAt(newIndex);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);

		// A child added later starts INVISIBLE unless its index equals currentIndex at the time it
		// is added.
		child.setVisibility(indexOfChild(child) == currentIndex ? View.VISIBLE : View.INVISIBLE);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}
}
