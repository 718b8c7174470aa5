/*
 * Adapts MainActivity.ItemsCallback to a TagPopupLayout. The chosen list replaces the tag group
 * stored under the key given at construction.
 */
package com.android.cts.squarehomepro;

import java.util.List;

final public class KeyedResultListener implements MainActivity.ItemsCallback {
    public final TagPopupLayout callbackTarget;
    public final String key;

    public KeyedResultListener(TagPopupLayout tagPopupLayout, String str) {
        callbackTarget = tagPopupLayout;
        key = str;
    }

    @Override
    public void onItemsChosen(List result) {
        callbackTarget.replaceTagGroup(key, result);
    }
}
