/*
 * String callback that applies the received string as an action by passing it to the preference's
 * applyAction.
 */
package com.android.cts.squarehomepro.preference;

import com.android.cts.squarehomepro.LaunchTargetHelper;

public final class InvokableCallback implements LaunchTargetHelper.StringCallback {
    public InvokableCallback(InvokablePreference invokablePreference) {
    	preference = invokablePreference;
    }
    public final InvokablePreference preference;

    @Override
    public final void onResult(String str) {
        preference.applyAction(str);
    }
}
