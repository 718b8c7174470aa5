/*
 * Routes an activity result for the preferences screen to MyPreferencesActivity.onFolderResult,
 * passing the host, request code, result code and returned intent through unchanged.
 */
package com.android.cts.squarehomepro;

import android.content.Intent;

import app.result.ResultHost;

public final class PreferencesResultForwarder implements ResultHost.ResultCallback {
    public final MyPreferencesActivity activity;

    public PreferencesResultForwarder(final MyPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(final ResultHost host, final int requestCode, final int resultCode, final Intent intent) {
        activity.onFolderResult(host, requestCode, resultCode, intent);
    }
}
