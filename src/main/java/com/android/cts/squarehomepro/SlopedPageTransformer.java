/*
 * Supplies an optional page transformer that rotates pages in 3D while scrolling. create returns
 * an anonymous subclass only when isSlopedScrollEnabled passes and null otherwise, so callers must
 * handle null. The work is not done in transformPage, which is empty; the drawing code has to call
 * beginTransform before drawing a page and endTransform after it, because the first saves the
 * canvas and the second restores it.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public abstract class SlopedPageTransformer implements ViewPager.PageTransformer {
    public abstract void beginTransform(Canvas canvas, View view, float f, boolean z);

    public abstract void endTransform(Canvas canvas, View view, float f, boolean z);

    public abstract boolean isClipChildren();

    public abstract boolean isOverlapping();

    /**
     * Sloped scroll is pro-only: it applies only when unlocked and with a scroll style other than
     * "2"; the "slopedScroll" setting then decides, off by default.
     */
    public static boolean isSlopedScrollEnabled(Context context) {
        String scrollStyle = AppSettings.getTileBgEffect(context);
        if (AppSettings2.isUnlocked(context) && !TextUtils.equals(scrollStyle, "2")) {
            return AppSettings.getBoolean(context, "slopedScroll", false);
        }
        return false;
    }

    public static SlopedPageTransformer create(Context context) {
        if (isSlopedScrollEnabled(context)) {
            return new SlopedPageTransformer() {
                // Camera and Matrix are reused on every call; getMatrix overwrites the matrix each
                // time, so no stale transform carries over.
                private Camera camera = new Camera();
                private Matrix matrix = new Matrix();

                @Override
                public boolean isOverlapping() {
                    return false;
                }

                @Override
                public boolean isClipChildren() {
                    return true;
                }

                @Override
                public void transformPage(View view, float f) {
                }

                @Override
                public void beginTransform(Canvas canvas, View view, float f, boolean z) {
                    // Rotate the page around its outer edge, like the face of a cube.
                    this.camera.save();
                    // f scales the angle linearly: f = 0.5 gives 45 degrees and f = 1 gives 90
                    // degrees, turning the page edge-on.
                    this.camera.rotateY(90.0f * f);
                    float f2 = view.getResources().getDisplayMetrics().density;
                    // The camera distance scales with density so the perspective stays alike
                    // across screens: density 3 puts it at -24.
                    this.camera.setLocation(0.0f, 0.0f, f2 * -8.0f);
                    this.camera.getMatrix(this.matrix);
                    // Restoring right after reading the matrix keeps the rotation out of the
                    // reused camera, so the next call starts unrotated.
                    this.camera.restore();
                    float height = ((float) view.getHeight()) / 2.0f;
                    // The camera matrix pivots about the origin; the pre and post translations
                    // move the pivot to mid-height on the right edge for negative f, otherwise the
                    // left edge. E.g. left 1080, height 1920, f = 0.3 pivots at (1080, 960).
                    if (f < 0.0f) {
                        this.matrix.preTranslate((float) (-view.getRight()), -height);
                        this.matrix.postTranslate((float) view.getRight(), height);
                    } else {
                        this.matrix.preTranslate((float) (-view.getLeft()), -height);
                        this.matrix.postTranslate((float) view.getLeft(), height);
                    }
                    // This save is undone only by endTransform; skipping it would leave the
                    // rotation on everything drawn afterwards.
                    canvas.save();
                    canvas.concat(this.matrix);
                }

                @Override
                public void endTransform(Canvas canvas, View view, float f, boolean z) {
                    canvas.restore();
                }
            };
        }
        // Null means no sloped effect applies.
        return null;
    }
}
