/*
 * Creates AppSettings2 and initializes FingerprintAuth at process start, and passes every
 * configuration change on to AppSettings2.
 */
package com.android.cts.squarehomepro;

import android.content.res.Configuration;

public class Application extends android.app.Application {
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		AppSettings2.getInstance(this).onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
    	super.onCreate();

    	AppSettings2.getInstance(this);
    	app.auth.fingerprint.service.core.FingerprintAuth.initialize(this);
    }
}
