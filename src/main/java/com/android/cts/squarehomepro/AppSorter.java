package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import app.display.WeakRefList;
import app.drag.DragSource;
import app.drag.DropTarget;

import com.ss.launcher.utils.LaunchItem;
import com.ss.view.ListPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of tiles on a grid of square cells: a home page (shown in a ListHolder), a tile group's
 * popup page (FolderView) or the in-place panel of an open group (MenuPanel).
 * <p>
 * Each tile keeps its cell per orientation and column count (BaseTile's slot members): the slot
 * row is its column, the slot col its order, width and height count cells; border shifts it right
 * by half a cell, edge takes half a cell off its width and fill half a cell off its height. Tiles
 * are laid out in order, each at the top of its columns, and an add tile ({@link #grid}) comes
 * last.
 * <p>
 * Page API:
 * <ul>
 * <li>{@code new AppSorter(context, id)}; the id names the saved page, files/layout/&lt;id&gt;.</li>
 * <li>{@code static JSONArray loadLayout(Context, String id)} reads a saved page (empty if none);
 * {@code loadJSONArray(JSONArray, boolean loaded)} builds the tiles from it through
 * BaseTile.createTile (loaded: the tiles are to be shown and get onLoaded); {@code toJSONArray()}
 * writes each tile's toJson. After each change the page saves itself under its id.</li>
 * <li>Adding: {@code addTile/addNewTile(BaseTile)}, {@code addShortcut(LaunchItem)},
 * {@code placeTile}; removing: {@code removeTile(BaseTile, boolean keep)},
 * {@code removeAllTiles()}; {@code refresh()} lays out again and saves.</li>
 * <li>For the page holder (TilePage): setStatus, resetState, isActive, fadeToView,
 * setSelectMode, isEnabledForMenu, refreshItems, focusPage, setHighlight, isPaged, getLastIndex,
 * isBusy, isAnimating, keepMenuOpen, onReset, onLayoutChanged, detachFromParent, getActivity.</li>
 * <li>Drag and drop (called by ListHolder and MenuPanel): prepareDrag, setDragging, finishDrag,
 * acceptsDrop, moveItemTo, dropItemAt, replaceTile, prepareForDrop, prepareDropAnimation,
 * onDropSettled, onResetDrag, onDragEnded.</li>
 * <li>Tile groups: showExpandedGroup, collapseGroup, collapseAllGroups, onGroupCollapsed.</li>
 * </ul>
 */
@SuppressLint("ViewConstructor")
public class AppSorter extends ViewGroup implements WorkspaceHost {
    private final String id;
    /**
     * The add tile, laid out after every other tile; a tap on it shows the add menu.
     */
    protected final BaseTile grid;
    /**
     * The tiles in layout order for the current orientation and column count.
     */
    private final ArrayList<BaseTile> tiles = new ArrayList<>();
    /**
     * Tiles dragged out of this page; they take no room until they come back.
     */
    private final HashSet<BaseTile> draggedOut = new HashSet<>();
    /**
     * Children that take the touches for now (a scrolling widget, a turning cube, a slider).
     */
    private final WeakRefList<Object> touchOwners = new WeakRefList<>();
    private final Runnable layoutTask = new PendingChangesRunnable(this);
    private final Runnable updateTask = new UpdateRunnable(this);
    private final Runnable saveTask = new OwnerTaskRunnable(this);
    /**
     * The model's counts or icons changed: each tile shows them anew.
     */
    private final Runnable iconChangeListener = new Runnable() {
        @Override
        public void run() {
            for (BaseTile tile : new ArrayList<>(tiles)) tile.onLoaded();
        }
    };
    private BaseTile movingTile;
    private int tileSize;
    private int sortedOrientation = -1;
    private int sortedColumns = -1;
    private boolean layoutPending;
    private boolean savePending;
    private boolean labelCreated;
    private long animationEnd;

    public AppSorter(Context context, String id) {
        super(context);
        this.id = id;
        tileSize = BaseTile.getTileSize(context);
        grid = new SlashedPageView(context, R.drawable.ic_add, this::showAddMenu);
        addView(grid, new MarginLayoutParams(0, 0));
    }

    /**
     * Reads the page saved under the id; a page never saved is empty (a tile group reads its
     * tiles from here and counts on an array).
     */
    public static JSONArray loadLayout(Context context, String id) {
        JSONArray array = CommonUtils.readJsonArray(new File(UiUtils.getSubDir(context, "layout"), id));
        return array != null ? array : new JSONArray();
    }

    /**
     * Layout order for the current screen; see compareItems.
     */
    public static int compareTiles(BaseTile lhs, BaseTile rhs) {
        Context context = lhs.getContext();
        return compareItems(BaseTile.getOrientation(context), BaseTile.getColumnCount(context), lhs, rhs);
    }

    /**
     * Orders tiles by their slot order for the orientation and column count, then by column.
     */
    public static int compareItems(int orientation, int columns, BaseTile lhs, BaseTile rhs) {
        int result = Integer.compare(lhs.getSlotCol(orientation, columns), rhs.getSlotCol(orientation, columns));
        return result != 0 ? result : Integer.compare(lhs.getSlotRow(orientation, columns), rhs.getSlotRow(orientation, columns));
    }

    public MainActivity getActivity() {
        return (MainActivity) getContext();
    }

    /**
     * The id the page is saved under.
     */
    public String getPageId() {
        return id;
    }

    /**
     * The tile whose effect and style stand for the page's: the first tile, else the add tile.
     */
    BaseTile getStyleSample() {
        return tiles.isEmpty() ? grid : tiles.get(0);
    }

    // ---- saved form

    public JSONArray toJSONArray() {
        JSONArray array = new JSONArray();
        for (BaseTile tile : tiles) {
            try {
                // Tiles that are not saved (an open group's panel) give null.
                JSONObject json = tile.toJson();
                if (json != null) {
                    array.put(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Replaces the tiles with the ones in the array (null for none); entries createTile cannot
     * read are left out. With loaded set the tiles are told they were loaded for showing
     * (onLoaded); false suits tiles that are only read or released, as by removeAllTiles.
     */
    public void loadJSONArray(JSONArray array, boolean loaded) {
        movingTile = null;
        for (BaseTile tile : tiles) {
            removeView(tile);
        }
        tiles.clear();
        draggedOut.clear();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                // A tile saved without its cells takes its place in the array as its order.
                BaseTile tile = json == null ? null : BaseTile.createTile(getContext(), json, getStartId() + i);
                if (tile != null) {
                    tiles.add(tile);
                    addView(tile, new MarginLayoutParams(0, 0));
                }
            }
        }
        // The new tiles are sorted for the current screen whatever the last one was.
        sortedOrientation = -1;
        sortTiles();
        if (loaded) {
            for (BaseTile tile : tiles) {
                tile.onLoaded();
            }
        }
        relayout(false);
    }

    /**
     * Removes and releases every tile and deletes the saved page, as when its group is removed.
     */
    public void removeAllTiles() {
        setMoving(null);
        for (BaseTile tile : new ArrayList<>(tiles)) {
            tiles.remove(tile);
            removeView(tile);
            tile.onRemoved();
        }
        draggedOut.clear();
        removeCallbacks(saveTask);
        savePending = false;
        if (id != null) {
            new File(UiUtils.getSubDir(getContext(), "layout"), id).delete();
        }
        invalidateLayout();
    }

    /**
     * Writes the slot orders and saves the page now; the owner hears of it through onFolderAttach.
     */
    public void runUpdate() {
        removeCallbacks(saveTask);
        savePending = false;
        sortTiles();
        updateSlots(sortedOrientation, sortedColumns);
        if (id != null) {
            CommonUtils.writeJsonArray(toJSONArray(), new File(UiUtils.getSubDir(getContext(), "layout"), id));
        }
        onFolderAttach();
    }

    private void scheduleSave() {
        // A page that is not shown runs no posted work, so it saves at once.
        if (isAttachedToWindow()) {
            savePending = true;
            removeCallbacks(saveTask);
            postDelayed(saveTask, 500);
        } else {
            runUpdate();
        }
    }

    /**
     * Called after the page was saved, so that its owner (a tile group) can take the new tiles.
     */
    protected void onFolderAttach() {
    }

    /**
     * Sets the effect and style of every tile and saves.
     */
    public void applyStyle(boolean effectOnly, int style) {
        for (BaseTile tile : tiles) {
            tile.setEffectAndStyle(effectOnly, style);
        }
        grid.setEffectAndStyle(effectOnly, style);
        scheduleSave();
    }

    // ---- placement

    /**
     * Number of columns: the screen's in paged mode, the width's in a panel, and in tablet mode
     * the columns in use plus a free one on the right.
     */
    public int getMaxCount(int orientation) {
        int columns = BaseTile.getColumnCount(getContext());
        if (columns == 0) {
            return getUsedColumns(orientation, 0) + 1;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight() - getLeftPadding() - getRightPadding();
        if (!isPaged() && width > 0) {
            return Math.max(1, Math.min(columns, width / tileSize));
        }
        return columns;
    }

    public int getLastIndex(int orientation) {
        return getMaxCount(orientation) - 1;
    }

    /**
     * False in tablet mode, where a page is as wide as its tiles.
     */
    protected boolean isPaged() {
        return !AppSettings.getBoolean(getContext(), "tabletMode", false);
    }

    protected int getLabelHeight() {
        return 0;
    }

    protected int getLeftPadding() {
        return 0;
    }

    protected int getRightPadding() {
        return 0;
    }

    /**
     * First order given to tiles saved without cells.
     */
    protected int getStartId() {
        return 0;
    }

    private int getUsedColumns(int orientation, int columns) {
        int used = 0;
        for (BaseTile tile : tiles) {
            int row = tile.getSlotRow(orientation, columns);
            if (row >= 0 && tile.getVisibility() != GONE && !draggedOut.contains(tile)) {
                int halves = row * 2 + (tile.isSlotBorder(orientation, columns) ? 1 : 0)
                        + Math.min(tile.getSlotWidth(orientation, columns), 20) * 2
                        - (tile.isSlotEdge(orientation, columns) ? 1 : 0);
                used = Math.max(used, (halves + 1) / 2);
            }
        }
        return used;
    }

    /**
     * Adds the tile (or moves it) to the given column, after the tiles whose top is at or above
     * top. With animate it plays its enter animation.
     */
    public void placeTile(BaseTile tile, int slot, int top, boolean animate, int orientation, int columns) {
        tile.setSlotRow(slot, orientation, columns);
        tile.setSlotBorder(false, orientation, columns);
        tiles.remove(tile);
        tiles.add(indexAt(top), tile);
        // The top is kept as the target, so the next tile placed at the same top comes after it.
        ViewBoundsAnimator animator = tile.getLayoutAnimator();
        animator.setTargetBounds(animator.getLeft(), top, animator.getRight(), top);
        if (tile.getParent() != this) {
            attach(tile, new MarginLayoutParams(0, 0));
        }
        if (animate) {
            tile.playEnterAnimation();
        }
    }

    private int indexAt(int top) {
        int index = 0;
        for (int i = 0; i < tiles.size(); i++) {
            BaseTile tile = tiles.get(i);
            if (!draggedOut.contains(tile) && tile.getLayoutAnimator().getTop() <= top) {
                index = i + 1;
            }
        }
        return index;
    }

    private void attach(BaseTile tile, MarginLayoutParams params) {
        ViewParent parent = tile.getParent();
        if (parent instanceof AppSorter) {
            ((AppSorter) parent).removeTile(tile, true);
        } else if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(tile);
        }
        addView(tile, params);
    }

    /**
     * Writes the layout order as the tiles' slot orders.
     */
    public void updateSlots(int orientation, int columns) {
        for (int i = 0; i < tiles.size(); i++) {
            tiles.get(i).setSlotCol(i, orientation, columns);
        }
    }

    /**
     * Keeps every tile inside the columns before a drop is laid out, and writes the order.
     */
    public void prepareForDrop(int orientation, int columns) {
        int max = getMaxCount(orientation);
        for (BaseTile tile : tiles) {
            int width = Math.min(tile.getSlotWidth(orientation, columns), max);
            if (tile.getSlotRow(orientation, columns) + width > max) {
                tile.setSlotRow(max - width, orientation, columns);
            }
        }
        updateSlots(orientation, columns);
    }

    private void sortTiles() {
        Context context = getContext();
        int orientation = BaseTile.getOrientation(context);
        int columns = BaseTile.getColumnCount(context);
        if (orientation != sortedOrientation || columns != sortedColumns) {
            // The order made for the last screen is written before the tiles take the new one.
            if (sortedOrientation != -1) {
                updateSlots(sortedOrientation, sortedColumns);
            }
            Collections.sort(tiles, new ItemComparator2(orientation, columns));
            sortedOrientation = orientation;
            sortedColumns = columns;
        }
    }

    /**
     * Sets each tile's target bounds and returns the content height. A tile goes to its column,
     * below every tile before it that shares one of its half columns.
     */
    private int computeLayout() {
        sortTiles();
        int orientation = sortedOrientation;
        int columns = sortedColumns;
        int halves = getMaxCount(orientation) * 2;
        // In tablet mode the free column on the right takes only tiles dragged there.
        int placeHalves = columns == 0 ? Math.max(2, halves - 2) : halves;
        int[] bottoms = new int[halves];
        Arrays.fill(bottoms, getLabelHeight());
        int left = getPaddingLeft() + getLeftPadding();
        for (BaseTile tile : tiles) {
            if (tile.getVisibility() == GONE || draggedOut.contains(tile)) {
                continue;
            }
            int width = Math.min(tile.getSlotWidth(orientation, columns), halves / 2);
            int span = Math.max(1, width * 2 - (tile.isSlotEdge(orientation, columns) ? 1 : 0));
            int start;
            if (tile.getSlotRow(orientation, columns) < 0) {
                start = findLowest(bottoms, Math.min(span, placeHalves), placeHalves);
                tile.setSlotRow(start / 2, orientation, columns);
                tile.setSlotBorder(false, orientation, columns);
            } else {
                start = tile.getSlotRow(orientation, columns) * 2 + (tile.isSlotBorder(orientation, columns) ? 1 : 0);
                start = Math.max(0, Math.min(start, halves - span));
            }
            int top = getTop(bottoms, start, span);
            int bottom = top + tile.getDrawnHeight(tileSize, orientation, columns);
            tile.getLayoutAnimator().setTargetBounds(left + start * tileSize / 2, top,
                    left + (start + span) * tileSize / 2, bottom);
            Arrays.fill(bottoms, start, start + span, bottom);
        }
        if (grid.getVisibility() != GONE) {
            int span = Math.min(2, placeHalves);
            int start = findLowest(bottoms, span, placeHalves);
            int top = getTop(bottoms, start, span);
            grid.setSlotRow(start / 2, orientation, columns);
            grid.getLayoutAnimator().setTargetBounds(left + start * tileSize / 2, top,
                    left + (start + span) * tileSize / 2, top + tileSize);
            Arrays.fill(bottoms, start, start + span, top + tileSize);
        }
        int height = 0;
        for (int bottom : bottoms) {
            height = Math.max(height, bottom);
        }
        return height + getPaddingBottom();
    }

    private static int getTop(int[] bottoms, int start, int span) {
        int top = 0;
        for (int i = start; i < start + span; i++) {
            top = Math.max(top, bottoms[i]);
        }
        return top;
    }

    /**
     * The whole column where a span would sit highest, the leftmost one on a tie.
     */
    private static int findLowest(int[] bottoms, int span, int limit) {
        int best = 0;
        int bestTop = Integer.MAX_VALUE;
        for (int start = 0; start + span <= limit; start += 2) {
            int top = getTop(bottoms, start, span);
            if (top < bestTop) {
                bestTop = top;
                best = start;
            }
        }
        return best;
    }

    /**
     * Lays the tiles out now, sliding them to their places when animate is set.
     */
    private void relayout(boolean animate) {
        layoutPending = false;
        removeCallbacks(layoutTask);
        computeLayout();
        long duration = animate ? UiUtils.scaleDuration(getContext(), 250) : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BaseTile && !draggedOut.contains(child)) {
                ViewBoundsAnimator animator = ((BaseTile) child).getLayoutAnimator();
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                // A tile never laid out appears in place instead of growing from the corner.
                boolean placed = params.width != 0 || params.height != 0;
                if (!animate || !placed || !animator.startAnimation(duration)) {
                    animator.applyFinalLayout();
                }
            }
        }
        if (animate) {
            animationEnd = System.currentTimeMillis() + duration;
        }
        requestLayout();
    }

    /**
     * Lays the tiles out after the current pass, sliding them; several calls make one pass.
     */
    public void invalidateLayout() {
        if (!layoutPending) {
            layoutPending = true;
            post(layoutTask);
        }
    }

    /**
     * Runs the layout invalidateLayout asked for.
     */
    public void applyPendingChanges() {
        if (layoutPending) {
            relayout(true);
        }
    }

    /**
     * Lays the tiles out again without sliding, after the page changed size.
     */
    public void update() {
        relayout(false);
    }

    /**
     * Lays out again and saves: the WorkspaceHost call a tile makes after it changed.
     */
    @Override
    public void refresh() {
        invalidateLayout();
        scheduleSave();
    }

    /**
     * Same job as refresh(), under the name the page holder calls after a drop.
     */
    public void notifyUpdate() {
        refresh();
    }

    /**
     * Same job as refresh(), under the name FolderView calls after adding items.
     */
    public void notifyItemsChanged() {
        refresh();
    }

    public void onLayoutChanged(boolean fullRefresh) {
        tileSize = BaseTile.getTileSize(getContext());
        if (fullRefresh) {
            for (BaseTile tile : tiles) {
                tile.onSlotSizeChanged2();
            }
        }
        relayout(false);
    }

    /**
     * Shows the page afresh: running animations stop and the tiles go to their places.
     */
    public void onReset() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).clearAnimation();
        }
        relayout(false);
    }

    public void resetState() {
        setMoving(null);
        collapseAllGroups(false);
        onReset();
    }

    // ---- adding and removing

    /**
     * Adds a new tile where the add tile is; WorkspaceHost.addTile comes here.
     */
    @Override
    public void addNewTile(BaseTile tile) {
        placeNew(tile, true);
        refresh();
    }

    private void placeNew(BaseTile tile, boolean animate) {
        Context context = getContext();
        int orientation = BaseTile.getOrientation(context);
        int columns = BaseTile.getColumnCount(context);
        placeTile(tile, Math.max(0, grid.getSlotRow(orientation, columns)), grid.getLayoutAnimator().getTop(),
                animate, orientation, columns);
    }

    /**
     * Adds a pinned shortcut as a tile, unless the home screen is locked.
     */
    public boolean addShortcut(LaunchItem item) {
        if (!isEditing()) {
            return false;
        }
        addNewTile(new AppTile(getContext(), item));
        return true;
    }

    /**
     * Takes the tile off the page. Unless keep is set it is released (onRemoved), for good.
     */
    public void removeTile(BaseTile tile, boolean keep) {
        if (tile == movingTile) {
            setMoving(null);
        }
        tiles.remove(tile);
        draggedOut.remove(tile);
        if (tile.getParent() == this) {
            removeView(tile);
        }
        if (!keep) {
            tile.onRemoved();
        }
        refresh();
    }

    /**
     * Removes the tile for good (a tile's remove command); false when it is not on this page.
     */
    @Override
    public boolean isDraggable(BaseTile tile) {
        if (!tiles.contains(tile)) {
            return false;
        }
        removeTile(tile, false);
        return true;
    }

    /**
     * Puts the new tile in the old one's place; the old one is dropped without being released.
     */
    public void replaceTile(BaseTile oldTile, BaseTile newTile) {
        newTile.copySlotsFrom(oldTile);
        int index = tiles.indexOf(oldTile);
        tiles.remove(oldTile);
        draggedOut.remove(oldTile);
        if (oldTile.getParent() == this) {
            removeView(oldTile);
        }
        tiles.add(index < 0 ? tiles.size() : index, newTile);
        LayoutParams params = oldTile.getLayoutParams();
        attach(newTile, params instanceof MarginLayoutParams
                ? new MarginLayoutParams((MarginLayoutParams) params) : new MarginLayoutParams(0, 0));
        refresh();
    }

    @Override
    public void onItemsChanged(boolean animate, List<BaseTile> changed) {
        if (changed != null) {
            for (BaseTile tile : changed) {
                if (!tiles.contains(tile)) {
                    placeNew(tile, false);
                }
            }
        }
        relayout(animate);
        scheduleSave();
    }

    /**
     * Resizes the tile: cells wide and high, shifted by half a cell (border), half a cell
     * narrower (edge) and shorter (fill).
     */
    @Override
    public void placeItemAt(BaseTile tile, int width, int height, boolean border, boolean edge, boolean fill,
                            int orientation, int columns) {
        tile.setSlotWidth(width, orientation, columns);
        tile.setSlotHeight(height, orientation, columns);
        tile.setSlotBorder(border, orientation, columns);
        tile.setSlotEdge(edge, orientation, columns);
        tile.setSlotFill(fill, orientation, columns);
        tile.onSlotSizeChanged();
        refresh();
    }

    @Override
    public boolean hasItem(BaseTile tile) {
        return tiles.contains(tile);
    }

    /**
     * True for a tile of this page or of a panel inside it, so its menu follows the scroll.
     */
    public boolean keepMenuOpen(BaseTile tile) {
        for (ViewParent parent = tile.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tile grid takes half-cell sizes and group panels (see WorkspaceHost.canExpandInPlace).
     */
    @Override
    public boolean isTileGrid() {
        return true;
    }

    // ---- selection

    /**
     * Selects or unselects the tile (a tile's select command or a click in selection mode).
     */
    @Override
    public void toggleChecked(BaseTile tile) {
        tile.setChecked(!tile.isCheckedRender());
    }

    /**
     * True while a tile of this page is selected.
     */
    @Override
    public boolean isLocked() {
        for (BaseTile tile : tiles) {
            if (tile.isCheckedRender()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClear() {
        for (BaseTile tile : tiles) {
            tile.setChecked(false);
        }
    }

    public void setSelectMode(boolean set, List<BaseTile> selected) {
        for (BaseTile tile : tiles) {
            tile.setChecked(set && selected != null && selected.contains(tile));
        }
    }

    /**
     * False while the home screen is locked.
     */
    @Override
    public boolean isEditing() {
        return !AppSettings.getBoolean(getContext(), "locked", false);
    }

    /**
     * The add tile shows only in edit mode while the home screen is not locked.
     */
    @Override
    public void onModeChanged(boolean editMode, int mode) {
        grid.setVisibility(editMode && isEditing() ? VISIBLE : GONE);
        invalidateLayout();
    }

    // ---- moving with keys

    /**
     * Moves the tile with the arrow keys until it is set to null or loses focus.
     */
    @Override
    public void setMoving(BaseTile tile) {
        if (movingTile == tile) {
            return;
        }
        if (movingTile != null) {
            movingTile.setAlpha(1f);
            refresh();
        }
        movingTile = tile;
        if (tile != null) {
            tile.setAlpha(0.5f);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (movingTile != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            Context context = getContext();
            int orientation = BaseTile.getOrientation(context);
            int columns = BaseTile.getColumnCount(context);
            int index = tiles.indexOf(movingTile);
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    int step = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                    int row = Math.max(0, movingTile.getSlotRow(orientation, columns)) + step;
                    movingTile.setSlotRow(Math.max(0, Math.min(row, getLastIndex(orientation))), orientation, columns);
                    movingTile.setSlotBorder(false, orientation, columns);
                    refresh();
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    int to = index + (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                    if (index >= 0 && to >= 0 && to < tiles.size()) {
                        Collections.swap(tiles, index, to);
                        refresh();
                    }
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    setMoving(null);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called for each touch move on the page; a touch ends moving with the keys.
     */
    protected void onDragMove(MotionEvent event) {
        setMoving(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            onDragMove(event);
        }
        return super.dispatchTouchEvent(event);
    }

    // ---- touches taken by children

    /**
     * While a child takes the touches (true), the page holder does not scroll.
     */
    @Override
    public void onUpdate(boolean taken, Object owner) {
        if (taken) {
            touchOwners.add(owner);
        } else {
            touchOwners.remove(owner);
        }
    }

    /**
     * An add-on tile's slider takes the touches the same way.
     */
    public void setSliding(boolean sliding, BaseTile tile) {
        onUpdate(sliding, tile);
    }

    public boolean isBusy() {
        return touchOwners.purgeAndCount() > 0;
    }

    @Override
    public boolean isAnimating() {
        return System.currentTimeMillis() < animationEnd;
    }

    public boolean isActive() {
        return movingTile != null || isBusy();
    }

    // ---- drag and drop

    protected boolean isDraggable() {
        return getDnDClient() != null;
    }

    /**
     * The drop target that drags of this page's tiles start from.
     */
    protected DropTarget getDnDClient() {
        return getPageView();
    }

    /**
     * Tiles of other pages may be dropped here.
     */
    public boolean isDropAllowed() {
        return true;
    }

    /**
     * True while the tile being dragged is a tile group.
     */
    public boolean isFolderDragging() {
        DragSource source = getActivity().getDragState().getDragSource();
        return source != null && source.getData() instanceof TileGroup;
    }

    /**
     * A long press on a tile (BaseTile) starts a drag when this page allows it.
     */
    public void onTileLongPressed(BaseTile tile) {
        if (isDraggable()) {
            onItemLongPress(tile);
        }
    }

    public void onItemLongPress(BaseTile tile) {
        DropTarget client = getDnDClient();
        if (client instanceof ListHolder) {
            ((ListHolder) client).beginDrag(tile);
        }
    }

    /**
     * Before a drag starts: moving with keys ends and tiles left hidden by an earlier drag show.
     */
    public void prepareDrag() {
        setMoving(null);
        prepareDropAnimation();
    }

    /**
     * Tiles of this page always; tiles of other pages where drops are allowed, but no group into
     * the panel of an open group.
     */
    public boolean acceptsDrop(DragSource source) {
        if (!(source.getData() instanceof BaseTile)) {
            return false;
        }
        if (getActivity().getDragState().getOriginTarget() == getDnDClient()) {
            return true;
        }
        return isDropAllowed() && !(isFolderDragging() && getParent() instanceof BaseTile);
    }

    /**
     * A tile that left the page (true) takes no room and is hidden until it comes back.
     */
    public void setDragging(BaseTile tile, boolean out) {
        if (out) {
            if (tiles.contains(tile)) {
                draggedOut.add(tile);
                tile.setVisibility(INVISIBLE);
            }
        } else if (draggedOut.remove(tile)) {
            tile.setVisibility(VISIBLE);
        }
    }

    public void finishDrag() {
        invalidateLayout();
    }

    /**
     * Puts the dragged tile in order by its top, in content coordinates.
     */
    public void moveItemTo(BaseTile tile, int top) {
        int from = tiles.indexOf(tile);
        tiles.remove(tile);
        int to = indexAt(top);
        tiles.add(to, tile);
        if (from != to) {
            invalidateLayout();
        }
    }

    /**
     * The dragged tile is over this page at x, y (content coordinates). A tile from another page
     * joins this one and slides from the pointer to its place.
     */
    public void dropItemAt(BaseTile tile, int x, int y) {
        if (tile.getParent() != this) {
            MarginLayoutParams params = new MarginLayoutParams(tile.getWidth(), tile.getHeight());
            params.leftMargin = x - tile.getWidth() / 2;
            params.topMargin = y - tile.getHeight() / 2;
            attach(tile, params);
            // The page it came from hid it when it was dragged out.
            tile.setVisibility(VISIBLE);
            if (!tiles.contains(tile)) {
                tiles.add(tile);
            }
            onItemAdded(tile);
        }
        setDragging(tile, false);
        invalidateLayout();
    }

    /**
     * A dragged tile joined this page.
     */
    public void onItemAdded(BaseTile tile) {
        invalidateLayout();
    }

    /**
     * After a drop accepted anywhere: tiles still marked as gone show again.
     */
    public void prepareDropAnimation() {
        for (BaseTile tile : new ArrayList<>(draggedOut)) {
            setDragging(tile, false);
        }
    }

    public void onDropSettled() {
        onDragEnd();
    }

    /**
     * The drag was cancelled: the dragged tile comes back to this page.
     */
    public void onResetDrag() {
        DragSource source = getActivity().getDragState().getDragSource();
        Object data = source != null ? source.getData() : null;
        if (data instanceof BaseTile) {
            BaseTile tile = (BaseTile) data;
            if (tile.getParent() != this) {
                attach(tile, new MarginLayoutParams(0, 0));
            }
            if (!tiles.contains(tile)) {
                tiles.add(indexAt(tile.getLayoutAnimator().getTop()), tile);
            }
        }
        prepareDropAnimation();
    }

    public void onDragEnded() {
        onDragCancel();
    }

    protected void onDragEnd() {
        refresh();
    }

    protected void onDragCancel() {
        refresh();
    }

    /**
     * The nearest page holder, or null.
     */
    public ListHolder getPageView() {
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ListHolder) {
                return (ListHolder) parent;
            }
        }
        return null;
    }

    /**
     * The page leaves its holder: pending saving is done now.
     */
    public void detachFromParent() {
        if (savePending) {
            runUpdate();
        }
        if (getParent() instanceof ListHolder) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    // ---- tile groups

    /**
     * Opens the group's panel on the whole width below the group.
     */
    public void showExpandedGroup(TileGroup group, MenuPanel panel) {
        Context context = getContext();
        int orientation = BaseTile.getOrientation(context);
        int columns = BaseTile.getColumnCount(context);
        panel.unhide();
        panel.setSlotRow(0, orientation, columns);
        panel.setSlotBorder(false, orientation, columns);
        tiles.remove(panel);
        tiles.add(tiles.indexOf(group) + 1, panel);
        if (panel.getParent() != this) {
            // It grows from the group's bottom edge.
            ViewBoundsAnimator animator = group.getLayoutAnimator();
            MarginLayoutParams params = new MarginLayoutParams(getMaxCount(orientation) * tileSize, 0);
            params.leftMargin = getPaddingLeft() + getLeftPadding();
            params.topMargin = animator.getBottom();
            attach(panel, params);
        }
        invalidateLayout();
    }

    /**
     * Closes the panel; sliding, it shrinks away and then detaches itself.
     */
    public void collapseGroup(MenuPanel panel, boolean animate) {
        if (animate && panel.isAttachedToWindow()) {
            panel.hide();
            invalidateLayout();
        } else {
            removeTile(panel, true);
        }
    }

    public void collapseAllGroups(boolean animate) {
        for (BaseTile tile : new ArrayList<>(tiles)) {
            if (tile instanceof TileGroup) {
                ((TileGroup) tile).collapse(animate);
            }
        }
    }

    /**
     * A group was closed by the user; a selection made while it was open ends.
     */
    public void onGroupCollapsed() {
        onClear();
    }

    // ---- page holder

    public void setStatus(boolean effectOnly, int style) {
        applyStyle(effectOnly, style);
    }

    /**
     * Lets the tiles redraw their look for the new scroll position.
     */
    public void focusPage() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

    public void setHighlight(boolean on) {
        setBackgroundColor(on ? AppSettings.getInt(getContext(), "focusColor", 0x30FFFFFF) : Color.TRANSPARENT);
    }

    /**
     * Home pages offer the menu; a group's popup page does not.
     */
    public boolean isEnabledForMenu() {
        return isDropAllowed();
    }

    public void refreshItems() {
        for (BaseTile tile : tiles) {
            tile.onHidden2();
        }
    }

    public void fadeToView(View reference, long duration) {
        onDragStart(reference, duration);
    }

    /**
     * The page comes in from the reference view (the tile that opened it): the tiles slide up.
     */
    protected void onDragStart(View reference, long duration) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                child.startAnimation(TileAnimations.createSlideUpAnimation(this, i, reference, duration));
            }
        }
    }

    // ---- add menu

    private void showAddMenu() {
        MainActivity activity = getActivity();
        Resources res = getResources();
        Integer[] icons;
        String[] labels;
        if (!activity.getItemCollector().isEmpty()) {
            icons = new Integer[]{R.drawable.ic_paste, R.drawable.ic_android, R.drawable.ic_shortcut,
                    R.drawable.ic_launcher_white, R.drawable.ic_widget, R.drawable.ic_tile_group, R.drawable.ic_cube,
                    R.drawable.ic_text, R.drawable.ic_apps, R.drawable.ic_contacts};
            labels = res.getStringArray(R.array.menu_add_tile_with_paste_entries);
        } else {
            icons = new Integer[]{R.drawable.ic_android, R.drawable.ic_shortcut, R.drawable.ic_launcher_white,
                    R.drawable.ic_widget, R.drawable.ic_tile_group, R.drawable.ic_cube, R.drawable.ic_text,
                    R.drawable.ic_apps, R.drawable.ic_contacts};
            labels = res.getStringArray(R.array.menu_add_tile_entries);
        }
        ListPopup.showListWithChoice(activity, activity, null, res.getString(R.string.add), icons, labels, null, 1, 0,
                res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding), false, 0,
                new GridItemClickListener(this, icons), null);
    }

    public void onItemClicked(Integer[] items, AdapterView<?> parent, View view, int position, long id) {
        onItemAction(items[position]);
    }

    /**
     * Runs an add-menu entry, named by its icon.
     */
    @SuppressLint("NonConstantResourceId")
    protected void onItemAction(int action) {
        MainActivity activity = getActivity();
        switch (action) {
            case R.drawable.ic_paste: {
                ArrayList<BaseTile> pasted = new ArrayList<>();
                activity.getItemCollector().drainTo(pasted);
                for (BaseTile tile : pasted) {
                    placeNew(tile, false);
                }
                refresh();
                break;
            }
            case R.drawable.ic_android:
                AddItemActions.pickApplication(activity, this);
                break;
            case R.drawable.ic_shortcut:
                AddItemActions.pickShortcut(activity, this);
                break;
            case R.drawable.ic_launcher_white:
                AddItemActions.pickLauncherAction(activity, this);
                break;
            case R.drawable.ic_widget:
                AddItemActions.pickWidgetOrAddon(activity, this);
                break;
            case R.drawable.ic_tile_group:
                AddItemActions.pickTileGroup(activity, this);
                break;
            case R.drawable.ic_cube:
                addNewTile(DialogController.create(getContext()));
                break;
            case R.drawable.ic_text:
                addNewTile(new DividerTile(getContext()));
                break;
            case R.drawable.ic_apps:
                addNewTile(new AppTile(getContext(), 1));
                break;
            case R.drawable.ic_contacts:
                addNewTile(new AppTile(getContext(), 2));
                break;
        }
    }

    /**
     * Called on the first attach, before the first layout; the layout keeps getLabelHeight free.
     */
    protected void onCreateLabel() {
        invalidateLayout();
    }

    // ---- view

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!labelCreated) {
            labelCreated = true;
            onCreateLabel();
        }
        grid.setVisibility(isEditing() ? VISIBLE : GONE);
        relayout(false);
        AppSettings2.getInstance(getContext()).addOnIconChangeListener(iconChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppSettings2.getInstance(getContext()).removeOnIconChangeListener(iconChangeListener);
        if (savePending) {
            runUpdate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The column count may follow the width; the layout runs after this pass.
        if (w != oldw) {
            removeCallbacks(updateTask);
            post(updateTask);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Context context = getContext();
        int orientation = BaseTile.getOrientation(context);
        // An open group's panel tells its height through getDrawnHeight, so it is measured first.
        int panelWidth = MeasureSpec.makeMeasureSpec(getMaxCount(orientation) * tileSize, MeasureSpec.EXACTLY);
        for (BaseTile tile : tiles) {
            if (tile instanceof MenuPanel && tile.getVisibility() != GONE) {
                tile.measure(panelWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
        int height = computeLayout();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getPaddingLeft() + getLeftPadding() + getRightPadding() + getPaddingRight()
                    + Math.max(1, getUsedColumns(orientation, BaseTile.getColumnCount(context))) * tileSize;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            if (child instanceof BaseTile) {
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, params.width), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(0, params.height), MeasureSpec.EXACTLY));
            } else {
                child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, params.width),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.height));
            }
            height = Math.max(height, params.topMargin + child.getMeasuredHeight());
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                child.layout(params.leftMargin, params.topMargin, params.leftMargin + child.getMeasuredWidth(),
                        params.topMargin + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }
}
