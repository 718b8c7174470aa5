/*
 * Hands each window insets dispatch to MyRootLayout.onApplyInsets, then returns the same insets
 * object it received, so the view continues with those insets.
 */
package com.android.cts.squarehomepro;

public final class InsetsDispatcher implements android.view.View.OnApplyWindowInsetsListener {
    
    public final com.android.cts.squarehomepro.MyRootLayout rootLayout;

    public InsetsDispatcher(com.android.cts.squarehomepro.MyRootLayout rootLayout) {
        super();
        this.rootLayout = rootLayout;
    }

    @Override
    public final android.view.WindowInsets onApplyWindowInsets(android.view.View view, android.view.WindowInsets insets) {
        this.rootLayout.onApplyInsets(view, insets);
        return insets;
    }

}
