/*
 * Shows a color picker dialog built from three custom views: a hue bar, a 256×256
 * saturation/brightness plane and an alpha bar, plus a hex text box and up to ten recent-color
 * buttons. The views share state kept in the dialog: hue, alpha, the selected plane position
 * (selx, sely), the current color, and the mPix array that holds the plane's pixels for the
 * current hue. Touching a view updates that state. updateColorFromPixel and updateHexText then
 * turn it into the color and its hex text. rebuildPixels and updateFromColor refill mPix and drop
 * cached bitmaps so the views redraw. Confirming passes the color to the listener and stores it at
 * the front of a recent list in the default SharedPreferences.
 */
package com.ss.colorpicker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ColorPickerDialog extends Dialog {
    /**
     * One Paint is shared by all three views, so each drawing step sets the shader, color, style
     * or stroke width it needs before drawing.
     */
    private Paint            paint;
    
    /**
     * Set when the 256×256 pixel array can't be allocated; then onCreate adds none of the three
     * color views and updateFromColor does nothing.
     */
    private boolean noMemory;
    /**
     * Plane pixels, row-major with 256 per row: index = y * 256 + x, refilled by rebuildPixels for
     * each hue.
     */
    private int[] mPix;
    /**
     * SharedPreferences key of a JSON array of recent colors, newest first.
     */
    private final String recentKey = "ColorPicker.recent";
    private int color;
    /**
     * Hue in degrees, 0 to 360.
     */
    private float hue;
    private int alpha;
    /**
     * Selected plane column and row in 0..255; -1 means no selection, which both
     * updateColorFromPixel and the plane's onDraw skip.
     */
    private int selx = -1;
    private int sely = -1;
    /**
     * Ten recent-color buttons; saveRecentColor keeps the stored list to this length.
     */
    private ImageButton[] recent = new ImageButton[10];

    // Allow the dialog to report the picked color to the caller
    private OnColorSelectedListener listener;
    
    /**
     * Allow the calling application to be notified of the picked color
     */
    public static interface OnColorSelectedListener {
        /**
         * Receives the ARGB color once the user confirms it.
         */
        public void onColorSelected(int color);
    }
    
    // The dialog constructor
    public ColorPickerDialog(Context context, OnColorSelectedListener listener,
            int initialColor) {
        super(context);
        
        // Remove the title bar
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        
        // Catch OutOfMemory so we can detect if this device has not enough heap for the color picker
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Allocating the 65536 ints here lets the dialog know before onCreate whether the picker
        // views can be built.
        try {
            mPix = new int[256 * 256];
            noMemory = false;
        } catch (OutOfMemoryError e) {
            noMemory = true;
        }
        
        // Save the reference to the listener / initial color
        this.listener = listener;
        this.color = initialColor;
    }
    
    /**
     * Walks the same six segments HueSlider uses, 43 steps of 6 each and 258 positions in all, and
     * returns the color at index col. Hue 0 gives col 255, which is offset 40 in the last segment
     * with h = 240, so rgb(255, 15, 0). Hue 120 gives col 170, offset 41 in the fourth segment, so
     * rgb(0, 255, 9). When col matches no position, the method falls back to opaque red.
     */
    private int hueColor() {
        // Map the hue (0..360) to a position on the hue bar and return the color there
        int col = 255 - (int)(hue * 255.f/360.f);
        float h = 0;
        int i = 0;
        if (h < 256) {
            for (; h < 256; h +=6) {
                if (i == col) return Color.rgb(255, 0, (int)h);                
                i++;
            }                        
        }
    
        h = 0;                
        if (h < 256) {
            for (; h < 256; h +=6) {
                if (i == col) return Color.rgb(255-(int)h, 0, 255);                
                i++;
            }                        
        }      
        h = 0;                
        if (h < 256) {
            for (; h < 256; h +=6) {
                if (i == col) return Color.rgb(0, (int)h, 255);                
                i++;
            }                        
        }   
        h = 0;                
        if (h < 256) {
            for (; h < 256; h +=6) {
                if (i == col) return Color.rgb(0, 255, 255-(int)h);                
                i++;
            }                        
        }    
        h = 0;                
        if (h < 256) {
            for (; h < 256; h +=6) {
                if (i == col) return Color.rgb((int)h, 255, 0);                
                i++;
            }                        
        }     
        h = 0;                
        if (h < 256) {
            for (; h < 256; h +=6) {
                if (i == col) return Color.rgb(255, 255-(int)h, 0);                
                i++;
            }                        
        }                        
        
        return 0xFFFF0000;
    }
    
    @SuppressLint("ClickableViewAccessibility")
    private class ColorPlaneView extends View {
        private float radius;

        /**
         * Cached plane image; null makes onDraw render it again from mPix.
         */
        private Bitmap b = null;

        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(Canvas canvas) {
            // If the bitmap can't be allocated, b stays null and the gradients are drawn straight
            // onto the view's canvas on every draw.
            if (b==null) {
                Canvas c = canvas;
                try {
                    b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                    c = new Canvas();
                    c.setBitmap(b);
                } catch (OutOfMemoryError e) {
                    // Draw directly on the view's canvas instead
                }
                int[] colors = new int[2];
                // Each of the 256 columns is a vertical gradient from the top-row pixel of mPix to
                // black, close to the rows rebuildPixels computes by scaling that top pixel by
                // (255 - y) / 255.
                for (int i=0; i<256; i++) {
                    colors[0] = mPix[i];
                    colors[1] = 0xFF000000;

                    LinearGradient gr = new LinearGradient(0, 0, 0, 256, colors, null, Shader.TileMode.REPEAT);
                    paint.setShader(gr);
                    c.drawLine(i, 0, i, 256, paint);
                }
                // Clears the shader so later draws with the shared paint use plain colors.
                paint.setShader(null);
                if (b != null) {
                    setBackgroundBitmap(this, b);
                }
            }

            // Converts the 0..255 selection to view pixels; with width 512 and selx 128 the circle
            // is centered at x 256.
            if (selx >= 0 && sely >= 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF000000);
                canvas.drawCircle(selx * getWidth() / 256, sely * getHeight() / 256,
                        radius, paint);
            }
        }

        public ColorPlaneView(Context c) {
            super(c);
            radius = c.getResources().getDimension(DimenIds.selectorRadius);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The touch is clamped at 0 before scaling, and the result is capped at 255. On a
            // 510-pixel-wide view, x 255 gives selx 127, x 600 gives 255 and x -10 gives 0.
            selx = (int) Math.min(255f, Math.max(0f, event.getX()) * 255f / getWidth());
            sely = (int) Math.min(255f, Math.max(0f, event.getY()) * 255f / getHeight());
            invalidate();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps parent views from taking over the gesture while the finger drags inside
                // the plane.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The color and hex text update only when the finger lifts, not on each move.
                updateColorFromPixel();
                updateHexText();

                // Reset bitmap of alpha slider; need to delete its reference too
                ColorPickerDialog.this.releaseBackground(alphaView, alphaView.b);
                alphaView.b = null;
                alphaView.invalidate();

                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }

            return true;
        }
    }
    
    /**
     * Horizontal hue bar; x maps to hue, with the left edge at 360 degrees and the right edge at
     * 0.
     */
    private class HueSlider extends View {
        /**
         * Six segments of 43 colors each (h = 0, 6, ..., 252) fill all 258 slots, in the same
         * order hueColor walks.
         */
        private final int[] hueColors = new int[258];

        private Bitmap b = null;

        public HueSlider(Context context) {
            super(context);

            // Set hue bar according to selected item
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // HueSlider is built first in onCreate, so this also seeds hue, mPix and the selection
            // from the initial color before the plane and alpha views exist; rebuildPixels checks
            // those views for null for this case.
            hue = hsv[0];

            // Set the colors in the map for the new hue
            rebuildPixels();

            // Recalculate the closest pixels
            findClosestPixel();
            
            int i = 0;                

            for (int h=0; h<256; h+=6) hueColors[i++] = Color.rgb(255, 0, h);
            for (int h=0; h<256; h+=6) hueColors[i++] = Color.rgb(255-h, 0, 255);
            for (int h=0; h<256; h+=6) hueColors[i++] = Color.rgb(0, h, 255);
            for (int h=0; h<256; h+=6) hueColors[i++] = Color.rgb(0, 255, 255-h);
            for (int h=0; h<256; h+=6) hueColors[i++] = Color.rgb(h, 255, 0);
            for (int h=0; h<256; h+=6) hueColors[i++] = Color.rgb(255, 255-h, 0);
        }

        @SuppressLint({ "DrawAllocation", "ClickableViewAccessibility" })
        @Override
        protected void onDraw(Canvas canvas) {
            // If the bitmap wasn't created yet or has been released, create it
            if (b == null) {
                // One-pixel-high strip of 256 columns; as a BitmapDrawable background it is
                // stretched to the bar's size.
                b = Bitmap.createBitmap(256, 1, Bitmap.Config.ARGB_8888);
                            
                // Create bitmap for the hue bar
                Canvas c = new Canvas();
                c.setBitmap(b);
                int i = 0;

    		    for (int h=0; h<256; h++) {
    			    paint.setColor(hueColors[i++]);
                    paint.setStrokeWidth(1);
    			    c.drawLine(h, 0, h, 1, paint);
			    }
                
                setBackgroundBitmap(this, b);
            }

            // Draw current color selection
            int col = 255 - (int)(hue * 255.f/360.f);
            paint.setColor(0xFF000000);
            paint.setStrokeWidth(3);
            float h = col * getWidth() / 255;
            canvas.drawLine(h, 0, h, getHeight(), paint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Inverts the x position: a touch at the left edge gives val 0 and hue 360, and one at
            // the right edge gives val 255 and hue 0.
            float val = Math.min(255f, Math.max(0f, event.getX()) * 255f / getWidth());
            val = (255 - val) * 360 / 255;
            hue = val;
            invalidate();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the plane is refilled for the new hue and the color is read again at
                // the same selx and sely, so the saturation/brightness position stays while the
                // hue changes.
                rebuildPixels();
                updateColorFromPixel();
                updateHexText();

                // Invalidate the plane so it redraws
                ColorPickerDialog.this.planeView.invalidate();

                // Invalidate the alpha so it redraws
                ColorPickerDialog.this.alphaView.invalidate();

                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }

            return true;
        }
    }

    /**
     * Vertical alpha bar drawn in the current RGB, with alpha rising from 0 at the top to 255 at
     * the bottom.
     */
    private class AlphaSlider extends View {
        private Bitmap b = null;

        public AlphaSlider(Context context) {
            super(context);

            // Set alpha bar according to selected item
            alpha = Color.alpha(color);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onDraw(Canvas canvas) {
            // If the bitmap wasn't created yet or has been recycled by the plane view, create it
            if (b == null) {
                b = Bitmap.createBitmap(1, 255, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas();
                c.setBitmap(b);

                // Uses the RGB of the current color, so the bitmap goes stale when the color
                // changes; the plane's touch release, rebuildPixels and updateFromColor reset it.
                int r = Color.red(color);
                int g = Color.green(color);
                int bb = Color.blue(color);

                for (int a=0; a<256; a++) {
                    paint.setColor(Color.argb(a, r, g, bb));
                    paint.setStrokeWidth(1);
				    c.drawLine(0, a, 1, a, paint);
			    }

                setBackgroundBitmap(this, b);
            }

            // Draw current color selection
            paint.setColor(0xFF000000);
            paint.setStrokeWidth(3);
            // Integer math runs before the float conversion: alpha 128 on a 300-pixel-high bar
            // gives 128 * 300 / 255 = 150.
            float a = alpha * getHeight() / 255;
            canvas.drawLine(0, a, getWidth(), a, paint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The y position maps linearly to alpha, capped to 0..255; until release only the bar
            // and alpha change.
            float val = Math.min(255f, Math.max(0f, event.getY()) * 255f / getHeight());
            alpha = (int) val;
            invalidate();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the color is rebuilt from the plane pixel with the new alpha.
                updateColorFromPixel();
                updateHexText();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }

            return true;
        }
    }
    
    private ColorPlaneView planeView;
    private HueSlider hueView;
    private AlphaSlider alphaView;
    /**
     * Preview of the new color; tapping it confirms.
     */
    private TextView newColorButton;
    private EditText hexEdit;

    /**
     * Weighted luminance in 0..1 using the 0.299/0.587/0.114 weights; the color counts as dark
     * when the luminance is below 0.5. Pure blue gives 0.114 and is dark; pure yellow gives 0.886
     * and is not.
     */
    private boolean isDark(int col) {
        float lum = ((float)Color.red(col) * .299f + (float)Color.green(col) * .587f + (float)Color.blue(col) * .114f )/255;
        return ((float)1 - lum) > .5f;
    }

    private JSONArray loadRecentColors() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        JSONArray lst = null;
        try {
            // A missing key reads as an empty array, and stored text that fails to parse also
            // falls back to an empty list.
            lst = new JSONArray(prefs.getString(recentKey, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            lst = new JSONArray();
        }
        return lst;
    }

    private void refreshRecentButtons() {
        // Show the last chosen colors
        final JSONArray recentColors = loadRecentColors();

        // Buttons past the stored count are hidden but keep their space; visible ones carry their
        // color in the tag for the click listener set in onCreate.
        for (int i=0; i<recent.length; i++) {
            if (i < recentColors.length()) {
                recent[i].setVisibility(View.VISIBLE);

                int col = 0xFF000000;
                try {
                    // An entry that isn't an integer shows as black.
                    col = recentColors.getInt(i);
                } catch (JSONException e) {
                    // Fall back to black
                }

                recent[i].setImageDrawable(new ColorDrawable(col));
                recent[i].setTag(col);
            } else {
                recent[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Puts col first, then the older colors in order without col, stopping at ten entries. With
     * [A, B, C] stored, picking B saves [B, A, C] and picking D saves [D, A, B, C].
     */
    private void saveRecentColor(int col) {
        final JSONArray recentColors = loadRecentColors();
        JSONArray newColors = new JSONArray();
        newColors.put(col);

        for (int i=0; i<recentColors.length(); i++) {
            try {
                int color = recentColors.getInt(i);
                if (color != col) {
                    newColors.put(color);

                    // The number of stored colors in the preferences is the same as
                    // the number of recent color buttons in the dialog
                    if (newColors.length() == recent.length) {
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(recentKey, newColors.toString());
        // commit writes synchronously, before the dialog is dismissed.
        ed.commit();
    }

    /**
     * Mixes each ARGB channel as src * alpha + dst * (1 - alpha), truncated; blend(0xFFFF0000,
     * black, 0.8) gives 0xFFCC0000.
     */
    private int blend(int src, int dst, float alpha) {
        final float ralpha = 1.0f - alpha;

        // Linear blend
        return Color.argb(
            (int)(Color.alpha(src) * alpha + Color.alpha(dst) * ralpha),
            (int)(Color.red(src) * alpha + Color.red(dst) * ralpha),
            (int)(Color.green(src) * alpha + Color.green(dst) * ralpha),
            (int)(Color.blue(src) * alpha + Color.blue(dst) * ralpha)
        );
    }

    private void styleButton(TextView b, int c) {
        final StateListDrawable sld = new StateListDrawable();
        // The pressed state darkens the color by 20% and the focused state mixes in 20% yellow.
        // The empty state set is the default and must come last, since the first matching state
        // wins.
        sld.addState(new int[]{ android.R.attr.state_pressed }, new ColorDrawable(blend(c, 0xFF000000, .8f)));
        sld.addState(new int[]{ android.R.attr.state_focused }, new ColorDrawable(blend(c, 0xFFFFFF00, .8f)));
        sld.addState(new int[]{ }, new ColorDrawable(c));

        if (Build.VERSION.SDK_INT >= 16) {
            b.setBackground(sld);
        } else {
            // This is deprecated, but use for Android 15 and lower
            b.setBackgroundDrawable(sld);
        }

        // Text is white on dark colors and black on light ones so the label stays readable.
        if (isDark(c)) {
            b.setTextColor(0xFFFFFFFF);
        } else {
            b.setTextColor(0xFF000000);
        }
    }

    /**
     * Clears the background first so the view no longer draws the bitmap once it is recycled.
     * Callers then set their b field to null so the next onDraw creates a new one.
     */
    private void releaseBackground(View v, Bitmap b) {
        // Recycling the bitmap won't clear it from the view if it's still a background;
        // release the resources by setting another colorbackground
        v.setBackgroundColor(Color.TRANSPARENT);
        if (b != null) {
            b.recycle();
        }
    }

    @SuppressLint("NewApi") 
    public static void setBackgroundBitmap(View view, Bitmap bitmap) {        
        // A null bitmap leaves drawable null, which removes the background.
        BitmapDrawable drawable = null;
        
        if (bitmap != null) {
            drawable = new BitmapDrawable(view.getContext().getResources(), bitmap);
        }
        
        // setBackground exists from API 16; older versions use the deprecated call.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            // This is deprecated, but use for Android 15 and lower
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Called when the dialog is starting. It fills the list with the last used colors.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ColorPickerLayouts.dialogLayout);

        final FrameLayout mainColorPickerDialogFrame = (FrameLayout)findViewById(ViewIds.planeFrame);
        
        // Without the pixel array the color views are left out, and hueView, planeView and
        // alphaView stay null.
        if (!noMemory) {
            // Add the color related views to the dialog
            hueView  = new HueSlider(this.getContext().getApplicationContext());
            FrameLayout lumPickerDialogFrame = (FrameLayout)findViewById(ViewIds.hueFrame);
            lumPickerDialogFrame.addView((View)hueView, 
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 
                            FrameLayout.LayoutParams.FILL_PARENT));

            planeView = new ColorPlaneView(getContext().getApplicationContext());
            mainColorPickerDialogFrame.addView((View)planeView, 
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 
                            FrameLayout.LayoutParams.FILL_PARENT));

            alphaView = new AlphaSlider(getContext().getApplicationContext());
            FrameLayout.LayoutParams alphaViewParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            FrameLayout alphaFrame = (FrameLayout)findViewById(ViewIds.alphaFrame);
            alphaFrame.addView((View)alphaView, alphaViewParams);
        }

        // Set the main frame to a square size
        ViewGroup.LayoutParams params = mainColorPickerDialogFrame.getLayoutParams();

        // Use the size of the dialog, minus the surrounding elements,
        // to calculate the maximum size of the color picker window
        params.height = params.width = computeContentSize();

        // Force the LayoutParam to take effect by posting it up to the parent
        ((ViewGroup)mainColorPickerDialogFrame.getParent()).updateViewLayout(
                mainColorPickerDialogFrame, params);

        // Setup the main "color display".
        newColorButton = (TextView) findViewById(ViewIds.newColor);
        // Both previews start with the initial color; only the new one changes later, through
        // setColor and updateColorFromPixel.
        styleButton(newColorButton, color);

        // Setup the color for the "Cancel"(old) / "Ok"(new) color preview
        TextView bvo = (TextView) findViewById(ViewIds.oldColor);
        styleButton(bvo, color);

        // Set the content of the color text box to be the hex value
        hexEdit = (EditText) findViewById(ViewIds.hexEdit);

        // Update the hex text
        updateHexText();

        // Shared by all recent buttons: the tag set in refreshRecentButtons holds the color to
        // apply.
        final View.OnClickListener ocl = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int col = (Integer) v.getTag();
                setColor(col);
                updateHexText();
            }
        };

        final ViewGroup recentGrp = (ViewGroup) findViewById(ViewIds.recentColors);
        // The layout holds either ten buttons in one row or two child rows of five, with the
        // second row filling slots 5 to 9.
        if (recentGrp.getChildCount() == recent.length) {
            // Single row
            for (int i=0; i<recent.length; i++) {
                recent[i] = (ImageButton)recentGrp.getChildAt(i);
                recent[i].setOnClickListener(ocl);
            }
        } else {
            // Two rows
            ViewGroup row = (ViewGroup) recentGrp.getChildAt(0);
            for (int i=0; i<recent.length / 2; i++) {
                recent[i] = (ImageButton)row.getChildAt(i);
                recent[i].setOnClickListener(ocl);
            }

            row = (ViewGroup) recentGrp.getChildAt(1);
            for (int i=0; i<recent.length / 2; i++) {
                recent[i + recent.length / 2] = (ImageButton)row.getChildAt(i);
                recent[i + recent.length / 2].setOnClickListener(ocl);
            }
        }

        refreshRecentButtons();

        // Apply the color, report it to the listener and remember it as a recent color
        newColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _ignore)
            {
                // Applies any typed hex first, so a value shorter than eight digits, which the
                // watcher doesn't apply, still counts; text that doesn't parse leaves the color as
                // it is.
                applyHexInput();

                if (listener!=null) {
                    listener.onColorSelected(color);
                }

                saveRecentColor(color);
                dismiss();
            }
        });

        // Discard the new color. Just close the dialog
        findViewById(ViewIds.oldColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _ignore)
            {
                dismiss();
            }
        });
    }

    /**
     * Takes 80% of the smaller screen side, capped by a dimension resource: a 1080×1920 screen
     * gives 864 unless the cap is lower.
     */
    private int computeDialogSize() {
        int h;

        // Compute the size of the dialog - Use 80% of the smaller
        // screen dimension for the maximum width and height
        Resources res= getContext().getResources();
        h = Math.min(res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels);

        // The smallest value is the size to take
        return Math.min(8 * h / 10, res.getDimensionPixelSize(DimenIds.maxDialogSize));
    }

    /**
     * Subtracts the side bar width and twice the frame padding and margin, leaving the side length
     * of the square plane frame.
     */
    private int computeContentSize() {
        return computeDialogSize()
                - getContext().getResources().getDimensionPixelSize(DimenIds.sideBarWidth)
                - getContext().getResources().getDimensionPixelSize(DimenIds.framePadding) * 2
                - getContext().getResources().getDimensionPixelSize(DimenIds.frameMargin) * 2;
    }

    /**
     * Does nothing when the color is unchanged, which skips a full rebuild of the pixels and
     * bitmaps.
     */
    private void setColor(int col) {
        if (col != color) {
            color = col;
            styleButton(newColorButton, col);

            updateFromColor();
        }
    }

    /**
     * Keeps the hex box to hex digits and applies the color once eight digits are present.
     */
    private TextWatcher hexWatcher = new TextWatcher() {
        private String lastText;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Not used
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Saves the text before the edit so afterTextChanged can tell whether it changed.
            lastText = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            boolean update = !lastText.equals(str);

            // Limit the input text to hexadecimal digits (0-9 a-f A-F)
            int n = s.length();
            // Removes the first character that is not a hex digit. The delete re-enters this
            // watcher, which checks again.
            if (!str.matches("[a-fA-F0-9]+") && n > 0) {
                // str holds at least one non-hex character, so the scan stops on it before
                // reaching the end; for "FF3G", bad becomes 3.
                int bad = 0;
                while (String.valueOf(str.charAt(bad)).matches("[a-fA-F0-9]")) bad++;
                s.delete(bad, bad+1);
            }

            // Only a full AARRGGBB value is applied. updateHexText detaches the watcher while it
            // sets text, so text set by the code never reaches here.
            if (update && s.length() == 8) {
                applyHexInput();
            }
        }
    };

    private void applyHexInput() {
        try {
            // Parsing as a long lets values with alpha at or above 0x80, such as FF336699, exceed
            // Integer.MAX_VALUE; the cast keeps the low 32 bits, which form the ARGB int.
            int i = (int)Long.parseLong(hexEdit.getText().toString(), 16);

            // Update the GUI
            setColor(i);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Ignore
        }
    }

    private void updateHexText() {
        // Update widget
        hexEdit.removeTextChangedListener(hexWatcher);
        // %08x prints the int as eight unsigned hex digits, so 0xFF336699 shows as FF336699. The
        // watcher is removed around setText so this call doesn't re-enter it.
        hexEdit.setText(String.format("%08x", color).toUpperCase(Locale.ENGLISH));
        hexEdit.addTextChangedListener(hexWatcher);
    }

    /**
     * Brings the views in line with a color set from outside the plane, by a recent button or the
     * hex box. It recomputes the hue, the plane pixels, the closest plane position and alpha, then
     * drops all three cached bitmaps and redraws the views.
     */
    private void updateFromColor() {
        if (!noMemory) {
            float[] hsv = new float[3];

            Color.colorToHSV(color, hsv);
            hue = hsv[0];

            rebuildPixels();

            // Recalculate closest pixel
            findClosestPixel();

            // Get the dialog "alpha" value
            alpha = Color.alpha(color);

            releaseBackground(hueView, hueView.b);
            releaseBackground(planeView, planeView.b);
            releaseBackground(alphaView, alphaView.b);

            // Force re-creation of bitmap
            hueView.b = null;
            planeView.b = null;
            alphaView.b = null;

            // Force the view to redraw
            hueView.invalidate();
            planeView.invalidate();
            alphaView.invalidate();
        }
    }

    /**
     * The top row runs from white at x 0 to the hue color at x 255. Row y scales that row's pixel
     * by (255 - y) / 255, so row 255 is black. For hue color rgb(255, 0, 0), x 255 and y 51 give
     * rgb(204, 0, 0).
     */
    private void rebuildPixels() {
        int col = hueColor();
        int i = 0;

        int[] pixel = new int[256];

        // The first row fades from white to the hue color,
        // every following row darkens that row towards black
        for (int yy=0; yy<256; yy++) {
            for (int xx=0; xx<256; xx++) {
                if (yy == 0) {
                    int cc = Color.rgb(
                            255 - (255 - Color.red(col)) * xx / 255,
                            255 - (255 - Color.green(col)) * xx / 255,
                            255 - (255 - Color.blue(col)) * xx / 255);
                    mPix[i++] = cc;
                    pixel[xx] = cc;
				} else {
                    mPix[i++] = Color.rgb(
                            (255 - yy) * Color.red(pixel[xx]) / 255,
                            (255 - yy) * Color.green(pixel[xx]) / 255,
                            (255 - yy) * Color.blue(pixel[xx]) / 255);
                }
            }
        }

        // Force the views to rebuild their bitmaps
        if (planeView != null) {
            releaseBackground(planeView, planeView.b);
            planeView.b = null;
        }

        if (alphaView != null) {
            releaseBackground(alphaView, alphaView.b);
            alphaView.b = null;
        }
    }

    /**
     * The range check skips the starting selection of -1, -1 (index -257); the button is restyled
     * in either case.
     */
    private void updateColorFromPixel() {
        // Update the color and the preview widget
        int i = sely * 256 + selx;
        if (i >= 0 && i < mPix.length) {
            int r = Color.red(mPix[i]);
            int g = Color.green(mPix[i]);
            int b = Color.blue(mPix[i]);
            color = mPix[i];
            color = Color.argb(alpha, r, g, b);
        }
        styleButton(newColorButton, color);
    }

    /**
     * Picks the plane position whose RGB has the smallest sum of absolute channel differences from
     * the color, ignoring alpha. The strict comparison keeps the first match in row order, so ties
     * go to the topmost, then leftmost, position.
     */
    private void findClosestPixel() {
        int i = 0;

        // Search for the closest color value
        int diff = Integer.MAX_VALUE;
        for (int yy=0; yy<256; yy++) {
            for (int xx=0; xx<256; xx++) {
                int d = Math.abs(Color.red(mPix[i]) - Color.red(color)) +
                        Math.abs(Color.green(mPix[i]) - Color.green(color)) +
                        Math.abs(Color.blue(mPix[i]) - Color.blue(color));
                if (d < diff) {
                    diff = d;

                    // Mark this position as selected
                    selx = xx;
                    sely = yy;
                }

                i++;
            }
        }
    }
}
