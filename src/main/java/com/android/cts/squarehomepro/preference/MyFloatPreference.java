/*
 * Float preference whose range depends on its key and whose dialog is built with
 * TitledDialogBuilder.
 */
package com.android.cts.squarehomepro.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.display.FloatPreference;

import com.android.cts.squarehomepro.TitledDialogBuilder;

public class MyFloatPreference extends FloatPreference {

    public MyFloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        String key = getKey();
        // Switching on a null String throws NullPointerException, so the preference needs a key.
        // Keys other than these three keep the base class range.
        switch (key) {
            case "iconScale":
                setRange(0, 200, 5);
                break;
            case "iconDx":
            case "iconDy":
                setRange(-100, 100, 5);
                break;
        }
    }

    @Override
    protected AlertDialog.Builder createDialogBuilder(CharSequence title, View view) {
        // Returns a TitledDialogBuilder instead of a plain builder, with the given title and view
        // already set.
        TitledDialogBuilder builder = new TitledDialogBuilder(getContext());
        return builder.setTitle(title).setView(view);
    }

}
