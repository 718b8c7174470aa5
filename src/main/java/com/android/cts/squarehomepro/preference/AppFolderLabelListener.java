/*
 * Text-result callback that passes the string it receives straight to the preference's
 * onLabelChanged, without trimming or checking it.
 */
package com.android.cts.squarehomepro.preference;

import com.android.cts.squarehomepro.CommonUtils;

public final class AppFolderLabelListener implements CommonUtils.TextResultListener {
    public AppFolderLabelListener(AppFolderLabelPreference appFolderLabelPreference) {
    	preference = appFolderLabelPreference;
    }
    public final AppFolderLabelPreference preference;

    @Override
    public final void onResult(String str) {
        preference.onLabelChanged(str);
    }
}
