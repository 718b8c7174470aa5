package app.drag;

import android.graphics.drawable.Drawable;

/**
 * This class offers the following callbacks and properties:
 *
 * {@link DragSource#getData()} provides the data to be used by the target.
 * {@link DragSource#getShadow} provides a drawable.
 * {@link DragSource#getOffsetX} returns the offset for the drawable.
 * {@link DragSource#getOffsetY} returns the offset for the drawable.
 * {@link DragSource#reset()} resets this drag source.
 *
 * @see DragOverlay
 */
public interface DragSource {
    /**
     * Returns the drag source data.
     *
     * @return the data
     */
    Object getData();

    /**
     * Returns the drawable associated with this drag source.
     *
     * @param target the drop target the drawable will be used.
     *
     * @return a drawable or {@code null} if no drawable. This drawable should be a
     * reference that is valid until {@link DragSource#reset()} is called.
     */
    Drawable getShadow(DropTarget target, int rawX, int rawY);

    /**
     * Gets the x offset for the drawable.
     *
     * @param target the drop target the drawable will be used.
     *
     * @return the x offset.
     */
    int getOffsetX(DropTarget target, int rawX, int rawY);

    /**
     * Gets the y offset for the drawable.
     *
     * @param target the drop target the drawable will be used.
     *
     * @return the y offset.
     */
    int getOffsetY(DropTarget target, int rawX, int rawY);

    /**
     * Called when the drag is ended.
     */
    void reset();
}
