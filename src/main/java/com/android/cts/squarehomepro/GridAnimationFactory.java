/*
 * Item animation creator that passes each item index, along with the view and duration fixed at
 * construction, to the sync helper's getItemAnimation and returns the animation it gives.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.view.animation.Animation;

import com.ss.view.AnimateGridView;

public final class GridAnimationFactory implements AnimateGridView.ItemAnimationCreator {
    public final CloudSyncHelper owner;
    public final View view;
    public final long duration;

    public GridAnimationFactory(CloudSyncHelper cloudSyncHelper, View view, long duration) {
        this.owner = cloudSyncHelper;
        this.view = view;
        this.duration = duration;
    }

    @Override
    public final Animation createAnimation(int i) {
        return this.owner.getItemAnimation(this.view, this.duration, i);
    }
}
