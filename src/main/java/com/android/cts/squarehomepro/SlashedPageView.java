/*
 * Tile that shows one centred icon on a translucent backing and reports no long press, checked
 * state, icon shadow or outline. Its image view draws a border stroked with a repeating slash
 * pattern, straight or rounded after the inherited roundEnabled and cornerRadius, and then the
 * icon on top, scaled up while the tile has focus. Applying settings runs the Runnable passed in.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.display.RoundRectDrawable;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class SlashedPageView extends BaseTile {
    /**
     * Built on the first border draw and reused afterwards.
     */
    private Paint overlayPaint;
    private ImageView imageView;
    private Runnable callback;
    /**
     * Set by onFocusStateChanged; while true the icon is drawn enlarged.
     */
    private boolean focused;

    public SlashedPageView(Context context, int iconRes, Runnable onStyleChanged) {
        super(context);
        callback = onStyleChanged;
        imageView = new AppCompatImageView(context) {
            private int borderPx;
            @Override
            protected void onDraw(Canvas canvas) {
                if (shouldDrawOverlay()) {
                    // Built lazily: a repeating slash bitmap as shader, tinted by a fixed color
                    // with SRC_ATOP so only the pattern's opaque pixels take the color, stroked 5
                    // dp wide.
                    if (overlayPaint == null) {
                        borderPx = (int) CommonUtils.dpToPx(getContext(), 5);
                        Bitmap pattern = BitmapFactory.decodeResource(getContext().getResources(),
                                R.drawable.art_slash);
                        BitmapShader shader = new BitmapShader(pattern, Shader.TileMode.REPEAT,
                                Shader.TileMode.REPEAT);
                        overlayPaint = new Paint();
                        overlayPaint.setShader(shader);
                        overlayPaint.setColorFilter(new PorterDuffColorFilter(0xFFFFC000,
                                PorterDuff.Mode.SRC_ATOP));
                        overlayPaint.setStyle(Paint.Style.STROKE);
                        overlayPaint.setStrokeWidth(borderPx);
                    }
                    // A stroke straddles its path, so insetting by half its width plus one keeps
                    // it inside the view: at 10 px the inset is 10 / 2 + 1 = 6.
                    int padding = borderPx / 2 + 1;
                    if (roundEnabled) {
                        scratchRectF.set(padding, padding, getWidth() - padding,
                                getHeight() - padding);
                        canvas.drawRoundRect(scratchRectF, cornerRadius, cornerRadius, overlayPaint);
                    } else {
                        canvas.drawRect(padding, padding, getWidth() - padding, getHeight() - padding,
                                overlayPaint);
                    }
                }
                // Focus enlarges only the icon by 15% around the view's center; save and restore
                // keep the scale from touching anything drawn later.
                if (focused) {
                    canvas.save();
                    canvas.scale(1.15f, 1.15f, getWidth() / 2f, getHeight() / 2f);
                    super.onDraw(canvas);
                    canvas.restore();
                } else {
                    super.onDraw(canvas);
                }
            }
        };
        imageView.setImageResource(iconRes);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLongClickable(false);
        // Called last because it sets the background on imageView, which must exist first.
        onAppearanceChanged();
    }

    @Override
    protected boolean supportsChecked() {
        return false;
    }

    @Override
    protected boolean canLongPress() {
        return false;
    }

    @Override
    protected boolean hasNoIconShadow() {
        return true;
    }

    @Override
    protected boolean hasNoOutline() {
        return true;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected void putExtraJson(JSONObject obj) {
    }

    @Override
    protected void onAppearanceChanged() {
        // The translucent black backing is set only while the shadow is off, rounded when rounded
        // corners are enabled.
        if (!shadowEnabled) {
            CommonUtils.setViewBackground(imageView, roundEnabled
                    ? new RoundRectDrawable(0x50000000, cornerRadius)
                    : new ColorDrawable(0x50000000));
        }
    }

    @Override
    protected void onFocusStateChanged(boolean focused) {
        this.focused = focused;
        imageView.invalidate();
    }

    @Override
    protected void onSettingsApplied() {
        // Runs the style-change Runnable given at construction, if one was passed.
        if (this.callback != null) {
            this.callback.run();
        }
    }

    @Override
    protected void setPressedVisual(boolean pressed) {

    }

    @Override
    protected void loadSubclassJson(JSONObject obj) {

    }

    /**
     * Always true here; subclasses can override it to drop the border.
     */
    protected boolean shouldDrawOverlay() {
        return true;
    }
}
