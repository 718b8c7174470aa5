/*
 * Image picker preference that keeps the chosen image path as this preference's persisted string;
 * getImagePath returns null when nothing has been stored.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PersistentImagePreference extends ImagePickerPreference {

    public PersistentImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getImagePath() {
        return getPersistedString(null);
    }

    @Override
    protected void setImagePath(String value) {
        persistString(value);
    }
}
