/*
 * Dialog click listener that passes each click, with the dialog and the button or item index, to
 * PickShortcutActivity.onDialogClick.
 */
package com.android.cts.squarehomepro;

public final class PickShortcutClickListener implements android.content.DialogInterface.OnClickListener {
    public final PickShortcutActivity activity;

    public PickShortcutClickListener(PickShortcutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final android.content.DialogInterface dialog, final int which) {
        activity.onDialogClick(dialog, which);
    }
}
