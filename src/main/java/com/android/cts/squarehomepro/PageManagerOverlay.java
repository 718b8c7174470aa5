/*
 * Shows a full-screen overlay window in which the activity's pages appear as thumbnails in a
 * ViewPager, where the user can pick, reorder, add, remove or style a page or set it as home. show
 * inflates the layout, binds views and listeners, adds the window and registers for preference
 * changes; hide undoes these and nulls menuLayout and pager, which act as the shown flag and make
 * the pager-guarded helpers return early. pageViews is a snapshot of the activity's pages that the
 * adapter reads, and refreshAdapter rebuilds it after the activity's page list changes. The
 * "locked" preference hides the editing controls and disables swapping, and changes to it or to
 * "home" update the overlay while it is shown.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ss.view.MirrorView;

import app.display.DisplayUtils;
import app.drag.DragOverlay;

import java.util.ArrayList;
import java.util.LinkedList;

public class PageManagerOverlay implements SharedPreferences.OnSharedPreferenceChangeListener {
    private MainActivity activity;
    private ConstraintLayout menuLayout;
    private MainMenuViewPager pager;
    /**
     * Snapshot of the activity's pages in pager order; the adapter's count, thumbnails and
     * positions all come from it, so reloadPages must refill it before the adapter is notified.
     */
    private ArrayList<View> pageViews;
    private View pageMenu;
    private ImageView homeButton;
    private ImageView swapLeftButton;
    private ImageView swapRightButton;
    /**
     * The one confirmation dialog being tracked; dismissDialog closes it before another is shown
     * and when the overlay hides.
     */
    private AlertDialog dialog;
    private ViewGroup lockButton;
    private ViewGroup menuButton;
    private ViewGroup newPageButton;
    /**
     * False until refreshRootFocus runs the entry animations; thumbnails instantiated before that
     * start invisible and are made visible there. hide resets it for the next show.
     */
    private boolean pagerShown;

    public PageManagerOverlay(MainActivity activity) {
        this.activity = activity;
    }

    private void openSettings(View v) {
        activity.onLockMenu();
    }

    private void openMainMenu(View v) {
        activity.onMenuKey();
    }

    /**
     * D-pad keys move focus into the pager, yet false is returned so the key still gets its normal
     * handling; any other key is left alone.
     */
    private boolean onPageKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                pager.requestFocus();
                break;
        }
        return false;
    }

    /**
     * Runs the entry animations, then gives the pager focus if the overlay is still shown.
     */
    private void focusPager() {
        refreshRootFocus();
        if (pager != null) {
            pager.requestFocus();
        }
    }

    /**
     * Moves the page at index one place left by removing and reinserting it in a copy of
     * pageViews: with [A, B, C] and index 1, remove gives [A, C] and add(0, B) gives [B, A, C].
     * The guard checks the pager's current item, and onPageButtonClick passes that same item.
     */
    private void swapWithPrevious(int index) {
        if (!canSwapLeft()) {
            return;
        }
        LinkedList<View> list = new LinkedList<>(pageViews);
        list.add(index - 1, list.remove(index));
        try {
            // The activity applies the new order first and refreshAdapter then rebuilds pageViews
            // from it; if setPageOrder throws, the error is printed and the adapter is not
            // refreshed.
            activity.setPageOrder(list);
            refreshAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of swapWithPrevious: with [A, B, C] and index 1, remove gives [A, C] and add(2, B)
     * gives [A, C, B].
     */
    private void swapWithNext(int index) {
        if (!canSwapRight()) {
            return;
        }
        LinkedList<View> list = new LinkedList<>(pageViews);
        list.add(index + 1, list.remove(index));
        try {
            activity.setPageOrder(list);
            refreshAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first page in the activity's visible range whose screen rectangle starts at or
     * right of the screen's left edge; with start 2, end 5, page 2 at left -300 and page 3 at left
     * 0, it returns 3. If none qualifies it returns end itself.
     */
    private int findFirstVisiblePage() {
        int end = activity.getVisiblePageEnd();
        for (int i = activity.getVisiblePageStart(); i < end; i++) {
            if (CommonUtils.getViewScreenRect(activity.getPageAt(i)).left >= 0) {
                return i;
            }
        }
        return end;
    }

    /**
     * Plays the entry animations once the overlay is up: thumbnails right of the current item
     * slide in from the right, those left of it from the left, and the current one zooms in, from
     * the first visible page's bounds or, in tablet mode, from the back. The bottom buttons rise
     * from the bottom, except the new-page button while locked.
     */
    private void refreshRootFocus() {
        if (pager == null) {
            return;
        }
        int currentItem = pager.getCurrentItem();
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                // Children are made visible here because instantiateItem hides them while
                // pagerShown is false.
                child.setVisibility(View.VISIBLE);
                int position = adapter.getItemPosition(child);
                // A child whose page is no longer in pageViews gets POSITION_NONE, which is
                // negative, so it is skipped.
                if (position >= 0) {
                    Animation animation;
                    if (position > currentItem) {
                        animation = AnimationUtils.loadAnimation(activity, R.anim.enter_from_right);
                        animation.setDuration(DisplayUtils.scaleDuration(activity, 500L));
                    } else if (position == currentItem) {
                        if (AppSettings.getBoolean(activity, "tabletMode", false)) {
                            animation = AnimationUtils.loadAnimation(activity, R.anim.enter_from_back);
                        } else {
                            // Animate from the first visible page's bounds to this thumbnail's bounds
                            animation = DragOverlay.createZoomInAnimation(
                                    CommonUtils.getViewScreenRect(activity.getPageAt(findFirstVisiblePage())),
                                    CommonUtils.getViewScreenRect(child));
                        }
                        // The zoom runs one and a half times the scaled 250 ms; if scaleDuration
                        // returned 250, that is 250 * 3 / 2 = 375 ms.
                        animation.setDuration(DisplayUtils.scaleDuration(activity, 250L) * 3L / 2L);
                        animation.setInterpolator(AnimationUtils.loadInterpolator(activity,
                                android.R.anim.decelerate_interpolator));
                    } else {
                        animation = AnimationUtils.loadAnimation(activity, R.anim.enter_from_left);
                        animation.setDuration(DisplayUtils.scaleDuration(activity, 500L));
                    }
                    child.startAnimation(animation);
                }
            }
        }
        menuButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
        lockButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
        // While locked the new-page button has its animation cleared and stays invisible instead
        // of animating in.
        if (activity.isLocked()) {
            newPageButton.clearAnimation();
            newPageButton.setVisibility(View.INVISIBLE);
        } else {
            newPageButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_from_bottom));
        }
        pagerShown = true;
    }

    /**
     * Adapter over pageViews: each item is a freshly inflated frame whose tag is the page it
     * mirrors, which getItemPosition uses to find the item again after the list changes.
     */
    private PagerAdapter createPagerAdapter() {
        return new PagerAdapter() {
            private boolean tabletMode;

            {
                // Tablet mode is read once per adapter, so a later change only takes effect once a
                // new adapter is set.
                tabletMode = AppSettings.getBoolean(PageManagerOverlay.this.activity, "tabletMode", false);
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the inflated view itself as the key, so the key and the
                // view are the same object.
                return view.equals(object);
            }

            @Override
            public Object instantiateItem(ViewGroup viewGroup, int position) {
                View view = View.inflate(activity, R.layout.item_page_manager, null);
                if (!pagerShown) {
                    view.setVisibility(View.INVISIBLE);
                }
                MirrorView thumbnail = (MirrorView) view.findViewById(R.id.pageThumbnail);
                view.setBackgroundColor(0x50909090);
                View content = pageViews.get(position);
                thumbnail.setMirror(content, tabletMode);
                // The tag ties the frame to its page; getItemPosition, and through it
                // pageClickListener, rely on it.
                view.setTag(content);
                view.setOnClickListener(pageClickListener);

                // Dim the thumbnail of the page currently being dragged
                view.setAlpha(activity.getDragState().isActive() && activity.getDragState()
                        .getDragSource().getData() == content ? 0.3f : 1.0f);

                viewGroup.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup viewGroup, int position, Object object) {
                viewGroup.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // Looks up the tagged page in pageViews; after a reorder this yields the page's
                // new index, and for a removed page POSITION_NONE, so notifyDataSetChanged moves
                // or drops the frame.
                int index = pageViews.indexOf(((View) object).getTag());
                return index >= 0 ? index : POSITION_NONE;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return activity.getPageLabelOrDefault(position);
            }
        };
    }

    /**
     * Binds the inflated layout to fields and listeners. Order matters: pageMenu and pager are
     * assigned before updateLayoutSize, which reads both, and pageViews is filled before
     * setAdapter, whose getCount reads it.
     */
    private void bindViews() {
        homeButton = menuLayout.findViewById(R.id.btnHome);
        swapLeftButton = menuLayout.findViewById(R.id.btnSwapLeft);
        swapRightButton = menuLayout.findViewById(R.id.btnSwapRight);
        pageMenu = menuLayout.findViewById(R.id.layoutPageMenu);
        pager = (MainMenuViewPager) menuLayout.findViewById(R.id.pager);
        // With clipping off, the side padding set in updateLayoutSize leaves room in which the
        // neighbouring thumbnails show.
        pager.setClipToPadding(false);
        pager.setPageMargin((int) CommonUtils.dpToPx(activity, 8));
        updateLayoutSize();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Each page change refreshes the controls that depend on the current item: the
                // page menu, the home icon and the swap arrows.
                updatePageMenu();
                updateHomeIcon();
                updateSwapButtons();
            }
        });

        pageViews = new ArrayList<>();
        reloadPages();
        pager.setAdapter(createPagerAdapter());

        ViewClickListener pageMenuClickListener = new ViewClickListener(this);

        homeButton.setOnClickListener(pageMenuClickListener);
        swapLeftButton.setOnClickListener(pageMenuClickListener);
        swapRightButton.setOnClickListener(pageMenuClickListener);
        pageMenu.findViewById(R.id.btnRemove).setOnClickListener(pageMenuClickListener);
        pageMenu.findViewById(R.id.btnStyle).setOnClickListener(pageMenuClickListener);

        // While locked the editing controls start hidden at once, without the fade the update
        // methods use.
        if (activity.isLocked()) {
            homeButton.setVisibility(View.INVISIBLE);
            swapLeftButton.setVisibility(View.INVISIBLE);
            swapRightButton.setVisibility(View.INVISIBLE);
            pageMenu.setVisibility(View.INVISIBLE);
        }

        updateHomeIcon();
        updateSwapButtons();

        lockButton = (ViewGroup) menuLayout.findViewById(R.id.btnLock);
        lockButton.setOnClickListener(new TileClickListener(this));
        updateLockIcon();

        menuButton = menuLayout.findViewById(R.id.btnMenu);
        menuButton.setOnClickListener(new ClickDelegate(this));

        newPageButton = (ViewGroup) menuLayout.findViewById(R.id.btnNewPage);
        newPageButton.setOnClickListener(new ForwardClickListener(this));
        updateNewPageButton();
        // Focus from the new-page button moves up to the remove button, and from the home button
        // up to the pager.
        newPageButton.setNextFocusUpId(R.id.btnRemove);

        homeButton.setNextFocusUpId(R.id.pager);
    }

    private void setCurrentPage(int index) {
        if (pager != null) {
            pager.setCurrentItem(index);
        }
    }

    private void returnToHome() {
        if (activity.hasHiddenBars()) {
            activity.updateStatusBarVisibility();
        }
    }

    /**
     * Tapping the thumbnail of the current page closes the overlay and then shows that page in the
     * activity; tapping any other thumbnail only scrolls the pager to it.
     */
    private View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pager == null || activity == null) {
                return;
            }
            PagerAdapter adapter = pager.getAdapter();
            if (adapter == null) {
                return;
            }
            int index = adapter.getItemPosition(v);
            if (index == pager.getCurrentItem()) {
                hide();
                activity.showPageAt(index, true);
            } else {
                pager.setCurrentItem(index, true);
            }
        }
    };

    /**
     * Stores the chosen index under the "home" preference; while the overlay is shown, the
     * preference listener then updates the home icon.
     */
    private void setHomePage(final int index, DialogInterface dialog, int which) {
        AppSettings.setInt(activity, "home", index);
    }

    private void removePage(final int index, DialogInterface dialog, int which) {
        this.activity.removePageAt(index);
    }

    /**
     * Handles the page menu buttons for the pager's current item. Both confirmation dialogs
     * replace any dialog still tracked, and removal is refused with a toast while only one page is
     * left.
     */
    private void onPageButtonClick(View view) {
        if (pager == null) {
            return;
        }
        // Captured once, so the confirmation or style callback acts on the page that was current
        // at the click even if the pager has scrolled by then.
        final int page = pager.getCurrentItem();
        switch (view.getId()) {
            case R.id.btnHome:
                dismissDialog();
                AlertDialog.Builder setHomeDialog = new TitledDialogBuilder(activity).setTitle(
                        R.string.confirm).setMessage(R.string.set_to_home);
                setHomeDialog.setPositiveButton(android.R.string.yes, new OptionClickListener(this, page));
                setHomeDialog.setNegativeButton(android.R.string.no, null);
                dialog = setHomeDialog.show();
                break;
            case R.id.btnSwapLeft:
                swapWithPrevious(page);
                break;
            case R.id.btnSwapRight:
                swapWithNext(page);
                break;
            case R.id.btnRemove:
                if (pageViews.size() <= 1) {
                    Toast.makeText(activity, R.string.cannot_remove_page, Toast.LENGTH_LONG).show();
                    return;
                }
                dismissDialog();
                AlertDialog.Builder removeDialog = new TitledDialogBuilder(activity).setTitle(
                        R.string.confirm).setMessage(R.string.remove_this);
                removeDialog.setPositiveButton(android.R.string.yes, new ChoiceClickListener2(this, page));
                removeDialog.setNegativeButton(android.R.string.no, null);
                dialog = removeDialog.show();
                break;
            case R.id.btnStyle:
                // The style callback reads and writes the style of the captured page through the
                // activity.
                activity.showStyleMenu(new MainActivity.StyleCallback() {
                    @Override
                    public int getStyle() {
                        return activity.getTileStyleAt(page);
                    }

                    @Override
                    public boolean isEffectOnly() {
                        return activity.isPageEditable(page);
                    }

                    @Override
                    public void onStyleChanged(boolean enabled, int style) {
                        activity.setPageStatus(page, enabled, style);
                    }
                });
                break;
        }
    }

    private void onNextPageClick(View view) {
        moveToNextPage();
    }

    /**
     * Fades the home button out while locked and in otherwise, and shows the pressed icon when the
     * current item is the home page.
     */
    private void updateHomeIcon() {
        CommonUtils.setVisibilityWithAnimation(activity, homeButton,
                AppSettings.getBoolean(activity, "locked", false) ? View.INVISIBLE
                        : View.VISIBLE, AppSettings.getBoolean(activity, "locked", false)
                        ? android.R.anim.fade_out : android.R.anim.fade_in);
        if (pager != null) {
            homeButton.setImageResource(activity.getHomePageIndex() == pager.getCurrentItem()
                    ? R.drawable.ic_btn_home_pressed : R.drawable.ic_btn_home);
        }
    }

    private void updateLockIcon() {
        ((ImageView) lockButton.getChildAt(0)).setImageResource(
                AppSettings.getBoolean(activity, "locked", false) ? R.drawable.ic_locked
                        : R.drawable.ic_unlocked);
    }

    private void updateNewPageButton() {
        CommonUtils.setVisibilityWithAnimation(activity, newPageButton,
                AppSettings.getBoolean(activity, "locked", false) ? View.INVISIBLE
                        : View.VISIBLE, AppSettings.getBoolean(activity, "locked", false)
                        ? android.R.anim.fade_out : android.R.anim.fade_in);
    }

    private void updateSwapButtons() {
        if (canSwapLeft()) {
            CommonUtils.setVisibilityWithAnimation(activity, swapLeftButton, View.VISIBLE,
                    android.R.anim.fade_in);
        } else {
            CommonUtils.setVisibilityWithAnimation(activity, swapLeftButton, View.INVISIBLE,
                    android.R.anim.fade_out);
        }
        if (canSwapRight()) {
            CommonUtils.setVisibilityWithAnimation(activity, swapRightButton, View.VISIBLE,
                    android.R.anim.fade_in);
        } else {
            CommonUtils.setVisibilityWithAnimation(activity, swapRightButton, View.INVISIBLE,
                    android.R.anim.fade_out);
        }
    }

    private void reloadPages() {
        pageViews.clear();
        for (int i = 0; i < activity.getPageCount(); i++) {
            pageViews.add(activity.getPageAt(i));
        }
    }

    private void updatePadding() {
        menuLayout.setPadding(
                Math.max(CommonUtils.getLeftSystemInset(activity), CommonUtils.getCutoutLeft(activity)),
                Math.max(CommonUtils.getTopSystemInset(activity), CommonUtils.getCutoutTop(activity)),
                Math.max(CommonUtils.getRightSystemInset(activity), CommonUtils.getCutoutRight(activity)),
                Math.max(CommonUtils.getBottomSystemInset(activity), CommonUtils.getCutoutBottom(activity)));
    }

    private void updatePageMenu() {
        CommonUtils.setVisibilityWithAnimation(activity, pageMenu,
                AppSettings.getBoolean(activity, "locked", false) ? View.INVISIBLE
                        : View.VISIBLE, AppSettings.getBoolean(activity, "locked", false)
                        ? android.R.anim.fade_out : android.R.anim.fade_in);
    }

    /**
     * Fits the thumbnails to the page container's aspect ratio. Example: a 1080 x 2400 screen with
     * top inset 100, bottom 50, title height 150 and a container measured 1080 x 2250 gives
     * bottomPadding max(2250 / 5, dimen) = 450 when the dimen is smaller, pageHeight 2400 - 100 -
     * 50 - 150 - 450 = 1650, and side padding (1080 - 1650 * 1080 / 2250) / 2 = (1080 - 792) / 2 =
     * 144.
     */
    private void updateLayoutSize() {
        int measuredWidth = activity.getSeriesFrame().getMeasuredWidth();
        int measuredHeight = activity.getSeriesFrame().getMeasuredHeight();
        // Before the container has been measured its size is zero; nothing is changed then, which
        // also keeps the division below from dividing by zero.
        if (measuredWidth > 0 && measuredHeight > 0) {
            Rect insets = new Rect(
                    Math.max(CommonUtils.getLeftSystemInset(activity), CommonUtils.getCutoutLeft(activity)),
                    Math.max(CommonUtils.getTopSystemInset(activity), CommonUtils.getCutoutTop(activity)),
                    Math.max(CommonUtils.getRightSystemInset(activity), CommonUtils.getCutoutRight(activity)),
                    Math.max(CommonUtils.getBottomSystemInset(activity), CommonUtils.getCutoutBottom(activity)));
            int titleHeight = activity.getResources().getDimensionPixelSize(R.dimen.main_menu_page_title_height);
            Point screenSize = new Point();
            CommonUtils.getScreenSize(activity, screenSize);
            int bottomPadding = Math.max((screenSize.y - insets.top - insets.bottom) / 5,
                    activity.getResources().getDimensionPixelSize(R.dimen.main_menu_padding_bottom));
            int pageHeight = screenSize.y - insets.top - insets.bottom - titleHeight - bottomPadding;
            // Side padding that gives the thumbnails the aspect ratio of the page container
            int sidePadding = (screenSize.x - insets.left - insets.right
                    - pageHeight * measuredWidth / measuredHeight) / 2;
            // Padding and margin are only reapplied when they differ, so repeated calls with the
            // same size change nothing.
            if (sidePadding != pager.getPaddingLeft()) {
                pager.setPadding(sidePadding, 0, sidePadding, bottomPadding);
            }
            // The page menu's bottom margin is kept equal to the pager's bottom padding.
            ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) pageMenu.getLayoutParams();
            if (layoutParams.bottomMargin != bottomPadding) {
                layoutParams.bottomMargin = bottomPadding;
                menuLayout.updateViewLayout(pageMenu, layoutParams);
            }
        }
    }

    /**
     * Inserts a new page right after the current one. After 200 ms its index is passed on to
     * IndexedRefreshTask.
     */
    private void moveToNextPage() {
        if (pager == null) {
            return;
        }
        // The new page goes right after the current one: with page 2 current it is added at index
        // 3.
        int index = pager.getCurrentItem() + 1;
        activity.addPageAt(index);
        pager.postDelayed(new IndexedRefreshTask(this, index), 200L);
    }

    private boolean canSwapLeft() {
        return pager != null && !AppSettings.getBoolean(activity, "locked", false) && pageViews.size() > 1
                && pager.getCurrentItem() > 0;
    }

    /**
     * Swapping needs a pager, the unlocked state and at least two pages; with three pages the
     * right swap is possible up to current item 1, while at item 2 the test 2 < 2 fails.
     */
    private boolean canSwapRight() {
        return pager != null && !AppSettings.getBoolean(activity, "locked", false) && pageViews.size() > 1
                && pager.getCurrentItem() < pageViews.size() - 1;
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    void updateLayout() {
        updatePadding();
        updateLayoutSize();
    }

    void resetLayout() {
        pager.detachAdapter();
        updatePadding();
        updateLayoutSize();
    }

    @SuppressLint("InlinedApi")
    public void show() {
        // menuLayout doubles as the shown flag, so a second call while shown does nothing.
        if (menuLayout != null) {
            return;
        }
        // The root frame intercepts keys: Back closes the overlay on key release and Menu calls
        // the activity's menu handler on key press; both are consumed, and other keys and other
        // actions pass on.
        FrameLayout layout = new FrameLayout(activity) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                int keyCode = event.getKeyCode();
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                        activity.onMenuKey();
                        return true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    hide();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        layout.addView(menuLayout = (ConstraintLayout) View.inflate(activity, R.layout.layout_menu_main, null));
        menuLayout.setFocusableInTouchMode(true);
        menuLayout.setOnKeyListener(new KeyForwarder(this));
        // Views are bound before the window is added, so the pager already has its adapter when it
        // first lays out.
        bindViews();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = 0;
        // Laid out over the whole screen, with the content behind dimmed by dimAmount below.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Take over the activity's full screen and system bar flags
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Each line copies a flag only if it is set in the activity's window; an unset flag adds
        // nothing.
        params.flags |= attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.flags |= attributes.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        params.flags |= attributes.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // From API 28 the window may extend into short-edge display cutouts; updatePadding keeps
        // the controls clear of them.
        if (Build.VERSION.SDK_INT >= 28) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        params.flags |= attributes.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        params.flags |= attributes.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        if (Build.VERSION.SDK_INT >= 30) {
            params.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.dimAmount = 0.5f;
        params.windowAnimations = R.style.Animations_PageManager;
        updatePadding();
        activity.getWindowManager().addView(layout, params);
        // Opens on the first page visible in the activity, without a scroll animation.
        // JobTask is posted so it runs after the pager's first layout.
        pager.setCurrentItem(findFirstVisiblePage(), false);
        pager.post(new JobTask(this));
        // Registered here and unregistered in hide, so "locked" and "home" changes reach the
        // overlay only while it is shown.
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
        activity.onPageManagerOpened();
    }

    /**
     * Rebuilds pageViews from the activity and notifies the adapter, then refreshes the controls
     * that depend on page count and position; does nothing while hidden.
     */
    void refreshAdapter() {
        if (pager != null && pager.getAdapter() != null) {
            reloadPages();
            pager.getAdapter().notifyDataSetChanged();
            updateHomeIcon();
            updateSwapButtons();
            updatePageMenu();
        }
    }

    /**
     * Tears down in order: notifies the activity, stops preference callbacks, closes any dialog,
     * posts a task to the page container, removes the window and notifies again. Nulling
     * menuLayout and pager afterwards makes isShowing false and turns the pager-guarded helpers
     * into no-ops.
     */
    public void hide() {
        if (isShowing()) {
            activity.onPageManagerClosing();
            PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
            dismissDialog();
            activity.getSeriesFrame().post(new ViewRunnable3(this));
            if (menuLayout != null) {
                activity.getWindowManager().removeView((View) menuLayout.getParent());
                activity.onPageManagerClosed();
            }
            menuLayout = null;
            pager = null;
            pagerShown = false;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only "locked" and "home" matter and a null key is ignored; a lock change rebuilds the
        // adapter, which also refreshes the swap arrows and page menu.
        if (key == null) {
            return;
        }
        if (key.equals("locked")) {
            refreshAdapter();
            updateLockIcon();
            updateNewPageButton();
        } else if (key.equals("home")) {
            updateHomeIcon();
        }
    }

    public boolean isShowing() {
        return menuLayout != null;
    }

    public void onSetHomeConfirm(int page, DialogInterface dialog, int which) {
        this.setHomePage(page, dialog, which);
    }

    public void onRemoveConfirm(int page, DialogInterface dialog, int which) {
        this.removePage(page, dialog, which);
    }

    public void onSettingsClick(View v) {
        this.openSettings(v);
    }

    public void onMainMenuClick(View v) {
        this.openMainMenu(v);
    }

    public void onNextPageButtonClick(View v) {
        this.onNextPageClick(v);
    }

    public boolean onPageKeyEvent(View v, int keyCode, KeyEvent event) {
        return this.onPageKey(v, keyCode, event);
    }

    public void selectPage(int index) {
        this.setCurrentPage(index);
    }

    public void onReturnHome() {
        this.returnToHome();
    }

    public void onPageButtonTap(View v) {
        this.onPageButtonClick(v);
    }

    public void requestPagerFocus() {
        this.focusPager();
    }

}
