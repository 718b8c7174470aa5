/*
 * Integer preference with key-specific ranges, a unit label and, for doubleTapTimeout, a fallback
 * when no positive value is stored. Its dialogs are built with TitledDialogBuilder.
 */
package com.android.cts.squarehomepro.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.display.IntPreference;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.R;
import com.android.cts.squarehomepro.TitledDialogBuilder;

public class MyIntPreference extends IntPreference {

    public MyIntPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        String key = getKey();
        // Any key not listed gets the default range; a null key throws NullPointerException in the
        // switch.
        switch (key) {
            case "iconSize":
                setRange(50, 300, 10);
                break;
            case "contactsListTextSize":
            case "appdrawerListTextSize":
                setRange(50, 150, 5);
                break;
            case "tileSpacing":
                setRange(0, 400, 25);
                break;
            case "pageLabelSize":
                setRange(10, 100, 5);
                break;
            case "reshapeFgScale":
                setRange(0, 100, 5);
                break;
            case "doubleTapTimeout":
                setRange(50, 500, 20);
                break;
            default:
                setRange(50, 200, 5);
        }
    }

    @Override
    protected AlertDialog.Builder createDialogBuilder(CharSequence title, View view) {
        TitledDialogBuilder builder = new TitledDialogBuilder(getContext());
        return builder.setTitle(title).setView(view);
    }

    @Override
    protected String getUnit() {
        String key = getKey();
        // Only doubleTapTimeout is labelled in milliseconds; every other key reads as a
        // percentage.
        switch (key) {
            case "doubleTapTimeout":
                return getContext().getString(R.string.millisecond);
            default:
                return "%";
        }
    }

    @Override
    protected int getPersistedInt(int defaultValue) {
        String key = getKey();
        switch (key) {
            case "doubleTapTimeout":
                // an unset or non-positive timeout falls back to the default
                int timeout = super.getPersistedInt(0);
                // Example: with nothing stored or -1 stored, this returns
                // AppSettings.defaultDoubleTapTimeout; with 200 stored, it returns 200.
                return timeout > 0 ? timeout : AppSettings.defaultDoubleTapTimeout;
            default:
                // Other keys pass the caller's default straight through.
                return super.getPersistedInt(defaultValue);
        }
    }

}
