/*
 * ViewPager that can drop its adapter and later restore it, fading back in at the page it was on.
 * It also shades the title strip and padding bands with a translucent scrim. detachAdapter saves
 * the current item and adapter, turns off the layout transition, hides the pager and clears the
 * adapter. restoreAdapter sets the saved adapter again and, 500 ms later, showRunnable jumps to
 * the saved page, fades the pager in and restores the transition. The title strip is found among
 * the children on first measure, given the pager's full width and drawn shifted left by the left
 * padding.
 */
package com.android.cts.squarehomepro;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

public class MainMenuViewPager extends ViewPager {
    private PagerTitleStrip titleStrip;
    private int savedItem;
    private PagerAdapter savedAdapter;

    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            setCurrentItem(savedItem, false);
            CommonUtils.setVisibilityWithAnimation(getContext(), MainMenuViewPager.this, VISIBLE, android.R.anim.fade_in);
            // The transition is restored only after the unanimated page jump, so the jump is not
            // animated.
            setLayoutTransition(layoutTransition);
        }
    };

    private Paint scrimPaint = new Paint();
    private LayoutTransition layoutTransition;

    public MainMenuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Black with alpha 0x30, about 19% opacity.
        scrimPaint.setColor(0x30000000);
        // The constructor dereferences the layout transition, so the view must be inflated with
        // one.
        layoutTransition = getLayoutTransition();
        layoutTransition.setDuration(UiUtils.scaleDuration(context, 500L));
    }

    private void attachAdapter() {
        setAdapter(savedAdapter);
        // Removing the pending runnable first keeps repeated restores from stacking fade-ins.
        removeCallbacks(showRunnable);
        postDelayed(showRunnable, 500L);
    }

    private PagerTitleStrip getPagerTitleStrip() {
        if (titleStrip == null) {
            // Keeps the last PagerTitleStrip found; while none exists the search repeats on every
            // call.
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v instanceof PagerTitleStrip)
                    titleStrip = (PagerTitleStrip) v;
            }
        }
        return titleStrip;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Uses the cached field, so no scrim is drawn until onMeasure has found the strip.
        if (titleStrip != null) {
            // The canvas is scrolled with the pages, so scrollX keeps the scrim fixed on screen.
            float left = getScrollX();
            // Four bands are shaded: the strip's height at the top, the bottom padding, and the
            // left and right padding columns between them.
            canvas.drawRect(left, 0, left + getWidth(), titleStrip.getHeight(), scrimPaint);
            canvas.drawRect(left, getHeight() - getPaddingBottom(), left + getWidth(), getHeight(), scrimPaint);
            canvas.drawRect(left, titleStrip.getHeight(), left + getPaddingLeft(), getHeight() - getPaddingBottom(), scrimPaint);
            canvas.drawRect(left + (getWidth() - getPaddingRight()), titleStrip.getHeight(), left + getWidth(), getHeight() - getPaddingBottom(), scrimPaint);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == titleStrip) {
            // Shifting left by the left padding lines the strip up with the pager's left edge; the
            // translation is undone so later children draw normally.
            canvas.translate(-getPaddingLeft(), 0);
            boolean ret = super.drawChild(canvas, child, drawingTime);
            canvas.translate(getPaddingLeft(), 0);
            return ret;
        } else
            return super.drawChild(canvas, child, drawingTime);
    }

    public void restoreAdapter() {
        attachAdapter();
    }

    void detachAdapter() {
        setLayoutTransition(null);
        savedItem = getCurrentItem();
        savedAdapter = getAdapter();
        setVisibility(INVISIBLE);
        setAdapter(null);
        postDelayed(new PagerRunnable(this), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup pagerTitleStrip = getPagerTitleStrip();
        if (pagerTitleStrip != null) {
            // The strip is measured again at exactly the pager's measured width while keeping its
            // own measured height.
            pagerTitleStrip.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pagerTitleStrip.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }
}
