/*
 * Confirmation dialog that resets the sort order matching the current "sortBy" value, and is
 * disabled whenever "sortBy" is 2. It keeps its enabled state current by listening to the default
 * shared preferences. onCreateView registers the listener and queues a ResetSortOrderRunnable
 * wrapping this preference as a destroy task of the hosting MyPreferencesActivity. stopListening
 * unregisters the listener. The host context must be a MyPreferencesActivity, or the casts fail.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.MyPreferencesActivity;
import com.android.cts.squarehomepro.R;

/**
 * Preference that lets the user reset the sort order
 */
public class ResetSortOrderPreference extends DialogPreference implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public ResetSortOrderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle(null);
    }

    /**
     * Uses the same default shared preferences that onCreateView registered with, so the matching
     * registration is the one removed.
     */
    private void unregisterListener() {
        MyPreferencesActivity act = (MyPreferencesActivity)getContext();
        PreferenceManager.getDefaultSharedPreferences(act)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    public void stopListening() {
        unregisterListener();
    }

    @Override
    protected View onCreateDialogView() {
        return CommonUtils.createMessageView(getContext(), getTitle(), getSummary());
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Read when the view is created, so the enabled state is correct before any change event
        // arrives.
        int order = AppSettings.getInt(getContext(), "sortBy", 0);

        setEnabled(order != 2);

        MyPreferencesActivity act = (MyPreferencesActivity) getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
        pref.registerOnSharedPreferenceChangeListener(this);
        // onCreateView can run more than once, and each run adds another destroy task.
        act.addDestroyTask(new ResetSortOrderRunnable(this));

        return super.onCreateView(parent);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            int order = AppSettings.getInt(getContext(), "sortBy", 0);
            // Value 0 resets the default order and reports that call's result. Value 1 resets the
            // custom order and always reports success. Any other value, including 2, does nothing.
            switch (order) {
                case 0: {
                    if (AppSettings2.getInstance(getContext()).resetDefaultOrder()) {
                        Toast.makeText(getContext(), R.string.success, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
                    }
                } break;

                case 1: {
                    AppSettings2.getInstance(getContext()).resetCustomOrder();
                    Toast.makeText(getContext(), R.string.success, Toast.LENGTH_LONG).show();
                } break;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Listeners can receive a null key when the preferences are cleared; it is ignored here.
        if (key == null) {
            return;
        }

        // Only "sortBy" changes matter. For example, switching it to 2 greys this item out
        // immediately.
        if (key.equals("sortBy")) {
            int order = AppSettings.getInt(getContext(), "sortBy", 0);
            setEnabled(order != 2);
        }
    }
}
