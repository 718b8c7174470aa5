package com.android.cts.squarehomepro;

public final class StringCallbackAdapter implements CommonUtils.TextResultListener {
    public final AppDrawerView target;
    public final AppInfo item;

    public StringCallbackAdapter(AppDrawerView target, AppInfo item) {
        this.target = target;
        this.item = item;
    }

    /**
     * Passes the returned string, together with the bound item, to onDeleteItem.
     */
    @Override
    public void onResult(String value) {
        target.onDeleteItem(item, value);
    }
}
