/*
 * Runnable that passes the captured string to the one-argument onChoice of the owning
 * DialogChoiceHandler each time it runs.
 */
package com.android.cts.squarehomepro;

public final class StringClickRunnable implements Runnable {
    public final DialogChoiceHandler owner;
    public final String text;

    public StringClickRunnable(DialogChoiceHandler handler, String d) {
        this.owner = handler;
        this.text = d;
    }

    @Override
    public final void run() {
        this.owner.onChoice(this.text);
    }
}
