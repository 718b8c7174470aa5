/*
 * Default DragSource that returns the same drawable for every target and point, held weakly, plus
 * an arbitrary data object; its offsets are half the drawable's intrinsic size.
 */
package app.drag;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

/**
 * A default implementation for the drag source.
 */
public class DragShadow implements DragSource {

    /**
     * The caller must keep the drawable reachable during the drag, or getShadow may return null.
     */
    private WeakReference<Drawable> shadow;
    private Object data;

    @Override public Object getData() {
        return data;
    }

    @Override public Drawable getShadow(DropTarget target, int rawX, int rawY) {
        return shadow == null ? null : shadow.get();
    }

    @Override public int getOffsetX(DropTarget target, int rawX, int rawY) {
        // Returns 0 when no shadow is set or it was collected; otherwise half the intrinsic width,
        // so 81 gives 40.
        return (shadow == null || shadow.get() == null) ?
                        0 : (shadow.get().getIntrinsicWidth() >> 1);
    }

    @Override public int getOffsetY(DropTarget target, int rawX, int rawY) {
        return (shadow == null || shadow.get() == null) ?
                        0 : (shadow.get().getIntrinsicHeight() >> 1);
    }

    @Override
    public void reset() {
        // Only the shadow is dropped; data survives a reset.
        shadow = null;
    }

    public void setShadow(Drawable shadow) {
        this.shadow = new WeakReference<>(shadow);
    }

    public void setData(Object data) {
        this.data = data;
    }
}
