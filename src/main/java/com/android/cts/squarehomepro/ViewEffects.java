/*
 * Static drawing helpers for tiles: a press highlight, a time-based fading fill, an inset
 * foreground drawable and a drop shadow. initialize must run before any draw call, because
 * drawPressHighlight dereferences layoutMode and the fade divides by pressDuration. Shapes follow
 * BaseTile.roundEnabled and cornerRadius, and the shared static BaseTile.scratchRectF is
 * overwritten by several methods, so their calls must not overlap.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;

/**
 * 封装 Tile 的绘制特效：按下高亮（矩形/圆角模式）、淡入淡出特效、阴影。
 * 全部为 static 实现；状态（pressDuration、shadowDrawable 等）来自 initialize()。
 */

public class ViewEffects {

    /**
     * Tile background effect setting: "2" clears the tile area, and any other value draws the
     * wallpaper renderer.
     */
    private static String layoutMode;
    private static long pressDuration; // 按下状态时长加上长按超时，用作淡入高亮的时长
    /**
     * Stays null until initialize runs; drawShadow draws nothing while it is null.
     */
    private static Drawable shadowDrawable;
    private static int shadowInset; // 阴影超出 View 边界的距离（3dp）
    /**
     * Drawing happens in view-local coordinates after shifting by inset, and the shift is undone
     * at the end, so the canvas transform is left unchanged.
     */
    static void drawPressHighlight(Canvas canvas, View v, int inset) {
        if (layoutMode.equals("2")) {
            canvas.translate(inset, inset);
            if (BaseTile.roundEnabled) {
                int w = v.getWidth();
                int h = v.getHeight();
                BaseTile.scratchRectF.set(0, 0, w, h);
                // 用清除画笔擦除 v 的区域
                canvas.drawRoundRect(BaseTile.scratchRectF, BaseTile.cornerRadius, BaseTile.cornerRadius, BaseTile.getPaintClear());
            } else {
                // 用清除画笔擦除 v 的区域
                canvas.drawRect(0, 0, v.getWidth(), v.getHeight(), BaseTile.getPaintClear());
            }
        } else {
            if (!WallpaperHelper.isRendererVisible()) {
                // Returns before translating, which is why skipping the closing translate here
                // keeps the canvas origin intact.
                return;
            }
            canvas.translate(inset, inset);
            WallpaperHelper.drawRenderer(canvas, v);
        }
        canvas.translate(-inset, -inset);
    }
    /**
     * Sets the shared foreground drawable's bounds inset on every side: a 100×80 view with inset 4
     * gets (4, 4, 96, 76). Does nothing when no drawable is returned.
     */
    static void drawBackground(Canvas canvas, View v, int inset) {
        Drawable drawable = BaseTile.getForegroundDrawable(v.getContext());
        if (drawable != null) {
            drawable.setBounds(inset, inset, v.getWidth() - inset, v.getHeight() - inset);
            drawable.draw(canvas);
        }
    }
    /**
     * Returns true and draws while less than pressDuration has passed since start; once it has
     * elapsed, it draws nothing and returns false.
     */
    static boolean drawFadingHighlight(Canvas canvas, int l, int t, int r, int b, long start) {

        long duration = System.currentTimeMillis() - start;
        if (duration < pressDuration) {
            // 在 pressDuration 内按经过的时间逐渐加深填充，alpha 最高到 200
            Paint f = UiUtils.getFillPaint();
            // Alpha rises linearly toward 200. With pressDuration 500 ms and 250 ms elapsed, 250 *
            // 200 / 500 gives 100. Multiplying before dividing keeps the integer result from
            // collapsing to 0.
            f.setAlpha((int) (duration * 200L / pressDuration));
            if (BaseTile.roundEnabled) {
                BaseTile.scratchRectF.set(l, t, r, b);
                canvas.drawRoundRect(BaseTile.scratchRectF, BaseTile.cornerRadius, BaseTile.cornerRadius, f);
            } else {
                canvas.drawRect(l, t, r, b, f);
            }
            return true;
        }
        return false;
    }
    /**
     * Applies the same fade to the view's area shrunk by inset on each side, in view-local
     * coordinates.
     */
    static boolean drawFadingView(Canvas canvas, View v, int inset, long start) {

        return drawFadingHighlight(canvas, inset, inset, v.getWidth() - inset, v.getHeight() - inset, start);
    }
    static void drawShadow(Canvas canvas, View v) {
        if (shadowDrawable != null) {
            // Uses getLeft/getTop, so the bounds are in the parent's coordinates and the canvas
            // must be the parent's. A view at (10, 20, 110, 120) with shadowInset 9 gets (1, 12,
            // 119, 129); the top edge sits 1 px lower than the other sides extend.
            shadowDrawable.setBounds(v.getLeft() - shadowInset, v.getTop() - shadowInset + 1, v.getRight() + shadowInset, v.getBottom() + shadowInset);
            shadowDrawable.draw(canvas);
        }
    }
    static long getPressDuration() {
        return pressDuration;
    }

    static String getLayoutMode() {
        return layoutMode;
    }
    /**
     * Every value is a snapshot, so this must run again after the tile effect setting or
     * BaseTile.roundEnabled changes.
     */
    static void initialize(Context context) {
        // Adds the pressed-state duration to the long-press timeout, so the fade outlasts the
        // long-press timeout.
        pressDuration = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getLongPressTimeout();

        layoutMode = AppSettings.getTileBgEffect(context);
        shadowDrawable = ContextCompat.getDrawable(context, BaseTile.roundEnabled? R.drawable.bg_round_shadow: R.drawable.bg_rect_shadow);
        shadowInset = (int) CommonUtils.dpToPx(context, 3);
    }
}
