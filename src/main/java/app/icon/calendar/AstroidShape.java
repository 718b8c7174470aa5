/*
 * Builds a closed Path for an icon outline following |x|³ + |y|³ = r³, centred in the largest
 * square that fits the requested size; getPath picks that square and createAstroidPath traces the
 * curve.
 */
package app.icon.calendar;

import android.graphics.Matrix;
import android.graphics.Path;

public class AstroidShape implements IconShape {
    private static Path createAstroidPath(int x, int y, int width) {
        double val, val3 = width * width * width;

        Path path = new Path();
        path.moveTo(-width, 0);
        for (int c = -width; c <= width; ++c) {
            val = Math.cbrt(val3 - Math.abs(c * c * c));
            path.lineTo(c, (float) val);
        }
        for (int c = width; c >= -width; --c) {
            val = Math.cbrt(val3 - Math.abs(c * c * c));
            path.lineTo(c, (float) -val);
        }
        path.close();
        Matrix m = new Matrix();
        m.postTranslate(x + width, y + width);
        path.transform(m);

        return path;
    }

    @Override
    public Path getPath(int width, int height) {
        int iconSize = Math.min(width, height);
        int x = (width - iconSize) / 2;
        int y = (height - iconSize) / 2;
        // Radius is half the square, rounded up: a 100×60 target gives iconSize 60, offsets (20,
        // 0), radius 30, so the translated curve spans x 20–80 and y 0–60.
        int adaptiveSize = (iconSize + 1) / 2;

        return createAstroidPath(x, y, adaptiveSize);
    }
}
