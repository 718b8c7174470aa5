/*
 * Receives an activity result from a ResultHost and hands the host, request code, result code and
 * returned Intent unchanged to the preference's onIconActivityResult, which decides what to do
 * with them.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Intent;

import app.result.ResultHost;

public final class AppFolderIconResultListener implements ResultHost.ResultCallback {
    public AppFolderIconResultListener(AppFolderIconImagePreference appFolderIconImagePreference) {
    	preference = appFolderIconImagePreference;
    }
    public final AppFolderIconImagePreference preference;

    @Override
    public final void onResult(ResultHost resultHost, int requestCode, int resultCode, Intent data) {
        preference.onIconActivityResult(resultHost, requestCode, resultCode, data);
    }

}
