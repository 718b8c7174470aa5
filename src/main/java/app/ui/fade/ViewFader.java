/*
 * Plays a brief fade of one bitmap over views. init loads the bitmap and sets up shared static
 * state. startFade records a start time and duration per view and starts a handler loop that
 * invalidates each fading view every 5 ms and drops views whose fade has ended. The batch methods
 * stagger start times by distance from a centre point. The overlay only appears where a view's
 * drawing code calls draw, which paints the bitmap with an alpha that rises then falls.
 */
package app.ui.fade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewFader {

    private static BitmapDrawable icon;
    private static Handler handler;
    private static Runnable updater;
    /**
     * Keyed by view; holds only fades still running or waiting, and stays null until init.
     */
    private static HashMap<View, FadeState> fadingViews;

    private static Paint paint;
    private static Rect rect = new Rect();

    public static void draw(View v, Canvas canvas) {
        if (fadingViews == null) return;
        FadeState fade = fadingViews.get(v);
        if (fade == null) return;

        float vWidth = v.getWidth();
        float vHeight = v.getHeight();

        long now = System.currentTimeMillis();
        // Progress is clamped to 0–1, so before a delayed start the alpha is 0.
        float prog = Math.min(1, Math.max(0, (float) (now - fade.startTime) / (float) fade.duration));
        // Triangular ramp peaking mid-fade: progress 0.25 and 0.75 both give alpha 0.5, and
        // progress 0.5 gives full opacity.
        float alpha = prog < 0.5f ? prog * 2 : (1 - prog) * 2;
        paint.setAlpha((int) (alpha * 255));

        rect.set(0, 0, (int) vWidth, (int) vHeight);
        // The SRC_ATOP mode set in init paints the icon only where the canvas already has pixels,
        // stretched to the view's size.
        canvas.drawBitmap(icon.getBitmap(), null, rect, paint);
    }

    private static void getScreenBounds(View v, Rect r) {
        int coords[] = new int[2];
        v.getLocationOnScreen(coords);
        r.set(coords[0], coords[1], coords[0] + v.getWidth(), coords[1] + v.getHeight());
    }

    /**
     * Must run before startFade, which uses the handler and map created here. A zero id selects
     * the FallbackIds drawable, and the drawable must be a BitmapDrawable or the cast fails.
     */
    public static void init(Context context, int fallbackIconId, int viewCount) {
        if (fallbackIconId == 0) {
            fallbackIconId = FallbackIds.resourceId;
        }
        icon = (BitmapDrawable) context.getResources().getDrawable(fallbackIconId);
        handler = new Handler();
        fadingViews = new HashMap<>(viewCount);
        updater = new Runnable() {
            @Override
            public void run() {
                // Clears any other queued copy so the loop runs only once per tick.
                handler.removeCallbacks(updater);

                long now = System.currentTimeMillis();
                Iterator<Map.Entry<View, FadeState>> it = fadingViews.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<View, FadeState> entry = it.next();
                    View v = entry.getKey();
                    FadeState fade = entry.getValue();

                    // Finished views are dropped but still invalidated once more, so they redraw
                    // without the overlay.
                    if (fade.startTime + fade.duration < now)
                        it.remove();

                    v.postInvalidate();
                }

                // The loop stops itself once no fades remain.
                if (fadingViews.size() > 0) {
                    handler.postDelayed(updater, 5);
                }
            }
        };

        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    public static boolean isInitialized() {
        return handler != null;
    }

    private static boolean isVisibleOnScreen(View v, Rect r) {
        return v != null && v.isShown() && v.getGlobalVisibleRect(r);
    }

    /**
     * A second call for the same view replaces its earlier fade.
     */
    public static void startFade(View v, long fadeDelay, long fadeOutTime) {
        long start = System.currentTimeMillis() + fadeDelay;
        fadingViews.put(v, new FadeState(start, fadeOutTime));
        handler.removeCallbacks(updater);

        // drop any pending updater before posting, so only one is queued
        handler.post(updater);
    }

    public static void startFadeForChildren(
            ViewGroup container, int centerX, int centerY, int maxDistance, long maxFadeOutTime) {

        Rect containerBounds = new Rect();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // This also fills containerBounds with the visible rect, which the next step
            // overwrites with the full screen bounds.
            if (!isVisibleOnScreen(child, containerBounds))
                continue;

            // calculate the delta between the position of the child and the center
            // of the area. larger deltas should have a longer delay before the
            // fade is started.
            getScreenBounds(child, containerBounds);
            double deltaX = centerX - containerBounds.centerX();
            double deltaY = centerY - containerBounds.centerY();
            double distance = Math.hypot(deltaX, deltaY);
            // Distance 200, maxDistance 400 and maxFadeOutTime 1000 give 200 × 0.7 / 400 × 1000 =
            // 350 ms of delay.
            long fadeDelay = (long) (distance * .7 / maxDistance * maxFadeOutTime);

            // the fade-out time for each view depends on the diagonal size of the view
            // (= longest distance in view from corner to corner).
            double diagonalLength = Math.hypot(child.getWidth(), child.getHeight());
            // A 100×100 child has a diagonal of about 141.4, so with the same numbers it fades
            // over about 353 ms.
            long fadeOutTime = (long) (diagonalLength / maxDistance * maxFadeOutTime);

            ViewFader.startFade(child, fadeDelay, fadeOutTime);
        }
    }

    /**
     * Same staggering as startFadeForChildren, applied to an explicit list.
     */
    public static void startFadeForViews(List<View> views, int centerX, int centerY, int maxDistance, long maxFadeOutTime) {
        Rect bounds = new Rect();
        for (View v : views) {
            if (!isVisibleOnScreen(v, bounds))
                continue;

            getScreenBounds(v, bounds);
            double deltaX = centerX - bounds.centerX();
            double deltaY = centerY - bounds.centerY();
            double distance = Math.hypot(deltaX, deltaY);
            long fadeDelay = (long) (distance * .7 / maxDistance * maxFadeOutTime);

            double diagonalLength = Math.hypot(v.getWidth(), v.getHeight());
            long fadeOutTime = (long) (diagonalLength / maxDistance * maxFadeOutTime);

            ViewFader.startFade(v, fadeDelay, fadeOutTime);
        }
    }

    private static class FadeState {
        long startTime;
        long duration;

        FadeState(long startTime, long duration) {
            this.startTime = startTime;
            this.duration = duration;
        }
    }
}
