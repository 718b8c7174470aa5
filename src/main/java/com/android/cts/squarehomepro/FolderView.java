/*
 * Popup folder of app tiles built on AppSorter, with an optional top label that fades as its
 * ListHolder scrolls. On first attach the tiles are hidden and a refresh is posted, and
 * refreshLayout later shows them, hides the grid when locked and runs slide-up animations. A drag
 * begun from a TileGroup stores that host and a drop id. While the host keeps this folder as its
 * pending group, detaching does not tear it down, and drag end or cancel clears that mark and
 * detaches the folder if it is off screen. A tap that starts outside every child and stays within
 * the touch slop closes the top popup.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class FolderView extends AppSorter {
    /**
     * Called from onFolderAttach after the base hook, and it may be null.
     */
    private AttachListener attachListener;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, which later moves are measured against using
     * touchSlop.
     */
    private float downRawX;
    private float downRawY;
    /**
     * The drop id and host come from onDragStart and are passed to every slide-up animation.
     */
    private long dropId;
    private TextView labelView;
    private TileGroup host;
    /**
     * True until the first attach, which hides the children and posts a refresh.
     */
    private boolean needsInit = true;
    private float touchSlop;
    /**
     * True while the current gesture started outside every child and has not moved past the slop.
     */
    private boolean touchOutside;

    public FolderView(Context context, String userId, AttachListener listener, String label) {
        super(context, userId);
        attachListener = listener;
        // This only creates the label view, which joins the layout in onCreateLabel.
        setLabel(label);
    }

    private void animateChildren() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                // Hidden children are skipped, but each animation still gets the child's index i,
                // so it is keyed to the child's place in view order.
                child.startAnimation(TileAnimations.createSlideUpAnimation(this, i, host, dropId));
            }
        }
    }

    private void removeItemsFrom(ArrayList<AppInfo> removedItems, List<AppInfo> remainingItems) {
        // Walks backwards because removeTile shifts the indices of later children.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof AppTile) {
                AppInfo item = ((AppTile) child).getItem();
                // Tiles with no item are kept, and the others are removed when their item is
                // absent from remainingItems.
                if (item != null && !remainingItems.contains(item)) {
                    removeTile((BaseTile) child, false);
                }
            }
        }
        // Mutates the caller's list by dropping removedItems from it, then creates tiles for
        // whatever is left through addItems.
        remainingItems.removeAll(removedItems);
        addItems(remainingItems);
    }

    private void resetChildren() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        // The locked setting hides the grid with GONE, so it takes no space.
        grid.setVisibility(AppSettings.getBoolean(getContext(), "locked", false) ?
                View.GONE : View.VISIBLE);
        animateChildren();
    }

    private void showAddChooser() {
        ArrayList<AppInfo> currentItems = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof AppTile) {
                AppInfo item = ((AppTile) child).getItem();
                if (item != null) {
                    currentItems.add(item);
                }
            }
        }
        // The same currentItems list goes both to the dialog and to ListResultForwarder.
        getActivity().showSelectionDialog(getContext().getString(R.string.add), true, currentItems,
                new ListResultForwarder(this, currentItems));
    }

    private void updateLabelLayout() {
        if (labelView != null) {
            // Top padding equal to the system inset is added only when a navigation bar is
            // present. The height is then recomputed because getLabelHeight includes that padding.
            if (CommonUtils.hasNavigationBar(getActivity())) {
                labelView.setPadding(0, CommonUtils.getTopSystemInset(getActivity()), 0, 0);
            }
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) labelView.getLayoutParams();
            layoutParams.height = getLabelHeight();
            updateViewLayout(labelView, layoutParams);
        }
    }

    private void setLabel(String text) {
        if (!TextUtils.isEmpty(text)) {
            Context context = getContext();
            int tileSize = BaseTile.getTileSize(context);
            // Label text is at least the dimen size and grows with the tiles, so tileSize 200
            // gives 40px when the dimen is below 40.
            int scaledSize = Math.max(getResources().getDimensionPixelSize(R.dimen.folder_label_text_size), tileSize / 5);
            labelView = new TextView(context);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize);
            // The default -1 is 0xFFFFFFFF, which is opaque white as an ARGB colour.
            labelView.setTextColor(AppSettings.getInt(context, "titleColor", -1));
            labelView.setLines(1);
            labelView.setGravity(Gravity.CENTER);
            labelView.setText(text);
        }
    }

    @Override
    protected void onFolderAttach() {
        super.onFolderAttach();
        if (attachListener != null) {
            attachListener.onFolderAttached(this);
        }
    }

    @Override
    protected void onDragMove(MotionEvent event) {
    }

    @Override
    public void onItemAdded(BaseTile tile) {
        super.onItemAdded(tile);
        // host comes from onDragStart, so adding an item expects a drag from a TileGroup to have
        // started.
        host.setPendingGroup(this);
    }

    @Override
    protected int getLabelHeight() {
        // Without a label the base height applies. With one the height is at least a tile, so tile
        // 200, padding 60 and dimen 120 give max(200, 180) = 200.
        return labelView == null ? super.getLabelHeight() :
                Math.max(BaseTile.getTileSize(getContext()), labelView.getPaddingTop() +
                        getResources().getDimensionPixelSize(R.dimen.folder_label_height));
    }

    @Override
    public boolean isDropAllowed() {
        // Folders refuse drops and report no folder drag, yet isDraggable lets their tiles be
        // dragged.
        return false;
    }

    @Override
    protected void onDragStart(View view, long tag) {
        // The drag source must be a TileGroup, and the cast throws otherwise.
        host = (TileGroup) view;
        dropId = tag;
    }

    @Override
    protected boolean isDraggable() {
        return true;
    }

    public void addItems(List<AppInfo> items) {
        int orientation = BaseTile.getOrientation(getContext());
        int columnCount = BaseTile.getColumnCount(getContext());
        // -1 means no slot row is set, so placement starts at slot 0.
        int slotRow = grid.getSlotRow(orientation, columnCount);
        int slot = slotRow == -1 ? 0 : slotRow;

        int maxPerRow = getMaxCount(orientation);
        for (AppInfo appInfo : items) {
            AppTile appTile = new AppTile(getContext(), appInfo.getAppInfo());
            placeTile(appTile, slot++, grid.getTop(), false, orientation, columnCount);
            // The slot wraps to 0 at getMaxCount, so a max of 4 starting at slot 2 with three
            // items gives slots 2, 3, 0.
            if (slot >= maxPerRow) {
                slot = 0;
            }
        }

        // Slots, layout and listeners are updated once after all tiles are placed, not once per
        // tile.
        updateSlots(orientation, columnCount);
        invalidateLayout();
        notifyItemsChanged();
    }

    public void removeItems(ArrayList<AppInfo> toRemove, List<AppInfo> remaining) {
        removeItemsFrom(toRemove, remaining);
    }

    public void refreshLayout() {
        resetChildren();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The point counts as outside until some child's bounds contain it, edges
                // included, and the label counts as a child once added.
                touchOutside = true;
                int x = (int) e.getX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child.getLeft() <= x && child.getRight() >= x && child.getTop() <= y && child.getBottom() >= y) {
                        touchOutside = false;
                        break;
                    }
                }
                downRawX = e.getRawX();
                downRawY = e.getRawY();
                // The slop is read from the view configuration on each down, in pixels.
                touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (touchOutside) {
                    // Returning true claims the gesture without giving the down to the children,
                    // so the rest of the stream still comes through this method.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            // Only a real ACTION_UP closes the popup, and not while the selection bar is visible,
            // while CANCEL just clears the flag.
            if (e.getAction() == MotionEvent.ACTION_UP && touchOutside
                    && !getActivity().isSelectionBarVisible()) {
                getActivity().closeTopPopup();
            }

            touchOutside = false;
            break;
            case MotionEvent.ACTION_MOVE:
            // Moving past the slop on either axis turns the gesture into a drag, so releasing it
            // will not close the popup.
            if (Math.abs(e.getRawX() - downRawX) >= touchSlop || Math.abs(e.getRawY() - downRawY) >= touchSlop) {
                touchOutside = false;
            }
            break;
        }

        return super.dispatchTouchEvent(e);
    }

    public MainActivity.TilePage getPopupView() {
        // An existing ListHolder parent is reused, and a new one wraps this folder only while it
        // has no parent.
        ListHolder parent = (ListHolder) getParent();
        if (parent == null) {
            return new ListHolder(getContext(), this) {
                @Override
                protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                    super.onScrollChanged(l, t, oldl, oldt);
                    if (labelView != null) {
                        int labelHeight = labelView.getHeight();
                        // Alpha falls linearly with scroll, so label height 100 and t 25 give
                        // 0.75, reaching 0 at t of 100 or more. The label content is also offset
                        // by half the scroll.
                        float alpha = Math.max(0f, (float) (labelHeight - t) / labelHeight);
                        labelView.setAlpha(alpha);
                        labelView.scrollTo(0, -t / 2);
                    }
                }
            };
        }
        return parent;
    }

    @Override
    public void onLayoutChanged(boolean fullRefresh) {
        super.onLayoutChanged(fullRefresh);
        // The label height depends on insets and tile size, so it is refreshed after each base
        // layout change and after each reset.
        updateLabelLayout();
    }

    @Override
    public void onReset() {
        super.onReset();
        updateLabelLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // requestFocus runs on every attach.
        requestFocus();
        if (needsInit) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Only the first attach hides all children and posts ItemRefreshRunnable to the UI
                // queue, and clearing needsInit keeps later attaches from repeating it.
                getChildAt(i).setVisibility(View.INVISIBLE);
            }
            post(new ItemRefreshRunnable(this));
            needsInit = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // While the host still holds this folder as its pending group, a detach is treated as
        // temporary, and onDragEnd or onDragCancel finishes the teardown.
        if (host != null && !host.isPendingGroup(this)) {
            detachFromParent();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (labelView != null) {
            // The label is pinned to the top, spanning the folder's width at its measured height.
            labelView.layout(labelView.getLeft(), 0, right - left, labelView.getHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (labelView != null) {
            // The label takes the folder's width spec and an exact height from its layout params.
            labelView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    labelView.getLayoutParams().height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onItemAction(int action) {
        // The ic_android drawable id serves as the action code for the add chooser, and other
        // codes go to the base class.
        if (action == R.drawable.ic_android) {
            showAddChooser();
        } else {
            super.onItemAction(action);
        }
    }

    @Override
    protected void onDragEnd() {
        super.onDragEnd();
        // host must have been set by onDragStart. Clearing the pending mark and then detaching
        // handles a folder that left the window during the drag.
        host.clearPendingGroup();
        if (!isAttachedToWindow()) {
            detachFromParent();
        }
    }

    @Override
    protected void onCreateLabel() {
        super.onCreateLabel();
        if (labelView != null) {
            if (CommonUtils.hasNavigationBar(getActivity())) {
                labelView.setPadding(0, CommonUtils.getTopSystemInset(getActivity()), 0, 0);
            }

            // The label spans the full width with getLabelHeight as its height, computed after the
            // inset padding it depends on is set.
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getLabelHeight());
            addView(labelView, layoutParams);
        }
    }

    @Override
    protected void onDragCancel() {
        // Same teardown as onDragEnd, so a cancelled drag also releases the pending mark.
        super.onDragCancel();
        host.clearPendingGroup();
        if (!isAttachedToWindow()) {
            detachFromParent();
        }
    }

    @Override
    public boolean isFolderDragging() {
        return false;
    }

    /**
     * Notified on each onFolderAttach call, after the base class hook.
     */
    interface AttachListener {
        void onFolderAttached(FolderView folderView);
    }
}
