/*
 * Keeps process-wide wallpaper state for one attached MainActivity: it moves the wallpaper offsets
 * in steps, draws the app's own stored wallpaper bitmap onto a canvas with those offsets, and
 * fills color arrays from the wallpaper for tiles. attach must run before most other methods,
 * since it sets the activity, the WallpaperManager, the step scale and the renderer they read, and
 * detach clears the manager and renderer again. The stored wallpaper is a file named "wallpaper"
 * in the app's files directory; setWallpaper writes it, loadWallpaperDrawable lazily decodes it
 * into a cached drawable, and recycleWallpaperDrawable frees that cache. Offset changes from
 * animateWallpaperOffset or setScaledOffsetX go through setWallpaperOffsets, which stores them for
 * drawing and pushes them to the system only when scrolling wallpaper is on.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import java.io.File;
import java.util.List;

public class WallpaperHelper {
    /**
     * Set by attach and left in place by detach; most methods dereference it without a check, so
     * they need attach to have run.
     */
    @SuppressLint("StaticFieldLeak")
    static MainActivity activity;

    private static WallpaperManager wallpaperManager;
    /**
     * offsetX and offsetY are raw offsets where 0.5 centers the image, and drawWallpaper
     * multiplies the pan range by them; scale is the share of the 0..1 range per step, set by
     * updateOffsetSteps.
     */
    private static float offsetX, offsetY, scale;
    private static MenuStyle renderer;
    /**
     * Filled by attach and setWallpaper; its longer side bounds the stored wallpaper bitmap in
     * both directions.
     */
    private static Point screenSize = new Point();
    /**
     * When true, the next onShown stops the renderer and recomputes tile colors before refreshing;
     * attach clears it.
     */
    private static boolean needsRefresh = false;
    /**
     * Time of the last accepted offset change, read by the 7 ms throttle in setWallpaperOffsets.
     */
    private static long lastOffsetTime;
    /**
     * Cached decoded copy of the stored wallpaper file; null until loadWallpaperDrawable or
     * setWallpaper fills it.
     */
    private static SafeBitmapDrawable wallpaperDrawable;

    /**
     * One shared receiver instance, registered by attach and unregistered by detach for the same
     * activity.
     */
    private static BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

    /**
     * Added to the activity's lifecycle by attach; onShown always refreshes the activity, and
     * onHidden does nothing.
     */
    private static MainActivity.PageLifecycle callback = new MainActivity.PageLifecycle() {
        @Override
        public void onShown() {
            if (needsRefresh) {
                renderer.onStop();
                BaseTile.refreshWallpaperColors(activity);
                needsRefresh = false;
            }
            activity.refreshAll();
        }

        @Override
        public void onHidden() {
        }
    };

    public static float getOffsetX() {
        return offsetX;
    }

    public static float getOffsetY() {
        return offsetY;
    }

    // Repeats the leading known colors with decreasing alpha to fill up to nine entries.
    private static void fillMissingColors(Integer[] colors, Integer[] blackWhiteColors) {
        // Index of the first null slot, or length if none is null. Both arrays need at least
        // nine slots.
        int masterColorCount = colors.length;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == null) {
                masterColorCount = i;
                break;
            }
        }
        // With no known leading color nothing is filled, so a null first slot leaves the arrays as
        // they were even if later slots hold colors.
        if (masterColorCount > 0) {
            int alpha = 170;
            int pos = 0;
            // With three known colors, slots 3..5 copy colors 0..2 at alpha 170, then alpha drops
            // to 113 and slots 6..8 copy slots 3..5; with two known, the alphas run 170, 170, 113,
            // 113, 75, 75, 50. A second call after a fill finds no null before index nine and adds
            // nothing.
            for (int i = masterColorCount; i < 9; i++) {
                int masterIndex = i - masterColorCount;
                // masterIndex is always below i, so the source slot was filled either originally
                // or earlier in this loop; only its RGB is reused, never its alpha.
                int newColor = colors[masterIndex];
                colors[i] = Color.argb(alpha, Color.red(newColor), Color.green(newColor), Color.blue(newColor));
                // Each padded slot takes the contrast color of its source slot unchanged.
                blackWhiteColors[i] = blackWhiteColors[masterIndex];
                pos++;
                if (pos == masterColorCount) {
                    alpha = alpha * 2 / 3;
                    pos = 0;
                }
            }
        }
    }

    /**
     * Returns translucent black (alpha 0xCC) when DisplayUtils.getInverseLuminance is below 0.5, otherwise translucent
     * white.
     */
    private static int pickContrastColor(int color) {
        int blackWhite = app.display.DisplayUtils.getInverseLuminance(color) < 0.5f ? 0xCC000000 : 0xCCFFFFFF;
        return blackWhite;
    }

    /**
     * Works only on BitmapDrawable input; anything else, including null, leaves both arrays
     * untouched. Swatch i fills slot i with its RGB and its title-text color before padding; any
     * exception ends the work, keeping slots already written and skipping the padding.
     */
    private static void extractColorsFromBitmap(Drawable wallpaperDrawable, Integer[] colors, Integer[] blackWhiteColors) {
        if (wallpaperDrawable instanceof BitmapDrawable) {
            try {
                List<androidx.palette.graphics.Palette.Swatch> swatches = androidx.palette.graphics.Palette.from(((BitmapDrawable) wallpaperDrawable).getBitmap()).generate().getSwatches();
                if (swatches != null) {
                    for (int i = 0; i < swatches.size(); i++) {
                        androidx.palette.graphics.Palette.Swatch swatch = swatches.get(i);
                        colors[i] = swatch.getRgb();
                        blackWhiteColors[i] = swatch.getTitleTextColor();
                    }
                }
                fillMissingColors(colors, blackWhiteColors);
            } catch (Exception e) {
            }
        }
    }

    private static void extractColorsFromSystem(Context context, Integer[] colors, Integer[] blackWhiteColors) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());
        if (wallpaperManager != null) {
            // From API 27 the system's WallpaperColors supply up to three colors, each given a
            // contrast color by pickContrastColor; earlier versions run a palette over the system
            // wallpaper drawable instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                WallpaperColors wallpaperColors = wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
                if (wallpaperColors != null) {
                    // Each of the three may be absent, leaving a null slot; a missing primary
                    // means fillMissingColors finds zero known colors and pads nothing.
                    colors[0] = wallpaperColors.getPrimaryColor() != null ? wallpaperColors.getPrimaryColor().toArgb() : null;
                    colors[1] = wallpaperColors.getSecondaryColor() != null ? wallpaperColors.getSecondaryColor().toArgb() : null;
                    colors[2] = wallpaperColors.getTertiaryColor() != null ? wallpaperColors.getTertiaryColor().toArgb() : null;
                    for (int i = 0; i < 3; i++) {
                        blackWhiteColors[i] = colors[i] != null ? pickContrastColor(colors[i]) : null;
                    }
                }
            } else {
                extractColorsFromBitmap(wallpaperManager.getDrawable(), colors, blackWhiteColors);
            }
            // Pads whatever the branch above produced; after extractColorsFromBitmap has already
            // padded, the first nine slots hold no null, so this pass adds nothing.
            fillMissingColors(colors, blackWhiteColors);
        }
    }

    /**
     * Set by markTouch; zero means no pending touch.
     */
    private static long lastTouchTime = 0;

    /**
     * Starts DummyActivity when markTouch ran within the last 5000 ms and the current live
     * wallpaper belongs to one specific package; resetting lastTouchTime to zero limits this to
     * once per touch. getWallpaperInfo must be non-null here, which both callers ensure through
     * isLiveWallpaper.
     */
    private static void launchDummyIfKustom() {
        if (System.currentTimeMillis() - lastTouchTime < 5000) {
            if (wallpaperManager.getWallpaperInfo().getPackageName().equals("org.kustom.wallpaper")) {
                lastTouchTime = 0;
                activity.startActivity(new Intent(activity, DummyActivity.class));
            }
        }
    }

    public static void markTouch() {
        lastTouchTime = System.currentTimeMillis();
    }

    /**
     * The "wallpaper" setting picks the source: 2 uses the app's stored wallpaper file, 1 asks the
     * system, and any other value, including the default 0 used here, leaves the arrays untouched.
     * Both arrays need at least nine slots for the padding, and activity must be attached, since
     * the file load and the colorsFromWp notification read it.
     */
    public static void extractColors(Context context, Integer[] colors, Integer[] blackWhiteColors) {
        int wallpaperType = AppSettings.getInt(context, "wallpaper", 0);
        switch (wallpaperType) {
            case 2:
                extractColorsFromBitmap(loadWallpaperDrawable(), colors, blackWhiteColors);
                break;
            case 1:
                extractColorsFromSystem(context, colors, blackWhiteColors);
                break;
        }
        if (AppSettings.getBoolean(context, "colorsFromWp", false)) {
            activity.notifyPagesDisplayed();
        }
    }

    /**
     * Both renderer queries return false before attach and after detach, when the renderer field
     * is null.
     */
    public static boolean isRendererVisible() {
        return renderer != null && renderer.isActive();
    }

    public static boolean canRendererDraw() {
        return renderer != null && renderer.hasOverlay();
    }

    /**
     * Forwards a tap at the given coordinates to a live wallpaper through the root layout's window
     * token; a static wallpaper or an unset activity gets nothing, and an IllegalArgumentException
     * from the manager is dropped.
     */
    public static void sendTapCommand(int x, int y) {
        try {
            if (activity != null && isLiveWallpaper()) {
                launchDummyIfKustom();
                wallpaperManager.sendWallpaperCommand(
                        activity.getRootLayout().getWindowToken(), WallpaperManager.COMMAND_TAP, x, y, 0, null);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Same path and guards as sendTapCommand, sending COMMAND_DROP instead.
     */
    public static void sendDropCommand(int x, int y) {
        try {
            if (activity != null && isLiveWallpaper()) {
                launchDummyIfKustom();
                wallpaperManager.sendWallpaperCommand(
                        activity.getRootLayout().getWindowToken(), WallpaperManager.COMMAND_DROP, x, y, 0, null);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Centers both offsets at 0.5 even when no window token exists yet, so later drawWallpaper
     * calls center the image; the system is told only once the root layout has a window token.
     */
    public static void resetWallpaperOffsets() {
        offsetX = offsetY = .5f;
        if (renderer != null) {
            renderer.onStart();
        }
        if (activity != null && activity.getRootLayout() != null && activity.getRootLayout().getWindowToken() != null) {
            if (wallpaperManager != null) {
                try {
                    wallpaperManager.setWallpaperOffsets(activity.getRootLayout().getWindowToken(), offsetX, offsetY);
                    // Invalidating the root layout forces a redraw after the offset change.
                    activity.getRootLayout().invalidate();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Moves offsetX from its current position to target, both in step units, over duration
     * milliseconds, ticking every 10 ms on the given handler and calling activity.updateIndicator
     * after each tick.
     */
    public static void animateWallpaperOffset(Handler handler, final float target, final long duration) {
        // Dividing by scale turns the stored raw offset back into step units, the unit
        // setScaledOffsetX takes. Example: with five steps scale is 0.25, so a raw offset of 0.5
        // gives from = 2.
        final float from = offsetX / scale;
        final long startTime = System.currentTimeMillis();
        final long endTime = startTime + duration;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                long pos = time - startTime;
                if (time < endTime) {
                    // Linear interpolation: from 2 to target 3 over 200 ms gives 2.5 at 100 ms, a
                    // raw offset of 0.625. These ticks are not forced, so the 7 ms throttle may
                    // skip some.
                    setScaledOffsetX(from + (target - from) * pos / duration, false);
                    handler.postDelayed(this, 10);
                } else {
                    // The final tick is forced, so the exact target is applied even if the
                    // throttle dropped earlier ticks; with a duration of zero the first tick lands
                    // here and never divides by the duration.
                    setScaledOffsetX(target, true);
                }
                activity.updateIndicator();
            }
        }, 10);
    }

    /**
     * Calls within 7 ms of the last accepted one are dropped entirely unless forced, without
     * storing their offsets. Accepted offsets are stored for drawWallpaper, wake the renderer, and
     * reach the system only in scroll mode; otherwise resetWallpaperOffsets overwrites them with
     * 0.5, so drawing stays centered.
     */
    public static void setWallpaperOffsets(float offsetX, float offsetY, boolean forceUpdate) {
        long time = System.currentTimeMillis();
        if (time - lastOffsetTime < 7 && !forceUpdate) {
            return;
        }
        lastOffsetTime = time;

        WallpaperHelper.offsetX = offsetX;
        WallpaperHelper.offsetY = offsetY;
        if (renderer != null) {
            renderer.onStart();
        }
        if (activity != null && activity.getRootLayout() != null) {
            if (activity.isScrollWallpaper()) {
                IBinder windowToken = activity.getRootLayout().getWindowToken();
                if (windowToken != null) {
                    if (wallpaperManager != null) {
                        try {
                            wallpaperManager.setWallpaperOffsets(windowToken, WallpaperHelper.offsetX, offsetY);
                            activity.getRootLayout().invalidate();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                resetWallpaperOffsets();
            }
        }
    }

    /**
     * x is in step units and becomes a raw offset by multiplying by scale, while y is pinned to
     * the middle. Example: step 3 with scale 0.25 gives 0.75.
     */
    public static void setScaledOffsetX(float offsetX, boolean forceUpdate) {
        setWallpaperOffsets(offsetX * scale, .5f, forceUpdate);
    }

    /**
     * One step is 1 / (steps - 1) of the offset range, with steps raised to at least 2: 5 steps
     * give 0.25, mapping steps 0..4 to 0, 0.25, ..., 1, and 0 or 1 steps give 1. activity must be
     * set; a failing manager call, including a null manager, is only printed.
     */
    public static void updateOffsetSteps() {
        scale = 1f / (Math.max(2, activity.getWallpaperSteps()) - 1);
        try {
            wallpaperManager.setWallpaperOffsetSteps(scale, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing before attach or after detach. Only in mode 1, the default here, and only for
     * scrolling or live wallpapers, asks for a wallpaper as wide as the longer screen side and as
     * tall as the screen, so a 1080 by 1920 screen asks for 1920 by 1920.
     */
    @SuppressLint("ServiceCast")
    public static void suggestWallpaperDimensions() {
        if (wallpaperManager == null) {
            return;
        }
        int wallpaperMode = AppSettings.getInt(activity, "wallpaper", 1);
        if (wallpaperMode == 1 && (activity.isScrollWallpaper() || isLiveWallpaper())) {
            Point point = new Point();
            CommonUtils.getScreenSize(activity, point);
            int displayWidth = point.x;
            int displayHeight = point.y;
            try {
                wallpaperManager.suggestDesiredDimensions(Math.max(displayWidth, displayHeight), displayHeight);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null or empty bitmaps are ignored. The bitmap is scaled by BitmapLoader.scaleBitmap against
     * a square bound set by the longer screen side, becomes the new cache, triggers a tile color
     * refresh, and is saved to the file loadWallpaperDrawable reads back. The activity parameter,
     * not the attached one, supplies screen size, resources and files directory.
     */
    public static void setWallpaper(Activity activity, Bitmap wallpaper, boolean recycleMemory) {
        if (wallpaper == null || wallpaper.getWidth() <= 0 || wallpaper.getHeight() <= 0) {
            return;
        }

        CommonUtils.getScreenSize(activity, screenSize);
        int size = Math.max(screenSize.x, screenSize.y);
        Bitmap scaledBitmap = BitmapLoader.scaleBitmap(
                wallpaper,
                size, size, true);
        // The input is recycled only when scaling made a new bitmap and the caller allows it;
        // otherwise scaledBitmap is the caller's bitmap and must stay alive.
        if (wallpaper != scaledBitmap && recycleMemory) {
            wallpaper.recycle();
        }
        // The previous cached bitmap is recycled before the new drawable takes its place.
        recycleWallpaperDrawable();
        wallpaperDrawable = new SafeBitmapDrawable(activity.getResources(), scaledBitmap);
        if (renderer != null) {
            renderer.onStop();
        }
        // The color refresh needs the attached activity and is skipped when none is set; the save
        // below still runs.
        if (WallpaperHelper.activity != null) {
            BaseTile.refreshWallpaperColors(WallpaperHelper.activity);
        }
        BitmapLoader.saveBitmap(scaledBitmap,
                new File(activity.getFilesDir(), "wallpaper"));
    }

    public static boolean isWallpaperMissing(Context context) {
        File file = new File(context.getFilesDir(), "wallpaper");
        return !file.exists();
    }

    /**
     * detach acts only on the activity already attached, so calling it first removes the receiver
     * and lifecycle registration when the same activity is attached again.
     */
    public static void attach(MainActivity activity) {
        if (activity != null) {
            detach(activity);
        }
        // The activity and manager must be set before updateOffsetSteps, which reads both.
        WallpaperHelper.activity = activity;
        wallpaperManager = WallpaperManager.getInstance(activity.getApplicationContext());
        updateOffsetSteps();
        CommonUtils.getScreenSize(activity, screenSize);

        // Drops any cached bitmap so the next load decodes the file against the fresh screen size.
        recycleWallpaperDrawable();
        // A new renderer is created and stopped on each attach.
        renderer = MenuStyle.create(activity);
        renderer.onStop();
        needsRefresh = false;
        BaseTile.refreshWallpaperColors(activity);
        activity.registerReceiver(wallpaperChangeReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        activity.addLifecycle(callback);
    }

    /**
     * WallpaperManager.getWallpaperInfo returns null for a static image, so a non-null result
     * means a live wallpaper; a detached helper or any exception counts as not live.
     */
    public static boolean isLiveWallpaper() {
        try {
            return wallpaperManager != null && wallpaperManager.getWallpaperInfo() != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * instanceof is false for null, so an empty cache is covered too; the bitmap is recycled at
     * most once and the field is always cleared.
     */
    private static void recycleWallpaperDrawable() {
        if (wallpaperDrawable instanceof BitmapDrawable) {
            if (!wallpaperDrawable.getBitmap().isRecycled()) {
                wallpaperDrawable.getBitmap().recycle();
            }
        }
        wallpaperDrawable = null;
    }

    /**
     * Null or zero-size drawables are not visible. For a bitmap only the center pixel is sampled,
     * so a 100 by 100 bitmap counts as visible exactly when pixel (50, 50) has nonzero alpha.
     * Other sized drawables count as visible, and an exception while sampling counts as not
     * visible.
     */
    static boolean hasVisiblePixels(Drawable drawable) {
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return false;
        }
        try {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                return Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) != 0;
            }
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Frees the cached bitmap, stops the renderer and recomputes tile colors; renderer must be
     * non-null, so this belongs between attach and detach.
     */
    public static void release() {
        recycleWallpaperDrawable();
        renderer.onStop();
        BaseTile.refreshWallpaperColors(activity);
    }

    /**
     * Draws the app's stored wallpaper, loading it if needed, scaled up just enough to cover the
     * root layout and panned by the current offsets; it never scales down. Nothing is drawn when
     * detached or when no wallpaper can be loaded.
     */
    public static void drawWallpaper(Canvas canvas) {
        if (wallpaperManager != null) {
            Drawable wallpaperDrawable = loadWallpaperDrawable();
            int sizeX, sizeY;
            if (wallpaperDrawable instanceof BitmapDrawable) {
                int canvasWidth = activity.getRootLayout().getWidth();
                int canvasHeight = activity.getRootLayout().getHeight();

                int wallpaperWidth = wallpaperDrawable.getIntrinsicWidth();
                int wallpaperHeight = wallpaperDrawable.getIntrinsicHeight();

                // Cover scale: the larger ratio over the dimensions where the wallpaper is
                // smaller. A 540 by 1920 wallpaper on a 1080 by 1920 layout gets scale 2.
                float scale = 1;
                if (wallpaperWidth < canvasWidth) {
                    scale = canvasWidth / (float) wallpaperWidth;
                }
                if (wallpaperHeight < canvasHeight) {
                    scale = Math.max(scale, canvasHeight / (float) wallpaperHeight);
                }

                // The pan range is the wallpaper size minus the visible part in wallpaper pixels,
                // times the offset: a 2160-wide wallpaper on a 1080-wide layout at scale 1 and
                // offsetX 0.5 shifts by 540, while in the 540-wide case above the range is 0.
                sizeX = (int) ((wallpaperWidth - canvasWidth / scale) * offsetX);
                sizeY = (int) ((wallpaperHeight - canvasHeight / scale) * offsetY);

                canvas.save();
                if (scale != 1) {
                    canvas.scale(scale, scale);
                }
                // Translating after scaling works in wallpaper pixels, the units of sizeX and
                // sizeY.
                canvas.translate(-sizeX, -sizeY);
                wallpaperDrawable.setBounds(0, 0, wallpaperDrawable.getIntrinsicWidth(), wallpaperDrawable.getIntrinsicHeight());
                wallpaperDrawable.draw(canvas);
                canvas.restore();
            } else if (wallpaperDrawable != null) {
                wallpaperDrawable.draw(canvas);
            }
        }
    }

    public static void drawRenderer(Canvas canvas, View v) {
        if (renderer != null) {
            renderer.draw(canvas, v);
        }
    }

    /**
     * Returns the cached drawable while its bitmap is alive, otherwise decodes the wallpaper file
     * again, bounded by the longer screen side. When decoding yields null, as for a missing file,
     * the field is returned as it stands; an exception clears the cache and returns null.
     */
    public static Drawable loadWallpaperDrawable() {
        if (wallpaperDrawable == null || wallpaperDrawable.getBitmap() == null ||
                wallpaperDrawable.getBitmap().isRecycled()) {
            try {
                File wallpaperFile = new File(activity.getFilesDir(), "wallpaper");
                Bitmap wallpaperBitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                if (wallpaperBitmap != null) {
                    int size = Math.max(screenSize.x, screenSize.y);
                    Bitmap scaledBitmap = BitmapLoader.scaleBitmap(
                            wallpaperBitmap,
                            size, size, true);
                    // When scaling produced a new bitmap, the oversized original is recycled and
                    // the smaller one is written over the file, so later loads skip the scaling.
                    if (wallpaperBitmap != scaledBitmap) {
                        wallpaperBitmap.recycle();
                        BitmapLoader.saveBitmap(scaledBitmap,
                                new File(activity.getFilesDir(), "wallpaper"));
                    }
                    wallpaperDrawable = new SafeBitmapDrawable(activity.getResources(), scaledBitmap);
                    return wallpaperDrawable;
                }
            } catch (Exception ignored) {
                recycleWallpaperDrawable();
            }
        }
        return wallpaperDrawable;
    }

    /**
     * Same scaling and panning as drawWallpaper, except that when no wallpaper can be loaded the
     * canvas is filled with black; nothing is drawn when detached.
     */
    public static void drawWallpaperWithFallback(Canvas canvas) {
        if (wallpaperManager != null) {
            Drawable wallpaperDrawable = loadWallpaperDrawable();
            if (wallpaperDrawable instanceof BitmapDrawable) {
                int canvasWidth = activity.getRootLayout().getWidth();
                int canvasHeight = activity.getRootLayout().getHeight();

                int wallpaperWidth = wallpaperDrawable.getIntrinsicWidth();
                int wallpaperHeight = wallpaperDrawable.getIntrinsicHeight();

                float scale = 1;
                if (wallpaperWidth < canvasWidth) {
                    scale = canvasWidth / (float) wallpaperWidth;
                }
                if (wallpaperHeight < canvasHeight) {
                    scale = Math.max(scale, canvasHeight / (float) wallpaperHeight);
                }

                int sizeX = (int) ((wallpaperWidth - canvasWidth / scale) * offsetX);
                int sizeY = (int) ((wallpaperHeight - canvasHeight / scale) * offsetY);

                canvas.save();
                if (scale != 1) {
                    canvas.scale(scale, scale);
                }
                canvas.translate(-sizeX, -sizeY);
                wallpaperDrawable.setBounds(0, 0, wallpaperDrawable.getIntrinsicWidth(), wallpaperDrawable.getIntrinsicHeight());
                wallpaperDrawable.draw(canvas);
                canvas.restore();
            } else if (wallpaperDrawable != null) {
                wallpaperDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.BLACK);
            }
        }
    }

    static WallpaperManager getWallpaperManager() {
        return wallpaperManager;
    }

    static MainActivity getActivity() {
        return activity;
    }

    /**
     * Passes touch events to the renderer only when it has an overlay, and refreshes the
     * activity's indicator only when the renderer reports the event handled.
     */
    static void handleRendererEvent(int eventType, int x, int y) {
        if (renderer != null && renderer.hasOverlay())
            if (renderer.handleTap(eventType, x, y)) {
                activity.updateIndicator();
            }
    }

    /**
     * Acts only on the activity currently attached: unregisters the receiver, removes the
     * lifecycle callback and clears the manager and renderer, which turns most methods into
     * no-ops; the activity field is kept.
     */
    public static void detach(MainActivity activity) {
        if (activity == WallpaperHelper.activity) {
            activity.unregisterReceiver(wallpaperChangeReceiver);
            activity.removeLifecycle(callback);
            wallpaperManager = null;
            renderer = null;
        }
    }

    /**
     * renderer must be non-null, so call this only while attached.
     */
    public static boolean isRendererAttached() {
        return renderer.isReady();
    }
}
