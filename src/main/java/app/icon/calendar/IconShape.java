package app.icon.calendar;

import android.graphics.Path;

/**
 * Outline used to mask an icon, sized to the given width and height.
 */
public interface IconShape {
    /**
     * Get the path for this shape.
     *
     * @param width  the target width
     * @param height the target height
     * @return the path
     */
    Path getPath(int width, int height);
}
