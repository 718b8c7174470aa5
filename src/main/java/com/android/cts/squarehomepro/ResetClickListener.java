package com.android.cts.squarehomepro;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Passes the activity, the key and the click details to CommonUtils.handleDialogClick.
 */
public final class ResetClickListener implements DialogInterface.OnClickListener{
    public final Activity activity;
    public final String key;
    public ResetClickListener(Activity activity, String key){
        this.activity = activity;
        this.key = key;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which){
        CommonUtils.handleDialogClick(activity, key, dialog, which);
    }
}
