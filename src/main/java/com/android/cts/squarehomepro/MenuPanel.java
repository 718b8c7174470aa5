/*
 * Presents a group's items as a tile inside a parent AppSorter, through an inner AppSorter
 * subclass whose hooks call back into the panel for padding, item actions, drags and size changes.
 * On the first attach the items are made invisible and revealed later by a posted
 * ShowItemsRunnable. hide slides them out and the panel reports zero drawn height; when its height
 * then reaches zero, a MenuPanelDetachRunnable is posted to the parent. A long press on an item
 * starts a drag with the panel as source and marks it as the group's pending group. onDragOver
 * positions the tile and getDropRect settles it, while resetPosition or animateIntoTarget clear
 * that mark. Most WorkspaceHost and tile calls are forwarded to the inner layout.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import app.display.RepeatingAnimator;
import app.drag.DragShadow;
import app.drag.DragSource;
import app.drag.DropTarget;

import com.ss.view.MenuLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A tile that hosts its own AppSorter showing the folder's items. While attached it is also the
 * activity's back handler and acts as drop target for drags that start from its items.
 */
@SuppressLint("ViewConstructor")
public class MenuPanel extends BaseTile implements WorkspaceHost, DropTarget, MainActivity.BackHandler {
    /**
     * Set by hide, cleared by unhide; while set the panel refuses drops, reports zero drawn
     * height, ignores back, and a shrink to zero height removes it.
     */
    private boolean hidden;
    private AppSorter layout;
    private int tileSize;
    /**
     * Only the first attach hides the items and schedules their reveal; later attaches leave
     * visibility alone.
     */
    private boolean firstAttach = true;
    private int[] screenLocation = new int[2];
    private LayoutListener listener;

    interface LayoutListener {
        void onLayoutReady(MenuPanel panel);
    }

    /**
     * Group whose items are shown; it records whether this panel has a drag pending and performs
     * the collapse.
     */
    private TileGroup folder;

    public MenuPanel(Context context, TileGroup folder, LayoutListener listener) {
        super(context);
        this.folder = folder;
        // The inner layout is built before listener is assigned, which is why onFolderAttach
        // null-checks it.
        layout = new AppSorter(context, folder.getLayoutId()) {

            @Override
            protected void onFolderAttach() {
                super.onFolderAttach();
                if (MenuPanel.this.listener != null) {
                    MenuPanel.this.listener.onLayoutReady(MenuPanel.this);
                }
            }

            @Override
            public void onItemLongPress(BaseTile tile) {
                MenuPanel.this.startDrag(tile);
            }

            // Left and right padding are 20 dp each, and labels take no height.
            @Override
            protected int getLeftPadding() {
                return (int) CommonUtils.dpToPx(getContext(), 20);
            }

            @Override
            protected int getLabelHeight() {
                return 0;
            }

            @Override
            protected int getRightPadding() {
                return (int) CommonUtils.dpToPx(getContext(), 20);
            }

            @Override
            protected boolean isDraggable() {
                return true;
            }

            @Override
            protected DropTarget getDnDClient() {
                return MenuPanel.this;
            }

            @Override
            protected int getStartId() {
                return 1000;
            }

            // After the default toggle, a locked layout also unchecks the group tile.
            @Override
            public void toggleChecked(BaseTile tile) {
                super.toggleChecked(tile);
                if (MenuPanel.this.folder != null) {
                    if (isLocked()) {
                        MenuPanel.this.folder.setChecked(false);
                    }
                }

            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // The parent must be an AppSorter. Its slots and metrics are updated before
                // relayout so the new height is used.
                AppSorter holder = (AppSorter) MenuPanel.this.getParent();
                int orientation = BaseTile.getOrientation(context);
                int columnCount = BaseTile.getColumnCount(context);

                holder.updateSlots(orientation, columnCount);
                holder.prepareForDrop(orientation, columnCount);
                holder.invalidateLayout();
            }

            @Override
            public void onUpdate(boolean force, Object data) {
                // Updates go to the panel's getContainer() rather than to this inner layout.
                MenuPanel.this.getContainer().onUpdate(force, data);
            }

            @Override
            protected boolean isPaged() {
                return false;
            }

            @Override
            protected void onItemAction(int icon) {
                // The ic_android action opens the add dialog; any other icon keeps the default
                // handling.
                if (icon == R.drawable.ic_android) {
                    MenuPanel.this.showAddDialog();
                } else {
                    super.onItemAction(icon);
                }
            }

        };
        addView(layout);
        this.listener = listener;
        tileSize = BaseTile.getTileSize(context);
        setOnClickListener(null);
        setFocusable(false);
    }

