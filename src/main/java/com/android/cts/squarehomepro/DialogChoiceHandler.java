package com.android.cts.squarehomepro;

import android.content.DialogInterface;
import android.view.View;

/**
 * A click handler whose clicks open dialogs or deferred steps that report back with the value
 * captured when they were opened (DialogActionListener, RemoveConfirmListener,
 * StringClickRunnable).
 */
public interface DialogChoiceHandler extends View.OnClickListener {
    /** A dialog confirmed the choice of value. */
    void onChoice(String value, DialogInterface dialog, int which);

    /** A deferred step, such as a password check, passed for value. */
    void onChoice(String value);

    /** A confirmation dialog agreed to the action on value. */
    void onChoiceConfirmed(String value, DialogInterface dialog, int which);
}
