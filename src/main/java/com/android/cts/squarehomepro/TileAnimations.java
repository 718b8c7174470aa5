/*
 * Builds translate animations for the children of a view group. The two slide methods start an
 * animation on every visible child at once. The two create methods return an animation for the
 * child at one index and leave starting it to the caller. Distances come from each child's size or
 * from its top within the group.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

class TileAnimations {
    TileAnimations() {
    }

    public static void slideOutChildren(ViewGroup viewGroup, long j) {
        int childCount = viewGroup.getChildCount();
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(2.0f);
        for (int i = 0; i < childCount; i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt.getVisibility() == 0) {
                // The distance is the group height minus the child's top, so the child's top ends
                // at the group's bottom edge; with height 1000 and top 300 the child moves 700 px
                // down.
                TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) (viewGroup.getHeight() - childAt.getTop()));
                translateAnimation.setDuration(j);
                translateAnimation.setInterpolator(decelerateInterpolator);
                childAt.startAnimation(translateAnimation);
            }
        }
    }

    public static void slideInChildren(ViewGroup viewGroup, long j) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt.getVisibility() == 0) {
                // Even indexes slide left by their own width and odd indexes slide right, so
                // neighbouring children part in opposite directions.
                TranslateAnimation translateAnimation = i % 2 == 0 ? new TranslateAnimation(0.0f, -(float) childAt.getWidth(), 0.0f, 0.0f) : new TranslateAnimation(0.0f, (float) childAt.getWidth(), 0.0f, 0.0f);
                translateAnimation.setDuration(j);
                childAt.startAnimation(translateAnimation);
            }
        }
    }

    public static Animation createSlideUpAnimation(ViewGroup viewGroup, int i, View view, long j) {
        View childAt = viewGroup.getChildAt(i);
        // The mirror of slideOutChildren: the child starts with its top at the group's bottom edge
        // and rises to its place.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, (float) (viewGroup.getHeight() - childAt.getTop()), 0.0f);
        translateAnimation.setInterpolator(new DecelerateInterpolator(2.0f));
        translateAnimation.setDuration(j);
        translateAnimation.setStartOffset(100);
        // The animation starts 100 ms late, and fillBefore holds the child at the lowered start
        // position during that delay instead of showing it in place.
        translateAnimation.setFillBefore(true);
        return translateAnimation;
    }

    public static Animation createSlideFromRightAnimation(ViewGroup viewGroup, int i, View view, long j) {
        Context context = viewGroup.getContext();
        // The per-child stagger is the duration divided by the child count, using integer
        // division; with 300 ms and 4 children it is 75 ms, so child 2 starts after 150 ms.
        long childCount = j / ((long) viewGroup.getChildCount());
        TranslateAnimation translateAnimation = new TranslateAnimation((float) viewGroup.getChildAt(i).getWidth(), 0.0f, 0.0f, 0.0f);
        translateAnimation.setDuration(j);
        translateAnimation.setStartOffset(((long) i) * childCount);
        translateAnimation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.decelerate_interpolator));
        return translateAnimation;
    }
}
