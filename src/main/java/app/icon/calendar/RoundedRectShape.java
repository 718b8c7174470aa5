/*
 * Produces a rounded-rectangle outline that fills the whole target size.
 */
package app.icon.calendar;

import android.annotation.TargetApi;
import android.graphics.Path;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RoundedRectShape implements IconShape {
    private float cornerRatio;

    public RoundedRectShape(float cornerRatio) {
        this.cornerRatio = cornerRatio;
    }

    @Override
    public Path getPath(int width, int height) {
        Path path = new Path();
        // Corner radii scale with each side separately, so non-square targets get elliptical
        // corners: ratio 0.25 on 100×60 gives radii 25 by 15.
        float cornerRadiusX = width * cornerRatio;
        float cornerRadiusY = height * cornerRatio;
        path.addRoundRect(0, 0, width, height, cornerRadiusX, cornerRadiusY, Path.Direction.CW);
        return path;
    }
}
