/*
 * Shows a backdrop behind overlays: either a flat color, or a dimmed, blurred snapshot of the
 * wallpaper and the series frame. showBehind picks the mode from the tile background setting read
 * at construction. Modes other than "0" show a solid color, or animate the series frame backwards
 * when a wallpaper renderer is visible. Mode "0" renders a downscaled snapshot, blurs it on a
 * worker thread and applies it on the UI thread. captureBlur refreshes that blur into the other
 * image view while the layer is visible, and hideBehind reverses the effect and frees the bitmaps.
 * renderThread marks the latest blur job, and a finished job posts its result only if it is still
 * that job.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ss.view.AnimateFrameLayout;
import com.ss.view.ListPopup;

public class BehindEffectLayer extends FrameLayout {
    /**
     * Holds two image views: the current one shows the backdrop, and captureBlur fills the next
     * one before switching to it.
     */
    private AnimateFrameLayout imageSwitcher;
    /**
     * Read once in the constructor; "0" selects the blurred-snapshot path.
     */
    private String backgroundMode;
    /**
     * The latest blur job. A worker compares itself against this field under the layer's monitor
     * before posting, so replacing or clearing the field drops older results.
     */
    private Thread renderThread;

    /** Blur thread of showBehind; BehindEffectTask runs apply on the UI thread with its result. */
    abstract class Effect extends Thread {
        public abstract void apply(MainActivity activity, Bitmap bitmap, Animation.AnimationListener l);
    }

    /** Blur thread of captureBlur; BlurTask runs apply on the UI thread with its result. */
    abstract class Drawer extends Thread {
        public abstract void apply(MainActivity activity, Bitmap bitmap);
    }

    public BehindEffectLayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Settings are not read in the layout editor, so backgroundMode stays null there.
        if(!isInEditMode()) {
            backgroundMode = AppSettings.getTileBgEffect(context);
        }

        imageSwitcher = new AnimateFrameLayout(context);
        ImageView bg1 = new ImageView(context);
        // FIT_XY stretches the small snapshot or 1x1 color bitmap over the whole layer.
        bg1.setScaleType(ImageView.ScaleType.FIT_XY);
        imageSwitcher.addView(bg1);
        ImageView bg2 = new ImageView(context);
        bg2.setScaleType(ImageView.ScaleType.FIT_XY);
        imageSwitcher.addView(bg2);
        addView(imageSwitcher, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Detaches each image before recycling its bitmap, so no view keeps a recycled bitmap. Only
     * BitmapDrawables are recycled; a ColorDrawable fallback is left in place.
     */
    private void clearBitmaps() {
        for(int i = 0; i < imageSwitcher.getChildCount(); i++) {
            ImageView iv = (ImageView)imageSwitcher.getChildAt(i);
            Drawable dr = iv.getDrawable();
            if(dr instanceof BitmapDrawable) {
                iv.setImageDrawable(null);
                ((BitmapDrawable)dr).getBitmap().recycle();
            }
        }
    }

    public void showBehind(final MainActivity activity) {
        // Already showing a bitmap backdrop, so nothing is rebuilt or re-animated.
        if(getVisibility() == View.VISIBLE
               && ((ImageView)imageSwitcher.getCurrentView()).getDrawable() instanceof BitmapDrawable) {
            return;
        }

        Animation.AnimationListener l = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the series frame after the animation only if an overlay, tip or popup is
                // still up; otherwise the frame stays visible.
                if(activity.isOverlayShowing() || activity.isTipShowing() || ListPopup.isShowing()) {
                    View fs = activity.findViewById(R.id.frameSeries);
                    fs.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        Animation anim;
        if(!backgroundMode.equals("0")) {
            // A 1x1 bitmap, stretched by FIT_XY and later filled with bgColor, gives a solid-color
            // backdrop.
            final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);

            setVisibility(View.VISIBLE);
            ((ImageView)imageSwitcher.getCurrentView()).setImageDrawable(new BitmapDrawable(getResources(),
                    bitmap));
            // With a visible wallpaper renderer, the series frame animates away with exit_to_back
            // instead, and the method returns without fading in the layer.
            if(WallpaperHelper.isRendererVisible()) {
                View fs = activity.findViewById(R.id.frameSeries);
                Animation sanim = AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_back);
                sanim.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                        android.R.anim.accelerate_interpolator));
                sanim.setAnimationListener(l);
                fs.startAnimation(sanim);
                return;
            } else {
                int bgcolor = AppSettings.getInt(getContext(), "bgColor", 0xFF000000);
                bitmap.eraseColor(bgcolor);
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.fast_fade_in);
            }
        } else {
            //render series to bitmap
            final float cap = 300;
            // The snapshot scale is at most 0.4 and keeps the longer side at 300 px or less, e.g.
            // a 1080x1920 layer gives min(0.4, 300/1920) = 0.15625, so the bitmap is 168x300.
            float scale = Math.min(0.4f, cap / (float)Math.max(getWidth(), getHeight()));
            Bitmap bitmap = null;

            // A failed allocation leaves bitmap null, which falls back to a plain black fade.
            try {
                bitmap = Bitmap.createBitmap((int) (getWidth() * scale), (int) (getHeight() * scale),
                        Bitmap.Config.ARGB_8888);
            } catch (Exception ignored) {
            } catch (OutOfMemoryError e) {

            }

            if(bitmap != null) {
                final Bitmap bgbmp = bitmap;
                final Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                canvas.scale(scale, scale);

                // Wallpaper setting 2 paints the wallpaper under the series; any other value gives
                // a black base.
                if (AppSettings.getInt(getContext(), "wallpaper", 0) == 2) {
                    WallpaperHelper.drawWallpaperWithFallback(canvas);
                } else {
                    int bgcolor = 0xFF000000;
                    bitmap.eraseColor(bgcolor);
                }
                // With roundEnabled, the series frame is first captured into a bitmap and
                // composited, and it is drawn directly if the capture returns null. Otherwise its
                // layers are invalidated before it is drawn.
                if(BaseTile.roundEnabled) {
                    Bitmap b = CommonUtils.captureViewBitmap(activity.getSeriesFrame());
                    if(b != null) {
                        canvas.drawBitmap(b, 0, 0, null);
                        b.recycle();
                    } else {
                        activity.getSeriesFrame().draw(canvas);
                    }
                } else {
                    CommonUtils.invalidateLayers(activity.getSeriesFrame());
                    activity.getSeriesFrame().draw(canvas);
                }

                // Assigned under the same monitor the worker locks, so the worker's check sees
                // either the old job or this one.
                synchronized (this) {
                renderThread = new Effect() {
                    private void applyBlur(MainActivity activity, Bitmap bitmap, Animation.AnimationListener l) {
                        // The result is applied only if an overlay, tip or popup is still showing
                        // when it arrives; otherwise it is dropped. The color filter lays a
                        // translucent black tint over the image's pixels.
                        if(activity.isOverlayShowing() || activity.isTipShowing() || ListPopup.isShowing()) {
                            setVisibility(View.VISIBLE);
                            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                            bd.setColorFilter(0x50000000, PorterDuff.Mode.SRC_ATOP);
                            ((ImageView) imageSwitcher.getCurrentView()).setImageDrawable(bd);

                            Animation anim = AnimationUtils.loadAnimation(getContext(),
                                    android.R.anim.fade_in);
                            anim.setAnimationListener(l);
                            imageSwitcher.startAnimation(anim);
                        }
                    }

                    public void apply(final MainActivity activity, final Bitmap bitmap,
                                                final Animation.AnimationListener l) {
                        applyBlur(activity, bitmap, l);
                    }

                    public void run() {
                        // Blurs the snapshot off the UI thread and then hands bgbmp to the UI
                        // thread.
                        CommonUtils.blurBitmap(getContext(), bgbmp, 25, false, false, true);

                        synchronized (BehindEffectLayer.this) {
                            // Only the current job posts; if hideBehind cleared the field or a
                            // newer job replaced it, this result is not shown.
                            if (renderThread == this) {
                                renderThread = null;
                                post(new BehindEffectTask(this, activity, bgbmp, l));
                            }
                        }
                    }
                };
                }
                renderThread.start();
                return;
            } else {
                // Fallback when no snapshot bitmap could be made: an opaque black backdrop faded
                // in over 500 ms.
                setVisibility(View.VISIBLE);
                ((ImageView)imageSwitcher.getCurrentView()).setImageDrawable(new ColorDrawable(0xFF000000));
                anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500);
            }
        }

        anim.setAnimationListener(l);
        imageSwitcher.startAnimation(anim);
    }

    public void hideBehind(final MainActivity activity, long duration, boolean recall) {
        // Clearing the field first stops any pending blur job from posting after the hide.
        renderThread = null;

        View fs = activity.findViewById(R.id.frameSeries);
        // The series frame is made visible again even when the layer was already hidden.
        fs.setVisibility(View.VISIBLE);
        if(getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);

            if(WallpaperHelper.isRendererVisible() && activity.isStarted() && duration > 0) {
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.enter_from_back);
                anim.setInterpolator(AnimationUtils.loadInterpolator(activity,
                        android.R.anim.decelerate_interpolator));
                // With recall, the animation waits half the duration and then runs for the other
                // half, e.g. 400 ms gives a 200 ms offset and a 200 ms run.
                if(recall) {
                    anim.setStartOffset(duration / 2);
                    anim.setDuration(duration / 2);
                } else {
                    anim.setDuration(duration);
                }

                fs.startAnimation(anim);
            }

            // The layer fades out and frees its bitmaps when the fade ends; when the activity is
            // not started or duration is 0, the bitmaps are freed at once.
            if(activity.isStarted() && duration > 0) {
                Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                anim.setInterpolator(AnimationUtils.loadInterpolator(activity,
                        android.R.anim.accelerate_interpolator));
                if (recall) {
                    anim.setStartOffset(duration / 2);
                    anim.setDuration(duration / 2);
                } else {
                    anim.setDuration(duration);
                }
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        clearBitmaps();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                startAnimation(anim);
            } else {
                clearBitmaps();
            }
        }
    }

    /**
     * Does nothing unless the layer is visible and in mode "0". It re-renders the snapshot in the
     * same way as showBehind, blurs it on a worker and swaps it into the other image view. Unlike
     * showBehind, an out-of-memory failure here shows a toast.
     */
    public void captureBlur(final MainActivity activity) {
        if(getVisibility() != View.VISIBLE) {
            return;
        }
        
        //render series to bitmap
        if(backgroundMode.equals("0")) {
            final float cap = 300;
            float scale = Math.min(0.4f, cap / (float)Math.max(getWidth(), getHeight()));

            Bitmap bitmap = null;
            try {
                bitmap = Bitmap.createBitmap((int) (getWidth() * scale), (int) (getHeight() * scale),
                        Bitmap.Config.ARGB_8888);
            } catch (Exception e) {

            } catch (OutOfMemoryError e) {
                CommonUtils.showOutOfMemoryToast(getContext());
            }

            if(bitmap != null) {
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                canvas.scale(scale, scale);

                if (AppSettings.getInt(getContext(), "wallpaper", 0) == 2) {
                    WallpaperHelper.drawWallpaperWithFallback(canvas);
                } else {
                    int bgcolor = 0xFF000000;
                    bitmap.eraseColor(bgcolor);
                }
                if(BaseTile.roundEnabled) {
                    Bitmap b = CommonUtils.captureViewBitmap(activity.getSeriesFrame());
                    if(b != null) {
                        canvas.drawBitmap(b, 0, 0, null);
                        b.recycle();
                    } else {
                        activity.getSeriesFrame().draw(canvas);
                    }
                } else {
                    CommonUtils.invalidateLayers(activity.getSeriesFrame());
                    activity.getSeriesFrame().draw(canvas);
                }

                final Bitmap bgbmp = bitmap;
                synchronized (this) {
                renderThread = new Drawer() {
                    private void applyBlur(MainActivity activity, Bitmap bitmap) {
                        if(activity.isOverlayShowing() || activity.isTipShowing() || ListPopup.isShowing()) {
                            setVisibility(View.VISIBLE);
                            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                            bd.setColorFilter(0x50000000, PorterDuff.Mode.SRC_ATOP);
                            ((ImageView) imageSwitcher.getNextView()).setImageDrawable(bd);

                            imageSwitcher.showNext(View.INVISIBLE);
                        }
                    }

                    public void apply(final MainActivity activity, final Bitmap bitmap) {
                        applyBlur(activity, bitmap);
                    }

                    public void run() {
                        CommonUtils.blurBitmap(getContext(), bgbmp, 25, false, false, true);

                        synchronized (BehindEffectLayer.this) {
                            if (renderThread == this) {
                                renderThread = null;
                                // BlurTask applies the result on the UI thread only if this job is
                                // still the latest one.
                                post(new BlurTask(this, activity, bgbmp));
                            }
                        }
                    }
                };
                }
                renderThread.start();
            }
        }
    }
}
