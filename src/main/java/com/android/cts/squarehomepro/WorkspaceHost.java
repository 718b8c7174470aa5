package com.android.cts.squarehomepro;

import android.content.Context;

import java.util.List;

public interface WorkspaceHost {
    boolean isDraggable(BaseTile item);

    void onItemsChanged(boolean placementChanged, List<BaseTile> tiles);

    void onModeChanged(boolean editMode, int mode);

    Context getContext();

    boolean hasItem(BaseTile tileView);

    void addNewTile(BaseTile tileView);

    boolean isLocked();
    boolean isEditing();
    boolean isTileGrid();
    boolean isAnimating();
    void onClear();
    void refresh();
    void toggleChecked(BaseTile tileView);

    void onUpdate(boolean b, Object innerWidth);

    void setMoving(BaseTile moving);

    void placeItemAt(BaseTile placedView, int col, int row, boolean finalPlacement, boolean addNew, boolean pendingData, int colSpan, int rowSpan);

    /**
     * Adds a new tile. addNewTile does this job in the cube and in AppSorter (its callers pass
     * a new tile to place).
     */
    default void addTile(BaseTile tile) {
        addNewTile(tile);
    }

    /**
     * True when a tile group may open its panel inside this container. isTileGrid() tells a tile
     * grid (AppSorter, MenuPanel), which can take a panel, from the cube, which cannot.
     */
    default boolean canExpandInPlace() {
        return isTileGrid();
    }
}
