/*
 * Text result listener that applies the returned string as the captured AppInfo's new icon through
 * changeIcon, using the captured activity.
 */
package com.android.cts.squarehomepro;

public final class ForwardingStringCallback implements CommonUtils.TextResultListener {
    public final AppInfo item;
    public final MainActivity activity;

    public ForwardingStringCallback(AppInfo item, MainActivity activity) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void onResult(final String str) {
        item.changeIcon(activity, str);
    }
}
