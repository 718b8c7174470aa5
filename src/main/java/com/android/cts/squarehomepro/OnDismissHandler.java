/*
 * Stateless dismiss listener shared through INSTANCE; every dismissal goes to the static
 * MainActivity.onDialogDismissed with the dismissed dialog.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class OnDismissHandler implements DialogInterface.OnDismissListener {
    public static final OnDismissHandler INSTANCE = new OnDismissHandler();

    private OnDismissHandler() {}

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        MainActivity.onDialogDismissed(dialogInterface);
    }
}
