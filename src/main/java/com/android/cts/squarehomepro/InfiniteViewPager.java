/*
 * Pages the activity's home screen views and can wrap around. When infinite scrolling is on and
 * there are more than two pages, the adapter adds a copy of the last page before the first and a
 * copy of the first page after the last. The page-change listener jumps off these copies without
 * animation, and toRealPosition and getCurrentPageIndex turn item positions into real page
 * indexes. Scrolling also drives the wallpaper offset, the page indicator, the sloped transform
 * applied per child in drawChild, and direction blocking on the activity's gesture detector,
 * measured from the page edge recorded at ACTION_DOWN.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class InfiniteViewPager extends ViewPager implements HomeScreenHost {
    private MainActivity activity;

    /**
     * Left edge of the current real page's view at the last ACTION_DOWN; onScrollChanged measures
     * scroll direction and distance from it.
     */
    private int downPageLeft;

    /**
     * Read once from the infiniteScroll setting; wrapping also needs more than two pages, as
     * checked in isInfiniteEnabled.
     */
    private boolean infiniteEnabled;
    private int touchSlop;
    /**
     * True when the tile background effect setting is "2"; drawChild then clears the child's layer
     * type and paints bars above and below each transformed page.
     */
    private boolean useSoftwareLayer;
    /**
     * Assigned only in setPageTransformer, and null unless the transformer is a
     * SlopedPageTransformer.
     */
    private SlopedPageTransformer pageTransformer;
    private boolean scrollingLeft;
    private Paint shadowPaint;

    public InfiniteViewPager(Context context) {
        super(context);

        // The context must be a MainActivity, which supplies the page views and the page count.
        this.activity = (MainActivity) context;
        useSoftwareLayer = AppSettings.getTileBgEffect(context).equals("2");
        infiniteEnabled = AppSettings.getBoolean(context,
                "infiniteScroll", false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setPageTransformer(false, SlopedPageTransformer.create(context));
        setupAdapter();
        addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // In infinite mode the first and last items are copies; move off them onto the real pages
                if (state == 0) {
                    // State 0 is idle: getCurrentPageIndex() + 1 turns a copy into its real item
                    // and leaves a real item in place. With 4 pages (6 items), item 0 becomes 4,
                    // item 5 becomes 1, and item 2 stays.
                    if (isInfiniteEnabled()) {
                        setCurrentItem(getCurrentPageIndex() + 1, false);
                    }
                } else if (isInfiniteEnabled()) {
                    // State 1 is dragging: a drag that starts on a copy is moved to the same
                    // page's real item so it continues from there. With 6 items, 0 jumps to 4 and
                    // 5 jumps to 1.
                    if (state == 1) {
                        if (getCurrentItem() == 0) {
                            setCurrentItem(getAdapter().getCount() - 2, false);
                        } else if (getCurrentItem() == getAdapter().getCount() - 1) {
                            setCurrentItem(1, false);
                        }
                    } else if (state == 2) {
                        // State 2 is settling: onPageScrolled sets no wallpaper offset outside
                        // items 1 to count minus 2, so settling onto a copy animates the offset to
                        // the real target instead; count minus 3 is the last page index.
                        if (getCurrentItem() == 0) {
                            WallpaperHelper.animateWallpaperOffset(getHandler(),
                                    getAdapter().getCount() - 3, 200L);
                        } else if (getCurrentItem() == getAdapter().getCount() - 1) {
                            WallpaperHelper.animateWallpaperOffset(getHandler(), 0f, 200L);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(
                    int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
    }

    private void setupAdapter() {
        setAdapter(new PagerAdapter() {

            // In infinite mode position 0 shows the last page and the last position shows the first page
            private int toRealPosition(int position) {
                // With 4 pages (6 items), 0 maps to 3, 5 maps to 0 and 3 maps to 2; without
                // wrapping, positions already are page indexes.
                if (isInfiniteEnabled()) {
                    if (position == 0) {
                        return activity.getPageCount() - 1;
                    } else if (position == getCount() - 1) {
                        return 0;
                    } else {
                        return position - 1;
                    }
                }
                return position;
            }

            private View getViewAt(Integer position) {
                return activity.getPageAt(toRealPosition(position));
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // A copy and its real item share one View, so removing it here could detach a page
                // still shown at the current item or a neighbour. Removal is skipped when this
                // position's real page matches the current item's page or either wrapped
                // neighbour's. With 6 items and current item 1 (page 0), destroying item 5 is
                // skipped.
                if (isInfiniteEnabled()) {
                    int realPosition = toRealPosition(position);
                    int current = getCurrentItem();
                    if (toRealPosition(current) == realPosition) {
                        return;
                    }
                    if (toRealPosition(current == 0 ? getCount() - 1 : current - 1) == realPosition) {
                        return;
                    }
                    if (toRealPosition(current == getCount() - 1 ? 0 : current + 1) == realPosition) {
                        return;
                    }
                }

                // Otherwise the view leaves the container and goes back to the activity through
                // releasePage.
                final View view = getViewAt(position);
                container.removeView(view);
                activity.releasePage(view);
            }

            @Override
            public int getCount() {
                // The two extra items hold the wrapping copies.
                return isInfiniteEnabled() ? activity.getPageCount() + 2 : activity.getPageCount();
            }

            @Override
            public int getItemPosition(Object object) {
                // Items are keyed by the Integer position from instantiateItem, so this returns
                // the item's own position and ViewPager keeps each item where it is.
                return (Integer) object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final View view = getViewAt(position);
                if (view != null) {
                    // A View has one parent and may still be attached, for example at a copy's
                    // position, so it is detached before being added here.
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    if (view.getParent() == null) {
                        container.addView(view, LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                    }
                }
                // The position is the item key; a null view still returns a key.
                return position;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Compares identity with the view for the key's real page, so a copy and its real
                // item both match the same view.
                return view == getViewAt((Integer) object);
            }
        });
    }

    private boolean isInfiniteEnabled() {
        // With one or two pages, wrapping stays off even when the setting is on, and the item
        // count equals the page count.
        return infiniteEnabled && activity.getPageCount() > 2;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        // Position plus offset is the fractional item being shown.
        float scaledWidth = position + offset;
        if (isInfiniteEnabled()) {
            // With wrapping, the wallpaper follows only between items 1 and count minus 2, shifted
            // down one into page units. With 6 items, halfway between items 2 and 3 gives 2.5 and
            // an offset of 1.5.
            if (scaledWidth >= 1 && scaledWidth <= getAdapter().getCount() - 2) {
                WallpaperHelper.setScaledOffsetX(scaledWidth - 1, offset == 0);
            }
        } else if (!activity.isHomeLocked()) {
            // Without wrapping, the wallpaper follows only while the home screen is unlocked; the
            // flag is true when the pager rests exactly on a page.
            WallpaperHelper.setScaledOffsetX(scaledWidth, offset == 0);
        }
        activity.updateIndicator();
    }

    @Override
    public void setPageTransformer(
            boolean reverseDrawingOrder, ViewPager.PageTransformer transformer) {
        // drawChild needs the concrete type for beginTransform and endTransform; any other
        // transformer, or null, leaves the field null so pages draw untransformed.
        pageTransformer = transformer instanceof SlopedPageTransformer
                ? (SlopedPageTransformer) transformer : null;
        super.setPageTransformer(reverseDrawingOrder, transformer);
    }

    @Override
    public void restoreState() {
        // A fresh adapter rebuilds the item count and copies from the activity's current pages.
        setupAdapter();

    }

    @Override
    public void saveState() {
        // While locked, a ListHolder first child refreshes its scroll effect; otherwise the
        // wallpaper snaps to the current real page index.
        if (activity.isHomeLocked()) {
            if (getChildAt(0) instanceof ListHolder) {
                ((ListHolder) getChildAt(0)).updateScrollEffect();
            }
        } else {
            WallpaperHelper.setScaledOffsetX(getCurrentPageIndex(), true);
        }
    }

    @Override
    public boolean canScrollBack() {
        // With wrapping there is always a page on both sides.
        return isInfiniteEnabled() || getCurrentItem() > 0;
    }

    @Override
    public void showOverview() {
        if (WallpaperHelper.isRendererVisible()) {
            // Each on-screen child that belongs to a page gets focusPage.
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (CommonUtils.isViewVisibleOnScreen(v)) {
                    PageHost page = activity.getPageForView(v);
                    if (page != null) {
                        page.focusPage();
                    }
                }
            }
        }

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false means neither the pager nor its pages consume the event.
        if (((MainActivity) this.getContext()).getDragState().isActive()) {
            // disallow page scrolling when dragging an item
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Child offset from the scroll in page widths: 0 is centred and ±1 is one page away. Width
        // 1080, left 2160 and scrollX 1620 give 0.5. A zero width yields NaN or infinity, which
        // fails the range check.
        float position = (float) (child.getLeft() - getScrollX()) / getWidth();
        // Only children strictly between -1 and 1 get the transform.
        if (pageTransformer == null || !(position > -1 && position < 1)) {
            return super.drawChild(canvas, child, drawingTime);
        }

        if (useSoftwareLayer) {
            child.setLayerType(LAYER_TYPE_NONE, null);
        }
        // beginTransform and endTransform bracket both the child draw and the shadow bars, so all
        // of them share one transform.
        pageTransformer.beginTransform(canvas, child, position, scrollingLeft);
        boolean result = super.drawChild(canvas, child, drawingTime);

        if (useSoftwareLayer) {
            // Created on first use, so it keeps the bgColor setting of that moment, black by
            // default.
            if (shadowPaint == null) {
                shadowPaint = new Paint();
                shadowPaint.setStyle(Paint.Style.FILL);
                shadowPaint.setColor(
                        AppSettings.getInt(getContext(), "bgColor", Color.BLACK));
            }
            // Integer division: a height of 1001 gives 250, the height of each bar just above and
            // below the child.
            float margin = getHeight() / 4;
            canvas.drawRect(child.getLeft(), -margin, child.getRight(), 0, shadowPaint);
            canvas.drawRect(child.getLeft(), getHeight(),
                    child.getRight(), getHeight() + margin, shadowPaint);
        }

        pageTransformer.endTransform(canvas, child, position, scrollingLeft);
        return result;
    }

    @Override
    public boolean canScrollForward() {
        return isInfiniteEnabled() || getCurrentItem() < getAdapter().getCount() - 1;
    }

    @Override
    public void refreshPages() {
        int current = getCurrentItem();
        // Advances one item with animation unless already on the last item.
        if (current == getAdapter().getCount() - 1) {
            return;
        }
        setCurrentItem(current + 1, true);
    }

    @Override
    public void onLayoutChanged() {
    }

    @Override
    public boolean scrollToPage(int index, boolean smoothScroll) {
        // The top popup closes even when no scroll follows.
        activity.closeTopPopup();
        if (isInfiniteEnabled()) {
            // Page index n lives at item n + 1, but the last page is reached through item 0, its
            // copy. With 4 pages, index 3 gives item 4, so item 0 is used. The method returns true
            // only when it calls setCurrentItem.
            if (getCurrentItem() != index + 1) {
                if (index + 1 == getAdapter().getCount() - 2) {
                    setCurrentItem(0, smoothScroll);
                } else {
                    setCurrentItem(index + 1, smoothScroll);
                }
                return true;
            }
        } else if (getCurrentItem() != index) {
            setCurrentItem(index, smoothScroll);
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches stay with the children while the activity has a top panel child or a drag.
        if (activity != null && (activity.getTopPanelChild() != null || activity.isDragging())) {
            // disallow intercept touch events when a popup panel or item dragging is in progress
            return false;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // If the page view is null, getLeft throws and 0 becomes the reference instead.
            int pageIndex = getCurrentPageIndex();
            try {
                downPageLeft = activity.getPageAt(pageIndex).getLeft();
            } catch (NullPointerException e) {
                downPageLeft = 0;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // A scroll X below the recorded left edge means movement toward the previous page.
        scrollingLeft = l < downPageLeft;
        super.onScrollChanged(l, t, oldl, oldt);
        int diff = l - downPageLeft;
        // Past the touch slop, moving forward blocks 'l' and moving back blocks 'r'. With slop 24,
        // left 1080 and scroll 1110, the difference is 30 and 'l' is blocked. Within the slop,
        // nothing is blocked.
        if (diff > touchSlop) {
            activity.getGestureDetector().blockDirection('l');
        } else if (diff < -touchSlop) {
            activity.getGestureDetector().blockDirection('r');
        }
    }

    /**
     * Same mapping as toRealPosition, with count minus 3 equal to the last page index: with 6
     * items, 0 gives 3 and 5 gives 0. A negative item is returned unchanged, and a missing adapter
     * gives -1.
     */
    public int getCurrentPageIndex() {
        int index = getCurrentItem();
        if (index < 0) {
            return index;
        }
        if (isInfiniteEnabled()) {
            if (getAdapter() == null) {
                return -1;
            }
            if (index == 0) {
                index = getAdapter().getCount() - 3;
            } else if (index == getAdapter().getCount() - 1) {
                index = 0;
            } else {
                index--;
            }
        }
        return index;

    }

    @Override
    public int getFirstVisiblePageIndex() {
        // One page fills the pager, so the first and last visible pages are both the current one.
        return getCurrentPageIndex();
    }

    @Override
    public int getLastVisiblePageIndex() {
        return getCurrentPageIndex();
    }

    @Override
    public int getWallpaperSteps() {
        // Wallpaper steps count real pages only; copies add none.
        return activity.getPageCount();
    }

    @Override
    public void onWallpaperChanged() {
        // Steps back one item with animation unless on item 0.
        int current = getCurrentItem();
        if (current == 0) {
            return;
        }
        setCurrentItem(current - 1, true);
    }
}
