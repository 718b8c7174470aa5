/*
 * A RelativeLayout implementing Checkable whose checked state is kept in a SlashOverlay.
 * dispatchDraw paints that overlay over the children while drawCheck is on, and the Checkable
 * methods pass straight to it.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private SlashOverlay checkState;
    private boolean drawCheck;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        checkState = new SlashOverlay();
        drawCheck = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // drawCheck only controls painting; isChecked still reports the overlay's state when it is
        // off.
        if(drawCheck) {
            checkState.draw(this, canvas);
        }
    }

    @Override
    public boolean isChecked() {
        return checkState.isActive();
    }

    public void setCheckColor(int color) {
        checkState.setColor(color);
    }

    @Override
    public void setChecked(boolean checked) {
        checkState.setActive(this, checked);
    }

    /**
     * Does not invalidate, so the change appears on the next redraw.
     */
    public void setDrawCheck(boolean drawCheck) {
        this.drawCheck = drawCheck;
    }

    @Override
    public void toggle() {
        checkState.toggle(this);
    }
}
