package com.android.cts.squarehomepro;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: a finger on the screen, given to the activity at points of the screen as the device gives it. */
final class Touch {
    private Touch() {
    }

    static int[] center(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        return new int[]{xy[0] + view.getWidth() / 2, xy[1] + view.getHeight() / 2};
    }

    /** A touch event given to the activity at a point of the screen. */
    static void touch(Activity activity, int action, int[] xy) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xy[0], xy[1], 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        Settle.run();
    }

    /** A touch held down past the long-press time. */
    static void longPress(Activity activity, int[] xy) {
        touch(activity, MotionEvent.ACTION_DOWN, xy);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        Settle.run();
    }

    /** A long press on the middle of the view, then the finger lifted: its menu opens. */
    static void press(Activity activity, View view) {
        int[] xy = center(view);
        longPress(activity, xy);
        touch(activity, MotionEvent.ACTION_UP, xy);
    }

    /** A tap (down and up) on the middle of the view. */
    static void tapOn(Activity activity, View view) {
        int[] xy = center(view);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xy[0], xy[1], 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        Settle.run();
    }

    /** A finger drawn across the view, from one point of it to another in ten moves (points in the view's own coordinates). */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        Settle.run();
    }
}
