/*
 * Draws a scaled live copy of another view by calling its draw on this view's canvas, and redraws
 * itself every updateInterval milliseconds while attached to a window. The copy is scaled to fit
 * this view's width, or its height when vertical is set.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MirrorView extends View {

    private View mirroredView;
    private boolean vertical = false;
    private long updateInterval = 1000;
    private boolean attached = false;
    /**
     * Static scratch rect shared by all instances, so it is only safe on the UI thread.
     */
    private static Rect tmpRect = new Rect();

    public MirrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(View view, boolean vertical) {
        this.mirroredView = view;
        this.vertical = vertical;
        postInvalidate();
    }

    public View getView() {
        return this.mirroredView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mirroredView != null) {
            // Copying is skipped while this view is off screen, but the delayed redraw below is
            // still scheduled, so polling continues for as long as the view is attached.
            boolean visible = getGlobalVisibleRect(tmpRect);
            if (visible) {
                super.onDraw(canvas);

                canvas.save();
                int width = getWidth();
                int height = getHeight();
                int srcWidth = mirroredView.getWidth();
                int srcHeight = mirroredView.getHeight();
                if (srcWidth > 0 && srcHeight > 0) {
                    // Example: a view 100 px wide mirroring a source 400 px wide scales by 0.25;
                    // the translate comes after the scale, so it is in source pixels and shows the
                    // part the source is scrolled to.
                    float scale = (vertical ? (float) height / srcHeight : (float) width / srcWidth);
                    canvas.scale(scale, scale);
                    canvas.translate(-mirroredView.getScrollX(), -mirroredView.getScrollY());
                }
                mirroredView.draw(canvas);
                canvas.restore();
            }
        }
        if (attached)
            postInvalidateDelayed(updateInterval);
    }

    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    public void setView(View view) {
        this.mirroredView = view;
        postInvalidate();
    }
}
