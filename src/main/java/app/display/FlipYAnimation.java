/*
 * Animates a view turning about its vertical axis through a fixed pivot while it moves along the
 * camera's depth axis. The Camera is created in initialize, so applyTransformation depends on
 * initialize having run. The camera distance is read only in initialize, so setCameraDistance must
 * come before it to matter.
 */
package app.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipYAnimation extends Animation {
    /**
     * Raw camera z, kept until setCameraDistance stores density times the given distance.
     */
    private float cameraDistance = -8.0f;
    private final float centerX;
    private final float centerY;
    private Camera camera;
    private final float depth;
    private final float fromDegrees;
    private final boolean reverse;
    private final float toDegrees;

    public FlipYAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depth, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth;
        this.reverse = reverse;
    }

    public void setCameraDistance(Context context, float distance) {
        this.cameraDistance = context.getResources().getDisplayMetrics().density * distance;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float depth;
        // For example, from -90 to 0 degrees at interpolatedTime 0.5 gives -45.
        float degrees = this.fromDegrees + ((this.toDegrees - this.fromDegrees) * interpolatedTime);
        float centerX = this.centerX;
        float centerY = this.centerY;
        Camera camera = this.camera;
        Matrix matrix = transformation.getMatrix();
        camera.save();
        // Reverse pushes the view away as time goes on (0 up to depth); the normal direction
        // brings it in (depth down to 0).
        if (this.reverse) {
            depth = this.depth * interpolatedTime;
        } else {
            depth = this.depth * (1.0f - interpolatedTime);
        }
        camera.translate(0.0f, 0.0f, depth);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // The pre and post translations bracket the camera matrix so the rotation pivots on
        // centerX, centerY.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    @SuppressLint({"NewApi"})
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.camera = new Camera();
        if (Build.VERSION.SDK_INT >= 12) {
            this.camera.setLocation(0.0f, 0.0f, this.cameraDistance);
        }
    }
}
