/*
 * Forwards the list received by onItemsChosen, unchanged and unchecked, to the delegate's
 * removeSelectedNow; the delegate is fixed at construction.
 */
package com.android.cts.squarehomepro;

import java.util.List;

public final class ListCallbackForwarder implements MainActivity.ItemsCallback {
    public final FolderView2 delegate;

    public ListCallbackForwarder(FolderView2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onItemsChosen(List multiItemChoiceData) {
        delegate.removeSelectedNow(multiItemChoiceData);
    }
}
