/*
 * Routes an activity result from a ResultHost to the folder preference's onActivityResult, passing
 * the host, request code, result code and Intent exactly as received.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Intent;

import app.result.ResultHost;

public final class FolderResultListener implements ResultHost.ResultCallback {
    public FolderResultListener(FolderPreference folderPreference) {
    	preference = folderPreference;
    }
    public final FolderPreference preference;

	@Override
    public final void onResult(ResultHost resultHost, int requestCode, int resultCode, Intent data) {
        preference.onActivityResult(resultHost, requestCode, resultCode, data);
    }
}
