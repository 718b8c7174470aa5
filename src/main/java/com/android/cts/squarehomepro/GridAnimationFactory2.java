/*
 * Supplies per-item animations to an AnimateGridView by calling FolderView2.getItemAnimation with
 * the view and start time fixed at construction plus the index the grid passes in.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.view.animation.Animation;

import com.ss.view.AnimateGridView;

public final class GridAnimationFactory2 implements AnimateGridView.ItemAnimationCreator {
    public final FolderView2 owner;
    public final View view;
    public final long startTime;

    public GridAnimationFactory2(final FolderView2 owner, final View view, final long startTime) {
        this.owner = owner;
        this.view = view;
        this.startTime = startTime;
    }

    @Override
    public final Animation createAnimation(final int n) {
        return owner.getItemAnimation(this.view, this.startTime, n);
    }
}
