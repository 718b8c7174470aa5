package app.icon.calendar;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * {@link IconShape} based on a regular polygon with optionally rounded corners.
 */
public class PolygonShape implements IconShape {
    private int sides;
    private float innerRatio;
    private float outerRatio;
    private float rotation;

    /**
     * Create a new polygon shape.
     *
     * @param sides      the amount of sides this polygon has
     * @param innerRatio the corner radius as a ratio of the smaller of width and height
     * @param outerRatio the outer radius as a ratio of half the smaller of width and height
     * @param rotation   the rotation of the shape in degrees
     */
    public PolygonShape(
            int sides,
            float innerRatio, float outerRatio,
            float rotation) {
        this.sides = sides;
        this.innerRatio = innerRatio;
        this.outerRatio = outerRatio;
        this.rotation = rotation;
    }

    private static void addPolygon(Path path, int sides, float centerX, float centerY, float radius) {
        // Vertex i sits at i * 360 / sides degrees, starting on the positive x axis.
        double angle = 360.0 / sides;
        for (int i = 0; i < sides; i++) {
            float x = (float) (centerX + radius * Math.cos(toRadians(i * angle)));
            float y = (float) (centerY + radius * Math.sin(toRadians(i * angle)));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    private static void addStar(
            Path path,
            int sides, float centerX, float centerY, float outerRadius, float innerRadius, float rotation) {
        // fall back to a circle when the corner radius exceeds the polygon's inner radius
        path.reset();
        // Distance from the centre to an edge midpoint. A square with outer radius 50 gives about
        // 35.4.
        float minimumRadius = (float) (outerRadius * Math.cos(toRadians(180.0 / sides)));
        if (minimumRadius < innerRadius) {
            path.addCircle(centerX, centerY, minimumRadius, Path.Direction.CW);
            return;
        }

        // A near-zero corner radius draws sharp corners.
        if (Math.abs(innerRadius) < 0.01) {
            addPolygon(path, sides, centerX, centerY, outerRadius);
        } else {
            addRoundedStar(path, sides, centerX, centerY, outerRadius, innerRadius);
        }

        // Rotation about the centre is applied after the outline is built. The circle case returns
        // before this.
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation, centerX, centerY);
        path.transform(matrix);
    }

    private static void addRoundedStar(
            Path path,
            int sides, float centerX, float centerY, float outerRadius, float innerRadius) {
        // each corner is an arc around a point pulled inward by the corner radius
        double arcMidpointAngle = 90.0 - 180.0 / sides;
        float arcHalfSweep = (float) (90.0 - arcMidpointAngle);
        double outerArcRadius = outerRadius - innerRadius / Math.sin(toRadians(arcMidpointAngle));

        RectF arcRect = new RectF();
        for (int i = 0; i < sides; i++) {
            double angle = i * (360.0 / sides);
            float x = (float) (centerX + Math.cos(toRadians(angle)) * outerArcRadius);
            float y = (float) (centerY + Math.sin(toRadians(angle)) * outerArcRadius);
            arcRect.set(x - innerRadius, y - innerRadius, x + innerRadius, y + innerRadius);
            // arcTo joins each arc to the previous one with a straight line, which forms the
            // edges.
            path.arcTo(arcRect, (float) (angle - arcHalfSweep), 2 * arcHalfSweep);
        }
        path.close();
    }

    private static double toRadians(double degrees) {
        // Equivalent to Math.toRadians.
        return degrees * 2 * Math.PI / 360;
    }

    @Override
    public Path getPath(int width, int height) {
        Path path = new Path();
        // Both ratios apply to the shorter side. 100x80 with innerRatio 0.1 and outerRatio 1 gives
        // corner radius 8 and outer radius 40.
        float minDist = Math.min(width, height);
        float cornerRadius = minDist * innerRatio;
        addStar(path, sides, width / 2f, height / 2f, minDist / 2f * outerRatio, cornerRadius, rotation);
        return path;
    }
}
