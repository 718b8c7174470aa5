/*
 * Integer preference for a count from 1 to 25 in steps of 1, enabled only while "sortBy" is 0. The
 * constructor sets the range. onCreateView sets the initial enabled state, registers this
 * preference as a listener on the default shared preferences and queues a SmartPickNumListener
 * wrapping it as a destroy task of the hosting MyPreferencesActivity. stopListening removes the
 * listener. Later "sortBy" changes arrive through onSharedPreferenceChanged and flip the enabled
 * state.
 */
package com.android.cts.squarehomepro.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.MyPreferencesActivity;

/**
 * Number preference for smart pick, enabled only while "sortBy" is 0.
 */
public class SmartPickNumPreference extends MyIntPreference implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public SmartPickNumPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRange(1, 25, 1);
    }

    /**
     * Uses the same default shared preferences as the registration in onCreateView; the context
     * must be a MyPreferencesActivity or the cast fails.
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
    protected View onCreateView(ViewGroup parent) {
        int order = AppSettings.getInt(getContext(), "sortBy", 0);
        // For example, "sortBy" 1 or 2 disables the count, and 0 enables it.
        setEnabled(order == 0);

        MyPreferencesActivity act = (MyPreferencesActivity)getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
        pref.registerOnSharedPreferenceChangeListener(this);

        // This runs on every view creation, so repeated creation adds more destroy tasks.
        act.addDestroyTask(new SmartPickNumListener(this));

        return super.onCreateView(parent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, delivered when preferences are cleared, is ignored.
        if (key == null) {
            return;
        }

        if (key.equals("sortBy")) {
            int order = AppSettings.getInt(getContext(), "sortBy", 0);
            setEnabled(order == 0);
        }
    }
}
