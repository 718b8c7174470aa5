/*
 * Defers a call to BehindEffectLayer.Effect.apply. The activity, snapshot bitmap and animation
 * listener are captured when the task is built, and the same objects are passed unchanged whenever
 * it runs.
 */
package com.android.cts.squarehomepro;

import android.graphics.Bitmap;
import android.view.animation.Animation;

public final class BehindEffectTask implements Runnable{
    public final BehindEffectLayer.Effect effectLayer;
    public final MainActivity activity;
    public final Bitmap snapshot;
    public final Animation.AnimationListener listener;
    public BehindEffectTask(BehindEffectLayer.Effect effectLayer, MainActivity activity, Bitmap snapshot, Animation.AnimationListener listener){
        this.effectLayer = effectLayer;
        this.activity = activity;
        this.snapshot = snapshot;
        this.listener = listener;
    }
    @Override
    public final void run(){
        effectLayer.apply(activity, snapshot, listener);
    }
}
