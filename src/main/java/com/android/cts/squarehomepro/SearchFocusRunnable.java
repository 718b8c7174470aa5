package com.android.cts.squarehomepro;

/**
 * Runnable that calls requestKeyboard on the held search bar each time it runs.
 */
public final class SearchFocusRunnable implements Runnable {
    public final SearchBarView target;

    public SearchFocusRunnable(SearchBarView searchBarView) {
        this.target = searchBarView;
    }

    @Override
    public final void run() {
        this.target.requestKeyboard();
    }
}
