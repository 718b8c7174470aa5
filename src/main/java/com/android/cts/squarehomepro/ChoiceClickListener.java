/*
 * Dialog click listener that hands the stored choices array and permission callback, plus the
 * dialog and clicked index, to onDialogConfirm on the stored PermissionHelper.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final String[] choices;
    public final PermissionHelper.PermissionCallback permissionCallback;
    public final PermissionHelper permissionHelper;

    public ChoiceClickListener(PermissionHelper permissionHelper, String[] strArr, PermissionHelper.PermissionCallback permissionCallback) {
        this.permissionHelper = permissionHelper;
        // The array is kept by reference, so any change made to it before the click is seen by
        // onDialogConfirm.
        this.choices = strArr;
        this.permissionCallback = permissionCallback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.permissionHelper.onDialogConfirm(this.choices, this.permissionCallback, dialogInterface, i);
    }
}
