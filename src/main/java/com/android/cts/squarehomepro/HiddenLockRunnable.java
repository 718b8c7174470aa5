package com.android.cts.squarehomepro;

/**
 * Applies the tag filter held at construction once the password check for the hidden-items tag
 * has passed.
 */
public final class HiddenLockRunnable implements Runnable {
    public final TagPopupLayout owner;
    public final String tag;
    public final boolean immediate;
    public final boolean saveHistory;

    public HiddenLockRunnable(TagPopupLayout owner, String tag, boolean immediate, boolean saveHistory) {
        this.owner = owner;
        this.tag = tag;
        this.immediate = immediate;
        this.saveHistory = saveHistory;
    }

    @Override
    public final void run() {
        owner.refreshFilter(tag, immediate, saveHistory);
    }
}
