/*
 * Passes every focus gain or loss of the observed view, together with the view itself, to
 * refreshSelectionInternal on the TagPopupLayout given at construction.
 */
package com.android.cts.squarehomepro;

public final class FocusChangeForwarder5 implements android.view.View.OnFocusChangeListener {
    public final com.android.cts.squarehomepro.TagPopupLayout target;

    public FocusChangeForwarder5(com.android.cts.squarehomepro.TagPopupLayout target) {
        super();
        this.target = target;
    }

    @Override
    public final void onFocusChange(android.view.View view, boolean hasFocus) {
        this.target.refreshSelectionInternal(view, hasFocus);
    }

}
