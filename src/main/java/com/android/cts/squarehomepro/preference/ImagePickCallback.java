package com.android.cts.squarehomepro.preference;

import android.content.Intent;

import app.result.ResultHost;

public final class ImagePickCallback implements ResultHost.ResultCallback {
    public ImagePickCallback(TileBackgroundPreference tileBackgroundPreference) {
    	preference = tileBackgroundPreference;
    }
    public final TileBackgroundPreference preference;

    @Override
    public final void onResult(ResultHost resultHost, int requestCode, int resultCode, Intent data) {
        preference.onActivityResult(resultHost, requestCode, resultCode, data);
    }
}
