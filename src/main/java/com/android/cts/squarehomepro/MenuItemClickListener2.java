/*
 * Menu close listener that, when the menu closes, passes the stored RepeatingAnimator and the
 * closing view to FolderView2.stopAnimator.
 */
package com.android.cts.squarehomepro;

import android.view.View;

import app.display.RepeatingAnimator;
import com.ss.view.MenuLayout;

public final class MenuItemClickListener2 implements MenuLayout.OnMenuCloseListener {
    public final RepeatingAnimator animator;

    public MenuItemClickListener2(RepeatingAnimator repeatingAnimator) {
        this.animator = repeatingAnimator;
    }

    @Override
    public final void onClose(View view) {
        FolderView2.stopAnimator(this.animator, view);
    }
}