    private void removeFromParent() {
        // Parent is null once the panel is out of the tree, and then nothing is removed.
        AppSorter holder = (AppSorter) getParent();
        if (holder != null) {
            holder.removeTile(MenuPanel.this, true);
        }
    }

    private void showAddDialog() {
        // Collects the AppInfo of each AppTile child, skipping other child types and tiles with no
        // item, and hands that same list to the dialog and to the forwarder.
        ArrayList<AppInfo> items = new ArrayList<>();
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = layout.getChildAt(i);
            if (view instanceof AppTile) {
                AppInfo item = ((AppTile) view).getItem();
                if (item != null) {
                    items.add(item);
                }
            }
        }
        layout.getActivity().showSelectionDialog(
                getContext().getString(R.string.add),
                true, items, new ListCallbackForwarder2(this, items));
    }

    private void startDrag(BaseTile tile) {
        layout.prepareDrag();
        DragShadow shadow = new DragShadow();
        shadow.setData(tile);
        // The shadow is a bitmap of the tile, started from its current screen rectangle; the tile
        // itself stays in place at half alpha until the drop or reset restores it.
        shadow.setShadow(new BitmapDrawable(getContext().getResources(),
                CommonUtils.captureViewBitmap(tile)));
        Rect rect = new Rect();
        CommonUtils.fillViewScreenRect(tile, rect);
        layout.getActivity().getDragState().startDrag(this,
                shadow, rect, true, true);
        tile.setAlpha(0.5f);
        // The pending mark keeps onDetachedFromWindow from detaching the inner layout while the
        // drag runs; resetPosition and animateIntoTarget clear it.
        folder.setPendingGroup(this);
    }

    private void slideItemsOut() {
        Animation anim;
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = layout.getChildAt(i);
            if (view.getVisibility() == VISIBLE) {
                // Moving each item up by its bottom puts its lower edge at the layout's top, e.g.
                // a child spanning 120..200 ends at -80..0.
                anim = new TranslateAnimation(0, 0, 0, -view.getBottom());
                anim.setDuration(UiUtils.scaleDuration(getContext(), 250));
                anim.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                        android.R.anim.accelerate_interpolator));
                // fillAfter holds the items at their slid-out position until restoreItems slides
                // them back.
                anim.setFillAfter(true);
                view.startAnimation(anim);
            }
        }
    }

    private void slideItemsIn() {
        Animation anim;
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = layout.getChildAt(i);
            if (view.getVisibility() == VISIBLE) {
                // Reverse of slideItemsOut with overshoot; no fillAfter is needed because the end
                // point is the item's normal position.
                anim = new TranslateAnimation(0, 0, -view.getBottom(), 0);
                anim.setDuration(UiUtils.scaleDuration(getContext(), 250));
                anim.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                        android.R.anim.overshoot_interpolator));
                view.startAnimation(anim);
            }
        }
    }

    private void refreshPageView() {
        AppSorter holder = (AppSorter) getParent();
        if (holder != null) {
            ListHolder pageView = holder.getPageView();
            if (pageView != null) {
                pageView.cancelAutoScroll();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void removeStaleItems(ArrayList toRemove, List addList) {
        // Walks backwards because removeTile drops children, and forward indexes would shift under
        // the loop.
        int last = layout.getChildCount() - 1;
        for (int i = last; i >= 0; i--) {
            View view = layout.getChildAt(i);
            if (view instanceof AppTile) {
                AppInfo item = ((AppTile) view).getItem();
                // A tile stays only if its item equals an entry of addList.
                if (item != null && !addList.contains(item)) {
                    layout.removeTile((BaseTile) view, false);
                }
            }
        }
        // addList is changed in place: entries also in toRemove are dropped, and addItems then
        // creates a new tile for each remaining entry.
        addList.removeAll(toRemove);
        addItems(addList);
    }

    private void restoreItems() {
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            // Undoes the INVISIBLE set on first attach before everything slides in.
            layout.getChildAt(i).setVisibility(View.VISIBLE);
        }
        // The add tile stays gone while the "locked" setting is true.
        layout.grid.setVisibility(AppSettings.getBoolean(getContext(), "locked", false)
                ? View.GONE : View.VISIBLE);
        slideItemsIn();
        layout.requestFocus();
    }

    public void showItems() {
        restoreItems();
    }

    @Override
    public void onExit(DragSource source) {
        // Leaving the panel takes the dragged tile out of the inner layout and ends its drag
        // state.
        BaseTile tile = (BaseTile) source.getData();
        if (tile != null) {
            layout.removeTile(tile, true);
        }
        refreshPageView();
        layout.finishDrag();
    }

    @Override
    public boolean isDraggable(BaseTile tile) {
        return layout.isDraggable(tile);
    }

    public void detach() {
        removeFromParent();
    }

    protected void hide() {
        hidden = true;
        slideItemsOut();
    }

    @Override
    public void addNewTile(BaseTile tile) {
        layout.addNewTile(tile);
    }

    protected void unhide() {
        hidden = false;
    }

    @Override
    public void onEnter(DragSource source, boolean processed) {

    }

    @Override
    public boolean isTileGrid() {
        return true;
    }

    @Override
    public boolean accepts(DragSource source, int localX, int localY) {
        return !hidden && layout.acceptsDrop(source);
    }

    @Override
    protected void putExtraJson(JSONObject json) {

    }

    @Override
    public boolean getDropRect(DragSource source, DropTarget target, int localX, int localY,
                               boolean processed, Rect[] result) {
        WallpaperHelper.sendDropCommand(localX, localY);
        BaseTile tile = (BaseTile) source.getData();
        // The rectangle returned is where the dragged tile is now on screen, taken before any
        // replacement below.
        result[0] = CommonUtils.getViewScreenRect(tile);
        // Type 0 is cast to AppTile. A folder tile is replaced by a TileGroup of that folder's
        // apps, filled with Integer.MAX_VALUE as the count, and the rest of the method works on
        // the new group.
        if (tile.getType() == 0) {
            AppTile appTile = (AppTile) tile;
            if (appTile.isFolder()) {
                Folder f = Folder.getFolder(getContext(), appTile.getItem().getPackageKey());
                ArrayList<AppInfo> items = new ArrayList<>();
                f.fillApps(getContext(), items, Integer.MAX_VALUE);
                TileGroup folder = TileGroup.create(getContext(), items);
                layout.replaceTile(tile, folder);
                tile = folder;
            } else {
                // Undoes the half alpha set in startDrag.
                tile.setAlpha(1f);
            }
        } else {
            tile.setAlpha(1f);
        }
        // Dropped back here after processing: if the popup menu is up, the tile pulses between
        // full and 97% scale about its centre, and the animator goes to the menu's close listener.
        if (target == this && processed) {
            if (MenuLayout.isShowing()) {
                RepeatingAnimator animator = new RepeatingAnimator(250);
                animator.startRepeating(tile, new ScaleAnimation(1.0f, 0.97f, 1.0f, 0.97f,
                        tile.getWidth() / 2.0f, tile.getHeight() / 2.0f));
                MenuLayout.getInstance()
                        .setOnMenuCloseListener(new MenuClickListener(animator));
            }
        } else {
            // Every other case recomputes drop slots, cancels the tile's layout animation and
            // fades it in before refreshing.
            int orientation = BaseTile.getOrientation(getContext());
            int columnCount = BaseTile.getColumnCount(getContext());
            layout.prepareForDrop(orientation, columnCount);
            tile.getLayoutAnimator().cancel();
            tile.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    R.anim.fast_fade_in));
            layout.refresh();
        }
        invalidate();
        refreshPageView();
        return true;
    }

    @Override
    public void placeItemAt(BaseTile item, int slotLeft, int slotTop, boolean animate,
                            boolean showGaps, boolean lock, int delay, int duration) {
        layout.placeItemAt(item, slotLeft, slotTop, animate, showGaps, lock, delay,
                duration);
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, boolean processed) {
        ((AppSorter) getParent()).getPageView().updateAutoScrollState(y);
        // The auto-scroll update before this assumes the parent is an AppSorter with a page view;
        // slot placement runs only for processed moves.
        if (processed) {
            BaseTile tile = (BaseTile) source.getData();
            layout.getLocationOnScreen(screenLocation);
            // Top of the tile when centred under the finger, relative to the inner layout.
            int sideSlotY = y - (screenLocation[1] + tile.getHeight() / 2);
            // Horizontal offset of the dragged tile's center, shifted by a quarter tile
            int offsetX = x - (screenLocation[0] + tile.getWidth() / 2 - tileSize / 4);
            // Clamped to 0..width minus tile width, then divided by tileSize. With tileSize and
            // tile width 100 and the layout at x 0, a finger at 230 gives offsetX 205 and slotRow
            // 2; the border test 205 > 250 is false, while 290 gives 265 > 250, true.
            int slotRow = Math.min(Math.max(0, offsetX), getWidth() - tile.getWidth()) / tileSize;
            int orientation = BaseTile.getOrientation(getContext());
            int columnCount = BaseTile.getColumnCount(getContext());
            tile.setSlotRow(slotRow, orientation, columnCount);
            // The border test uses the unclamped offsetX against the middle of the chosen slot.
            tile.setSlotBorder(offsetX > slotRow * tileSize + tileSize / 2, orientation,
                    columnCount);
            layout.moveItemTo(tile, sideSlotY);
            layout.dropItemAt(tile, x - screenLocation[0], y - screenLocation[1]);
        }
    }

    @Override
    protected boolean canLongPress() {
        return false;
    }

    @Override
    public void onItemsChanged(boolean animate, List<BaseTile> dropItems) {
        layout.onItemsChanged(animate, dropItems);
    }

    @Override
    public void onClear() {
        layout.onClear();
    }

    @Override
    public boolean isEditing() {
        return layout.isEditing();
    }

    @Override
    public void onModeChanged(boolean editing, int modeMask) {
        layout.onModeChanged(editing, modeMask);
    }

    @Override
    public boolean isLocked() {
        return layout.isLocked();
    }

    @Override
    public void initPadding() {

    }

    @Override
    protected boolean hasNoIconShadow() {
        return true;
    }

    @Override
    protected boolean hasNoOutline() {
        return true;
    }

    protected AppSorter getLayout() {
        return layout;
    }

    @Override
    public int getType() {
        // -1 keeps this panel out of the type 0 branch in getDropRect, which casts to AppTile.
        return -1;
    }

    @Override
    protected boolean hasNoTileShadow() {
        return true;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Every redraw request also calls focusPage on the inner layout, as at the end of
        // getDropRect.
        layout.focusPage();
    }

    @Override
    public int getDrawnHeight(int orientation, int columnCount, int slotRow) {
        return (hidden ? 0 : layout.getMeasuredHeight());
    }

    @Override
    public void toggleChecked(BaseTile tile) {
        layout.toggleChecked(tile);
    }

    @Override
    protected void onAppearanceChanged() {

    }

    @Override
    public int getSlotWidth(int orientation, int columnCount) {
        return 100000;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Items start invisible and are revealed by the posted runnable after this attach has
        // finished.
        if (firstAttach) {
            int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                layout.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            post(new ShowItemsRunnable(this));
            firstAttach = false;
        }
        // Registered on every attach and removed in onDetachedFromWindow, so the registrations
        // stay paired.
        layout.getActivity().addBackHandler(this);
        // Added after its page, so it is found first for drags over the open group.
        layout.getActivity().addDragListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        layout.getActivity().removeBackHandler(this);
        layout.getActivity().removeDragListener(this);
        if (folder != null) {
            // While a drag from this panel is pending, the inner layout stays attached;
            // resetPosition or animateIntoTarget detach it when they find the panel off the
            // window.
            if (!folder.isPendingGroup(this)) {
                layout.detachFromParent();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a hidden panel shrinking from a positive height to zero is removed, posted to the
        // parent so the removal runs after this size change.
        if (hidden && oldh > 0 && h == 0) {
            if (getParent() != null) {
                ((View) getParent()).post(new MenuPanelDetachRunnable(this));
            }
        }
    }

    @Override
    protected void onFocusStateChanged(boolean gainFocus) {

    }

    @Override
    public void resetPosition(DragSource source) {
        // Drag cancelled: restores the tile's look, clears the pending mark and, if the panel left
        // the window meanwhile, detaches the inner layout that onDetachedFromWindow kept.
        layout.onResetDrag();
        BaseTile tile = (BaseTile) source.getData();
        tile.getLayoutAnimator().cancel();
        tile.setAlpha(1f);
        tile.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.fast_fade_in));
        folder.clearPendingGroup();
        refreshPageView();
        layout.onDragEnded();
        if (!isAttachedToWindow()) {
            layout.detachFromParent();
        }
    }

    @Override
    public void animateIntoTarget(DropTarget target, DragSource source) {
        layout.prepareDropAnimation();
        // Refreshes unless the drop target is a MenuPanel using this same inner layout.
        if (!(target instanceof MenuPanel) || !(((MenuPanel) target).layout).equals(layout)) {
            layout.refresh();
        }

        folder.clearPendingGroup();
        layout.onDropSettled();
        if (!isAttachedToWindow()) {
            layout.detachFromParent();
        }
    }

    @Override
    public void onDragStart(DragSource source) {
        MenuLayout.dismiss();
    }


    @Override
    protected void onSettingsApplied() {

    }

    @Override
    public boolean hasItem(BaseTile apptile) {
        return layout.hasItem(apptile);
    }

    @Override
    public boolean onBack() {
        // Back is consumed only when the panel is shown, attached and has a group; it collapses
        // the group with animation and tells a parent AppSorter.
        if (!hidden && getParent() != null && folder != null) {
            folder.collapse(true);
            if (getParent() instanceof AppSorter) {
                ((AppSorter) getParent()).onGroupCollapsed();
            }
            return true;
        }
        return false;
    }

    protected boolean tryCloseFolder(boolean animate) {
        // Returns whether a collapse was started; a missing or already collapsed group gives
        // false.
        if (folder != null && folder.isExpanded()) {
            folder.collapse(animate);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public void removeItems(ArrayList items, List dropItems) {
        removeStaleItems(items, dropItems);
    }

    @Override
    public void setMoving(BaseTile tile) {
        layout.setMoving(tile);
    }

    @Override
    public void onUpdate(boolean force, Object data) {
        layout.onUpdate(force, data);
    }

    public void addItems(List<AppInfo> addList) {
        int orientation = BaseTile.getOrientation(getContext());
        int columnCount = BaseTile.getColumnCount(getContext());
        // New tiles start at the grid tile's slot row, or at 0 when that is -1.
        int nextPos = layout.grid.getSlotRow(orientation, columnCount);
        if (nextPos == -1) {
            nextPos = 0;
        }
        // Positions wrap to 0 at getMaxCount, e.g. with 4 per row and a start of 2 the tiles go to
        // 2, 3, 0, 1, 2.
        int rowSize = layout.getMaxCount(orientation);
        for (AppInfo item : addList) {
            AppTile tile = new AppTile(getContext(), item.getAppInfo());

            // Each tile is placed without animation at the grid tile's top.
            layout.placeTile(tile, nextPos, layout.grid.getTop(), false,
                    orientation, columnCount);
            if (++nextPos >= rowSize) {
                nextPos = 0;
            }
        }
        // Slots are recomputed only after all placements, then the layout is invalidated and
        // refreshed so the new tiles count.
        layout.updateSlots(orientation, columnCount);
        layout.invalidateLayout();
        layout.refresh();
    }

    @Override
    protected void loadSubclassJson(JSONObject json) {
    }

    @Override
    public boolean stopsSearch() {
        return false;
    }

    @Override
    public boolean isAnimating() {
        return false;
    }

    @Override
    protected void setPressedVisual(boolean down) {

    }
}
