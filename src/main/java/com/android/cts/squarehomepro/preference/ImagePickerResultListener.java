package com.android.cts.squarehomepro.preference;

import android.content.Intent;

import app.result.ResultHost;

/**
 * Callback registered by ImagePickerPreference.onClick. It hands the picker's result back to that
 * preference's onActivityResult, where only the image request code with RESULT_OK is applied.
 */
public final class ImagePickerResultListener implements ResultHost.ResultCallback {
    public ImagePickerResultListener(ImagePickerPreference imagePickerPreference) {
    	preference = imagePickerPreference;
    }
    public final ImagePickerPreference preference;

    @Override
    public final void onResult(ResultHost resultHost, int requestCode, int resultCode, Intent data) {
        preference.onActivityResult(resultHost, requestCode, resultCode, data);
    }
}
