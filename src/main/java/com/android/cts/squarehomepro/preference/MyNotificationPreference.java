/*
 * Notification preference whose dialog is built with TitledDialogBuilder instead of a plain
 * AlertDialog.Builder.
 */
package com.android.cts.squarehomepro.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import com.android.cts.squarehomepro.TitledDialogBuilder;
import com.ss.launcher.counter.NotificationPreference;

public class MyNotificationPreference extends NotificationPreference {
    public MyNotificationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected AlertDialog.Builder createDialogBuilder() {
        return new TitledDialogBuilder(getContext());
    }

}
