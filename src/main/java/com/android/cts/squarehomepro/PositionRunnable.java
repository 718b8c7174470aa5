/*
 * Runnable that moves the captured PagedScrollView to the page index fixed at construction; the
 * index is not checked here.
 */
package com.android.cts.squarehomepro;

public final class PositionRunnable implements Runnable {
    public final PagedScrollView scrollView;
    public final int page;

    public PositionRunnable(PagedScrollView pagedScrollView, int i) {
        this.scrollView = pagedScrollView;
        this.page = i;
    }

    @Override
    public final void run() {
        this.scrollView.goToPage(this.page);
    }
}
