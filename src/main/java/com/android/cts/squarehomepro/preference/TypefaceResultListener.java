package com.android.cts.squarehomepro.preference;

import android.content.Intent;

import app.result.ResultHost;

public final class TypefaceResultListener implements ResultHost.ResultCallback {
    public TypefaceResultListener(TypefacePreference typefacePreference) {
    	preference = typefacePreference;
    }
    public final TypefacePreference preference;

    @Override
    public final void onResult(ResultHost resultHost, int requestCode, int resultCode, Intent data) {
        preference.onActivityResult(resultHost, requestCode, resultCode, data);
    }
}
