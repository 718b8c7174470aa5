/*
 * Declares the operations a home screen pager offers the launcher, such as paging, wallpaper
 * steps, state saving and the overview. HomeScreenFactory picks the concrete view: a
 * PagedScrollView when the "tabletMode" setting is on, and an InfiniteViewPager otherwise, which
 * is also the default when the setting is unset.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public interface HomeScreenHost {
    boolean canScrollBack();
    boolean canScrollForward();
    void refreshPages();
    void onWallpaperChanged();
    void onLayoutChanged();
    int getFirstVisiblePageIndex();
    int getLastVisiblePageIndex();
    int getWallpaperSteps();
    void restoreState();
    boolean scrollToPage(int index, boolean animate);
    void saveState();
    void showOverview();

    public static class HomeScreenFactory {
        private static View createClassicView(MainActivity activity) {
            return new InfiniteViewPager(activity);
        }

        private static View createTabletView(MainActivity activity) {
            return new PagedScrollView(activity);
        }

        public static View create(MainActivity activity) {
            return AppSettings.getBoolean(activity, "tabletMode", false) ? createTabletView(activity) : createClassicView(activity);
        }
    }
}
