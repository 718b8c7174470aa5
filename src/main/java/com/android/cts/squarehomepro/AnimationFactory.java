/*
 * Supplies per-item animations to an AnimateGridView by delegating to
 * AppDrawerView.createItemAnimationEvent. The view and delay are fixed at construction, so only
 * the item position differs between calls.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.view.animation.Animation;

import com.ss.view.AnimateGridView;

public final class AnimationFactory implements AnimateGridView.ItemAnimationCreator{
    public final AppDrawerView owner;
    public final View view;
    /**
     * The same delay goes out for every position, so any per-position staggering is left to
     * createItemAnimationEvent.
     */
    public final long delay;
    public AnimationFactory(AppDrawerView owner, View view, long delay){
        this.owner = owner;
        this.view = view;
        this.delay = delay;
    }
    @Override
    public final Animation createAnimation(int position){
        return owner.createItemAnimationEvent(view, delay, position);
    }
}
