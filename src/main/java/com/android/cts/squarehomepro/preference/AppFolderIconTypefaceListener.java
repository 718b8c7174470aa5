/*
 * Result callback that passes a finished activity's host, request code, result code and Intent to
 * the preference's onImageActivityResult. It does no filtering of its own, so any code checks
 * happen in the preference.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Intent;

import app.result.ResultHost;

public final class AppFolderIconTypefaceListener implements ResultHost.ResultCallback {
    public AppFolderIconTypefaceListener(AppFolderIconImagePreference appFolderIconImagePreference) {
    	preference = appFolderIconImagePreference;
    }
    public final AppFolderIconImagePreference preference;

    @Override
    public final void onResult(ResultHost resultHost, int requestCode, int resultCode, Intent data) {
        preference.onImageActivityResult(resultHost, requestCode, resultCode, data);
    }

}
