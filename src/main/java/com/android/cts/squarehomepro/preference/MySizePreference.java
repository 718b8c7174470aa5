/*
 * Density-independent size preference whose summary is refreshed whenever any default shared
 * preference changes. On the first onCreateView, a change listener is registered and a destroy
 * task is queued on the hosting PrefResultActivity. releaseListener unregisters the listener. For
 * the tileSize key, the range is derived from the screen size.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.display.DpFloatPreference;
import app.result.PrefResultActivity;

import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.TitledDialogBuilder;

public class MySizePreference extends DpFloatPreference {
    /**
     * Stays null until the first onCreateView. The field also keeps a strong reference to the
     * listener, since default SharedPreferences hold change listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public MySizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        String key = getKey();
        // A null key throws NullPointerException here; keys other than tileSize keep the base
        // range.
        switch (key) {
            case "tileSize":
                // range from 1/10 to 1/2 of the shorter screen side, rounded down to tens
                Point pt = new Point();
                CommonUtils.getScreenSize((Activity) getContext(), pt);
                int wh = Math.min(pt.x, pt.y);
                // Example: a 1080 x 1920 screen gives wh = 1080, so this calls setRange(100, 540,
                // 10).
                setRange(wh / 10 / 10 * 10, wh / 2 / 10 * 10, 10);
                break;
        }
    }

    @Override
    protected AlertDialog.Builder createDialogBuilder(CharSequence title, View view) {
        TitledDialogBuilder builder = new TitledDialogBuilder(getContext());
        return builder.setTitle(title).setView(view);
    }

    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        refreshSize(sharedPreferences, key);
    }

    private void refreshSize(SharedPreferences sharedPreferences, String key) {
        // Refreshes the summary whatever key changed.
        updateSummary();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The null check registers the listener and the destroy task only once, even if
        // onCreateView runs again when the row is recreated.
        if (prefListener == null) {
            prefListener = new MySizeChangeListener(this);
            PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(prefListener);

            // Requires the context to be a PrefResultActivity.
            PrefResultActivity activity = (PrefResultActivity) getContext();
            activity.addDestroyTask(new MySizeRunnable(this));
        }
        return super.onCreateView(parent);
    }

    private void unregisterListener() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    public void releaseListener() {
        unregisterListener();
    }
}
