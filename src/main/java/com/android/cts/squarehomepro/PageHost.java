/*
 * Declares, without behavior, what a page type offers its host: setters taking flags, a BaseTile
 * list, grid size, an index and a duration; getters for width, style, label, id, flags and root
 * View; and parameterless hooks.
 */
package com.android.cts.squarehomepro;

import android.view.View;

import java.util.List;

public interface PageHost {
    int getDesiredPageWidthInTabletMode();
    void setSelectMode(boolean show, List<BaseTile> items);
    boolean isSelectionMode();
    void focusPage();
    void resetState();
    void setGridSize(int x, int y);
    void setPageSelected(boolean selected, int index);
    int getTileStyleForPage();
    void setHighlight(boolean show);
    void setAnimationDuration(long duration);

    String getDefaultLabel();
    boolean isActive();
    boolean isEnabledForMenu();
    String getPageId();
    void refreshItems();
    boolean isScrollable();
    View getPageView();
    void updateLayout();
    void setStatus(boolean visible, int page);
    void onPageShown();
}
