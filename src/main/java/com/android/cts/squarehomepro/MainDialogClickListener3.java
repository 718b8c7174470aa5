/*
 * Carries a name into a dialog callback: any click calls MainActivity.onPickedPrompt with that
 * name, the dialog and the clicked button or item index.
 */
package com.android.cts.squarehomepro;

public final class MainDialogClickListener3 implements android.content.DialogInterface.OnClickListener {
    public final com.android.cts.squarehomepro.MainActivity activity;
    public final String name;

    public MainDialogClickListener3(com.android.cts.squarehomepro.MainActivity activity, String name) {
        super();
        this.activity = activity;
        this.name = name;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        this.activity.onPickedPrompt(this.name, dialog, which);
    }

}
