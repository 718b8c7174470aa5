/*
 * Menu close listener that ties a repeating animator to a closing menu. onClose routes through
 * onMenuClose, which passes the stored animator and the closed view to ListHolder.handleClose.
 */
package com.android.cts.squarehomepro;

import android.view.View;

import app.display.RepeatingAnimator;

import com.ss.view.MenuLayout;

public final class MenuLayoutListener implements MenuLayout.OnMenuCloseListener {
    public final RepeatingAnimator animator;

    public MenuLayoutListener(RepeatingAnimator repeatingAnimator) {
        animator = repeatingAnimator;
    }

    @Override
    public final void onClose(View view) {
        onMenuClose(view);
    }

    public final void onMenuClose(View view) {
        ListHolder.handleClose(animator, view);
    }
}
