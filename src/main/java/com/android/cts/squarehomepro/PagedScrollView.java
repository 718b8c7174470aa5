/*
 * A horizontal home-screen scroller that sets its pages side by side and wraps each page in a
 * vertical group with a label row above it. restoreState rebuilds those groups from the activity's
 * page list. applyTabletPadding reads the padding preferences, and paddingRect.top then sets both
 * the label row height and the label text size, so padding must be applied before the groups are
 * built. Scroll changes push a wallpaper offset and update the page indicator. When sloped
 * scrolling is on, dispatchDraw tilts the whole content with a camera rotation that follows the
 * smoothed scroll velocity.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.squarehomepro.preference.PersistentPaddingPreference;

public class PagedScrollView extends HorizontalScrollView implements HomeScreenHost, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Places children left to right with no gaps, so its measured width is the sum of its
     * children's widths and each page's left edge is its scroll target.
     */
    private class PageContainer extends ViewGroup {

        public PageContainer(Context context) {
            super(context);
        }

        @Override
        @SuppressLint("DrawAllocation")
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int left = 0;

            for (int i = 0, cnt = getChildCount(); i < cnt; i ++) {
                View v = getChildAt(i);
                int w = v.getMeasuredWidth();
                v.layout(left, 0, left + w, v.getMeasuredHeight());

                // draw the moving effect here when reorder pages
                Integer oldLeft = (Integer) v.getTag();
                // The tag holds the left edge from the previous layout pass, so a moved page
                // slides in from there; for example, an old left of 0 and a new left of 600 start
                // the page at -600 and slide it to 0 in 150 ms.
                if (oldLeft != null && oldLeft != v.getLeft()) {
                    TranslateAnimation anim = new TranslateAnimation(oldLeft - v.getLeft(), 0, 0, 0);
                    anim.setDuration(150);
                    v.startAnimation(anim);
                }

                // Remembered for the next layout pass; a freshly added page has no tag and is not
                // animated.
                v.setTag(v.getLeft());
                left += w;
            }

            // Runs after each layout so that the pages now on screen get focusPage.
            showOverview();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = 0;

            for (int i = 0, cnt = getChildCount(); i < cnt; i ++) {
                View v = getChildAt(i);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                String pageId = activity.getPageIdAt(i);
                int wspec;

                // Pages whose id starts with "_" take the exact width that restoreState put in
                // their layout params; for other pages a spec of 0 is UNSPECIFIED with size 0,
                // which lets the page choose its own width.
                if (pageId.startsWith("_")) {
                    wspec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                } else {
                    wspec = 0;
                }

                v.measure(wspec, heightMeasureSpec);
                width += v.getMeasuredWidth();
            }

            setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true on down makes this container the target for the matching up event,
            // whose raw screen position is then sent to the wallpaper as a tap.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_UP:
                    WallpaperHelper.sendTapCommand((int) event.getRawX(), (int) event.getRawY());
                    break;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Taken from the constructor's context, which must be a MainActivity or the cast throws.
     */
    private MainActivity activity;
    /**
     * Set while attached to a window; restoreState does nothing without it.
     */
    private boolean attached = false;
    private int touchSlop;
    private boolean touchMoved;
    private float downX, downY;
    /**
     * slopedScroll is read again on every touch down; legacyLayout is true when the tile
     * background effect is "2" and turns off the tilt effect.
     */
    private boolean slopedScroll, legacyLayout;
    private boolean scrolling = false;
    /**
     * Scroll position at the last touch down; onScrollChanged measures drift from it to block
     * gesture directions.
     */
    private int scrollXAtDown;
    private int lastScrollX = 0;
    private long lastDrawTime = 0;
    /**
     * Smoothed scroll speed in pixels per second, built from lastScrollX and lastDrawTime on each
     * tilted frame.
     */
    private int scrollVelocity = 0;
    /**
     * Static, so every construction overwrites the tilt limit for all instances.
     */
    private static float maxRotation;
    private ViewGroup pageContainer;
    private Matrix transformMatrix = new Matrix();
    private Camera camera = new Camera();
    /**
     * Stays null until applyTabletPadding runs; applyLabelStyle returns early while it is null.
     */
    private Rect paddingRect;

    public PagedScrollView(Context context) {
        super(context);
        // Largest tilt in degrees: 4 on compact layouts, 8 otherwise.
        float defaultR = CommonUtils.isCompactLayout(context) ? 4.0f : 8.0f;
        maxRotation = defaultR;

        activity = (MainActivity) context;
        if (AppSettings.getBooleanPref(context, "hideScrollBar", false)) {
            setHorizontalScrollBarEnabled(false);
        } else {
            setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        }
        // Lets pages draw into the padding area instead of being cut off at it.
        setClipToPadding(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        legacyLayout = TextUtils.equals(AppSettings.getTileBgEffect(context), "2");
        pageContainer = new PageContainer(context);
        // The only direct child, so getChildAt(0) elsewhere in this class means this container.
        addView(pageContainer);
    }

    private void applyLabelStyle(TextView titleView) {
        if (paddingRect == null) {
            return;
        }
        // Custom typefaces apply only when unlocked; size and color apply in every case.
        if (AppSettings2.isUnlocked(getContext())) {
            Typeface tf = FontUtils.getTypeface(getContext(), AppSettings.getString(getContext(), "pageLabelTypeface", null));
            int style = AppSettings.getInt(getContext(), "pageLabelTypeface.style", 0);
            titleView.setTypeface(tf, style);
        }

        // Size is a percentage of the label row height in integer math; for example, a top of 120
        // px and a size of 40 give 48 px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paddingRect.top * AppSettings.getInt(getContext(), "pageLabelSize", 40) / 100);
        titleView.setTextColor(AppSettings.getInt(getContext(), "pageLabelColor", Color.WHITE));
    }

    private void applyTabletPadding(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paddingRect = PersistentPaddingPreference.loadPadding(getContext(), "tabletModePaddingL");
        } else {
            paddingRect = PersistentPaddingPreference.loadPadding(getContext(), "tabletModePaddingP");
        }

        // Half a tile is taken off the right padding; for example, right 100 and tile 240 give
        // -20. Unlocked, this is clamped to 0, while locked keeps -20.
        int rPadding = paddingRect.right - BaseTile.getTileSize(getContext()) / 2;
        int scrollRightPadding = !AppSettings.getBoolean(getContext(), "locked", false) ?
                Math.max(0, rPadding) : rPadding;
        // Top padding is 0 because each page group holds its own label row of height
        // paddingRect.top; the bottom loses the menu bar height.
        setPadding(paddingRect.left, 0, scrollRightPadding, paddingRect.bottom - getContext().getResources().getDimensionPixelSize(R.dimen.menu_bar_height));

        // Groups that already exist get their label row, at index 0, resized and restyled to match
        // the new padding.
        if (pageContainer != null) {
            for (int i = 0; i < pageContainer.getChildCount(); i++) {
                LinearLayout pageGroup = (LinearLayout) pageContainer.getChildAt(i);
                View pageLabel = pageGroup.getChildAt(0);
                ViewGroup.LayoutParams layoutParams = pageLabel.getLayoutParams();
                layoutParams.height = paddingRect.top;
                pageGroup.updateViewLayout(pageLabel, layoutParams);

                TextView titleView = pageLabel.findViewById(R.id.label);
                applyLabelStyle(titleView);
            }
        }
    }

    /**
     * Each page view, at index 1 of its group, is detached from the group before releasePage so it
     * has no parent when the next restoreState adds it to a new group.
     */
    private void removePages(MainActivity activity) {
        for (int i = pageContainer.getChildCount() - 1; i >= 0; i--) {
            LinearLayout pageGroup = (LinearLayout) pageContainer.getChildAt(i);
            View page = pageGroup.getChildAt(1);
            pageGroup.removeAllViews();
            activity.releasePage(page);
        }
        pageContainer.removeAllViews();
    }

    /**
     * When forced, only pages visible on screen get hardware layers and the rest have theirs
     * cleared; otherwise all layers are cleared. The type checks skip calls that would change
     * nothing.
     */
    private void updateLayerTypes(boolean forceEnable) {
        if (forceEnable) {
            for (int i = 0; i < pageContainer.getChildCount(); i++) {
                View v = pageContainer.getChildAt(i);
                if (CommonUtils.isViewVisibleOnScreen(v)) {
                    if (v.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                } else {
                    if (v.getLayerType() != View.LAYER_TYPE_NONE) {
                        v.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }
            }
        } else {
            for (int i = 0; i < pageContainer.getChildCount(); i++) {
                View v = pageContainer.getChildAt(i);
                if (v.getLayerType() != View.LAYER_TYPE_NONE) {
                    v.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            }
        }
    }

    public void goToPage(int pageIndex) {
        scrollToPageInstant(pageIndex);
    }

    private void scrollToPageInstant(int pageIndex) {
        scrollToPage(pageIndex, false);
    }

    public void renamePage(String pageId, TextView oldTitle, String newLabel) {
        applyRename(pageId, oldTitle, newLabel);
    }

    /**
     * The label text changes only when the activity accepts the rename; otherwise a failure toast
     * is shown.
     */
    private void applyRename(String pageId, TextView oldTitle, String newLabel) {
        if (activity.renamePage(pageId, newLabel)) {
            oldTitle.setText(newLabel);
        } else {
            Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
        }
    }

    public void editPageLabel(TextView oldTitle, String pageId, View oldSettingBtn) {
        showEditLabelDialog(oldTitle, pageId, oldSettingBtn);
    }

    /**
     * The input dialog opens with the current title as its text, and the callback receives this
     * view, the page id and the title view.
     */
    private void showEditLabelDialog(TextView oldTitle, String pageId, View oldSettingBtn) {
        CommonUtils.showTextInputDialog(activity, null, getContext().getString(R.string.page_label), oldTitle.getText(),
                null, null, new TextLoadCallback(this, pageId, oldTitle));
    }

    /**
     * An out-of-range index gives a null child, so the exception is caught and the scroll target
     * falls back to 0.
     */
    private int getPageLeft(int pageIndex) {
        try {
            return pageContainer.getChildAt(pageIndex).getLeft();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The wallpaper offset is the fraction of the scrollable range already scrolled; for example,
     * content 3000 and viewport 1000 give a range of 2000, and scrollX 500 gives 0.25. Negative
     * scroll counts as 0, and content that fits gives 0.
     */
    private void updateWallpaperScroll(boolean animate) {
        if (activity.isScrollWallpaper()) {
            int currentOffsetX = getScrollX();
            int contentWidth = getChildAt(0).getWidth();
            int containerWidth = getWidth() - getPaddingLeft() - getPaddingRight();

            int delta = contentWidth - containerWidth;
            float scale = delta > 0 ? ((float) Math.max(0, currentOffsetX)) / delta : 0;
            WallpaperHelper.setScaledOffsetX(scale, animate);
        } else {
            WallpaperHelper.resetWallpaperOffsets();
        }
    }

    @Override
    public void restoreState() {
        // onAttachedToWindow calls this again after attaching, so an early call is harmless.
        if (!attached) return;
        removePages(activity);

        for (int i = 0, count = activity.getPageCount(); i < count; i++) {
            View v = activity.getPageAt(i);
            String pageId = activity.getPageIdAt(i);
            View pageLabel = View.inflate(getContext(), R.layout.layout_page_label, null);
            TextView titleView = pageLabel.findViewById(R.id.label);
            View editBtn = pageLabel.findViewById(R.id.btnEdit);
            editBtn.setOnClickListener(new TextClickListener(this, titleView, pageId));
            editBtn.setVisibility(AppSettings.getBoolean(activity, "locked", false) ? GONE : VISIBLE);

            final String labelText = activity.getPageLabel(i);
            // A trailing space is appended to every non-null label.
            titleView.setText(labelText != null ? labelText + " " : null);
            applyLabelStyle(titleView);

            LinearLayout group = new LinearLayout(activity);
            group.setOrientation(LinearLayout.VERTICAL);
            // Needs paddingRect to have been set, which onAttachedToWindow does before calling
            // this.
            group.addView(pageLabel, ViewGroup.LayoutParams.MATCH_PARENT, paddingRect.top);
            group.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // && binds tighter than ||, so regular pages always get menu-bar padding, and the app
            // drawer and contacts pages get it only when their hide-menu-bar preference is set.
            if (!pageId.startsWith("_") ||
                    pageId.equals("_appdrawer") && AppSettings.getBoolean(getContext(), "appdrawerHideMenuBar", false) ||
                    pageId.equals("_contacts") && AppSettings.getBoolean(getContext(), "contactsHideMenuBar", false)) {
                group.setPadding(0, 0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.menu_bar_height));
            }
            // This width is what PageContainer.onMeasure uses as the exact width for "_" pages.
            pageContainer.addView(group, activity.getPageWidthInTabletMode(i), LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void saveState() {
        // Only pushes the current wallpaper offset, without animation.
        updateWallpaperScroll(false);
    }

    @Override
    public boolean canScrollBack() {
        return getScrollX() > 0;
    }

    @Override
    public void showOverview() {
        // Focuses every page from the first to the last visible one; both index lookups give 0
        // when nothing is visible, so page 0 is focused then.
        if (WallpaperHelper.isRendererVisible()) {
            if (pageContainer.getChildCount() > 0) {
                int desktopBegin = getFirstVisiblePageIndex();
                int desktopEnd = getLastVisiblePageIndex() + 1;
                for (int i = desktopBegin; i < desktopEnd; i ++) {
                    activity.getPageForView(activity.getPageAt(i)).focusPage();
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Velocity is pixels per millisecond since the last frame; the smoothed value keeps 80% of
        // the old speed and adds 20% of the new one in pixels per second. For example, 16 px in 8
        // ms from rest gives 400.
        if (slopedScroll && scrolling && !legacyLayout) {
            long now = System.currentTimeMillis();
            int offsetX = getScrollX();
            float velocity = (now - lastDrawTime) > 0 ? ((float) (offsetX - lastScrollX)) / (now - lastDrawTime) : 0;
            lastScrollX = offsetX;
            lastDrawTime = now;
            scrollVelocity = (int) (scrollVelocity * 0.8f) + (int) (velocity * 1000 * 0.2f);
            if (scrollVelocity != 0) {
                updateLayerTypes(true);
                canvas.save();

                camera.save();
                // Each 400 px/s of speed adds one degree, clamped to plus or minus maxRotation;
                // 400 gives 1 degree.
                float degreesY = scrollVelocity < 0 ?
                        Math.max(-maxRotation, (float) scrollVelocity / 400) :
                        Math.min(maxRotation, (float) scrollVelocity / 400);

                // No depth shift up to 1 degree; at 4 degrees the camera moves back by 60.
                float dz = Math.max(0, 20 * Math.abs(degreesY) - 20);
                camera.rotateY(degreesY);
                camera.translate(0, 0, dz);
                camera.getMatrix(transformMatrix);
                camera.restore();

                // The pivot is the center of the visible viewport in content coordinates, which is
                // why scrollX is added.
                float px = (float) getWidth() /2 + getScrollX();
                float py = getHeight() / 2;
                transformMatrix.preTranslate(-px, -py);
                transformMatrix.postTranslate(px, py);

                // The second save pairs with the second restore below; both restores run only when
                // velocity was nonzero, matching the two saves.
                canvas.save();
                canvas.concat(transformMatrix);
            } else {
                updateLayerTypes(false);
            }

            super.dispatchDraw(canvas);

            if (scrollVelocity != 0) {
                canvas.restore();
                canvas.restore();
                // Keeps frames coming about every 8 ms while the speed decays; truncating 0.8
                // times the speed lets it reach 0, after which the layers are cleared.
                postInvalidateDelayed(8 - (System.currentTimeMillis() - lastDrawTime));
            }
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a drag is active, no touch reaches this view or its pages.
        if (activity.getDragState().isActive()) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The preference is read per gesture, so a change takes effect on the next touch.
                slopedScroll = AppSettings.getBooleanPref(getContext(), "slopedScroll", false);
                scrollXAtDown = getScrollX();
                scrolling = true;
                break;
            case MotionEvent.ACTION_MOVE:
                scrolling = true;
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean canScrollForward() {
        // True while the right edge of the viewport is still short of the content width.
        return getScrollX() + getWidth() - getPaddingLeft() - getPaddingRight() < getChildAt(0).getMeasuredWidth();
    }

    @Override
    public void refreshPages() {
        // Scrolls forward by one viewport width; clearing scrolling stops the tilt effect for this
        // scroll.
        scrolling = false;
        smoothScrollBy(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    @Override
    public void onWallpaperChanged() {
        scrolling = false;
        // Scrolls back by one viewport width, also without the tilt effect.
        smoothScrollBy(-(getWidth() - getPaddingLeft() - getPaddingRight()), 0);
    }

    @Override
    public int getFirstVisiblePageIndex() {
        for (int i = 0, cnt = pageContainer.getChildCount(); i  < cnt; i ++) {
            View v = pageContainer.getChildAt(i);
            if (CommonUtils.isViewVisibleOnScreen(v)) {
                return i;
            }
        }
        // 0 when no page is on screen or there are no pages.
        return 0;
    }

    @Override
    public int getLastVisiblePageIndex() {
        for (int i = pageContainer.getChildCount() - 1; i  >= 0; i --) {
            View v = pageContainer.getChildAt(i);
            if (CommonUtils.isViewVisibleOnScreen(v)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getWallpaperSteps() {
        // The wallpaper is treated as one continuous step, driven by the scaled offset.
        return 1;
    }

    @Override
    public void onLayoutChanged() {
        applyTabletPadding(activity.getOrientation());
    }

    @Override
    public boolean scrollToPage(int pageIndex, boolean queued) {
        // A width of 0 means there has been no layout yet, so the call is retried after 800 ms and
        // reported as handled.
        if (pageContainer.getWidth() == 0) {
            // not laid out yet, retry later
            postDelayed(new PositionRunnable(this, pageIndex), 800);
            return true;
        }

        pageContainer.getChildAt(pageIndex).requestFocus();
        scrolling = false;
        int position = getPageLeft(pageIndex);
        // Returns true only when a scroll actually starts; this also closes the activity's top
        // popup.
        if (getScrollX() != position) {
            smoothScrollTo(position, 0);
            activity.closeTopPopup();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

        applyTabletPadding(activity.getOrientation());
        restoreState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Unregisters the preference listener that attaching registered.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a top panel child is present or a drag is running, touches are left to the
        // children instead of starting a scroll.
        if (activity != null && (activity.getTopPanelChild() != null || activity.isDragging())) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Over-scroll moves the wallpaper too, with animation.
        updateWallpaperScroll(true);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Only horizontal changes store the wallpaper offset and update the indicator.
        if (oldl != l) {
            saveState();
            activity.updateIndicator();
        }

        super.onScrollChanged(l, t, oldl, oldt);

        // Once the scroll drifts more than the touch slop from its position at touch down, the
        // opposite gesture direction is blocked: 'l' when scrolling forward and 'r' when scrolling
        // back.
        if (getScrollX() - scrollXAtDown > touchSlop) {
            activity.getGestureDetector().blockDirection('l');
        } else if (getScrollX() - scrollXAtDown < -touchSlop) {
            activity.getGestureDetector().blockDirection('r');
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key names no preference to match, so there is nothing to update.
        if (key == null) return;
        switch (key) {
            case "locked":
                if (pageContainer != null) {
                    for (int i = 0; i < pageContainer.getChildCount(); i++) {
                        LinearLayout pageGroup = (LinearLayout) pageContainer.getChildAt(i);
                        // Edit buttons are hidden while locked and shown otherwise.
                        pageGroup.findViewById(R.id.btnEdit).setVisibility(AppSettings.getBoolean(getContext(), "locked", false) ? GONE : VISIBLE);
                    }
                }
                // the padding also depends on the locked state
            case "tabletModePaddingP":
            case "tabletModePaddingL":
                applyTabletPadding(activity.getOrientation());
                break;
            case "pageLabelColor":
            case "pageLabelTypeface.style":
            case "pageLabelSize":
            case "pageLabelTypeface":
                // apply page label typeface
                if (pageContainer != null) {
                    for (int i = 0; i < pageContainer.getChildCount(); i++) {
                        LinearLayout pageGroup = (LinearLayout) pageContainer.getChildAt(i);
                        TextView titleView = pageGroup.findViewById(R.id.label);
                        applyLabelStyle(titleView);
                    }
                }
                break;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // Raw screen coordinates are compared so that scrolling does not shift the reference;
        // moving the touch slop on either axis marks the touch as moved, and only an unmoved touch
        // sends a tap to the wallpaper.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMoved = false;
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (!touchMoved) {
                    WallpaperHelper.sendTapCommand((int) ev.getRawX(), (int) ev.getRawY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if ((int) Math.abs(ev.getRawX() - downX) >= touchSlop ||
                        (int) Math.abs(ev.getRawY() - downY) >= touchSlop) {
                    touchMoved = true;
                }
                break;
        }

        return super.onTouchEvent(ev);
    }
}
