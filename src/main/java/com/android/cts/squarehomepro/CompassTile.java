/*
 * Tile that turns a compass image to match the device heading. onSensorChanged stores
 * accelerometer and magnetometer readings, and once both have arrived it computes a target angle
 * corrected for display rotation. updateRotation then eases the image's rotation toward that
 * target, reposting itself through updateRunnable until the gap is small. Sensor listeners are
 * registered in onShown and removed in onHidden; both are driven by the MainActivity lifecycle
 * that the tile joins on attach and leaves on detach. An optional image path is stored under JSON
 * key "i" and decoded at the tile's square size.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

public class CompassTile extends ActionTile implements MainActivity.PageLifecycle, SensorEventListener {
    private Sensor accelerometer;
    private float[] accelerometerValues = new float[3];
    /**
     * Removes its own pending post before stepping, so a direct run from onSensorChanged and a
     * delayed post never both stay queued.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            CompassTile.this.removeCallbacks(this);
            CompassTile.this.updateRotation();
        }
    };
    private ImageView compassImage;
    /**
     * Angle currently shown, in degrees; after each step it is folded back toward the range above
     * -360 and up to 0.
     */
    private float currentRotation = 0.0f;
    /**
     * The target is computed only after both sensors have reported at least once.
     */
    private boolean hasAccelerometerValues = false;
    private boolean hasMagnetometerValues = false;
    private String imagePath;
    private View lockedImage;
    private Sensor magnetometer;
    private float[] magnetometerValues = new float[3];
    private float[] orientationAngles = new float[3];
    private float[] rotationMatrix = new float[9];
    private TextView noSensorText;
    private SensorManager sensorManager;
    /**
     * Angle the image should reach, set by onSensorChanged and then approached in steps by
     * updateRotation.
     */
    private float targetRotation = 0.0f;
    /**
     * Set from isOpaqueBackground and returned by hasNoIconShadow.
     */
    private boolean usesLightText = false;

    @Override // android.hardware.SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    public CompassTile(Context context) {
        super(context);
        View inflate = FrameLayout.inflate(context, R.layout.layout_tile_compass, null);
        this.compassImage = (ImageView) inflate.findViewById(R.id.imageCompass);
        this.lockedImage = inflate.findViewById(R.id.imageLocked);
        this.noSensorText = (TextView) inflate.findViewById(R.id.textNoSensor);
        addView(inflate, -1, -1);
        this.sensorManager = (SensorManager) context.getSystemService("sensor");
        // Sensor types 1 and 2 are the accelerometer and the magnetic field sensor; either can be
        // null on a device without it, which onShown and onHidden check.
        this.accelerometer = this.sensorManager.getDefaultSensor(1);
        this.magnetometer = this.sensorManager.getDefaultSensor(2);
        BaseTile.setTextTypeface(this.noSensorText);
        // textSize is a percentage of the normal text size, for example 120 with a 40 px dimension
        // gives 40 * 120 / 100 = 48 px, applied in pixel units.
        int textSize = AppSettings.getInt(context, "textSize", 100);
        if (textSize != 100) {
            this.noSensorText.setTextSize(0, context.getResources().getDimensionPixelSize(R.dimen.text_normal) * textSize / 100);
        }
        // The first call shows the lock image when the app is not unlocked, and otherwise shows
        // the image at rotation 0.
        updateRotation();
        onAppearanceChanged();
    }

    @Override
    protected Intent getDefaultIntent() {
        return null;
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public void onShown() {
        // Without both sensors no listener is registered, and the text replaces the compass image.
        if (this.accelerometer == null || this.magnetometer == null) {
            this.compassImage.setVisibility(View.INVISIBLE);
            this.noSensorText.setVisibility(View.VISIBLE);
            return;
        }
        this.sensorManager.registerListener(this, this.accelerometer, 1);
        this.sensorManager.registerListener(this, this.magnetometer, 1);
        this.compassImage.setVisibility(View.VISIBLE);
        this.noSensorText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onHidden() {
        Sensor sensor = this.accelerometer;
        // Uses the same check as onShown, so only listeners that could have been registered are
        // removed.
        if (sensor != null && this.magnetometer != null) {
            this.sensorManager.unregisterListener(this, sensor);
            this.sensorManager.unregisterListener(this, this.magnetometer);
        }
    }

    /**
     * Each step moves the shown angle 30% of the remaining gap, so the gap shrinks by a factor of
     * 0.7; a 100 degree gap falls under 0.1 degree after 20 steps.
     */
    private void updateRotation() {
        // While locked, pending steps are cancelled and the image stays where it is.
        if (!AppSettings2.isUnlocked(getContext())) {
            removeCallbacks(this.updateRunnable);
            this.lockedImage.setVisibility(View.VISIBLE);
        } else if (this.accelerometer != null && this.magnetometer != null) {
            this.lockedImage.setVisibility(View.INVISIBLE);
            // Within 0.01 degree the angle snaps to the target.
            if (Math.abs(this.currentRotation - this.targetRotation) < 0.01f) {
                this.currentRotation = this.targetRotation;
            } else {
                float f = this.targetRotation;
                float f2 = this.currentRotation;
                // move the target by a full turn so the needle takes the shorter way
                if (f < f2) {
                    // Example: current -10 and target -350 differ by 340, so the target becomes 10
                    // and the step gives -10 * 0.7 + 10 * 0.3 = -4, turning the needle 6 degrees
                    // across the wrap instead of 340 degrees the long way.
                    if (!(f2 - f < 180.0f)) {
                        f += 360.0f;
                    }
                } else if (!(f - f2 < 180.0f)) {
                    f -= 360.0f;
                }
                this.currentRotation = (f2 * 0.7f) + (f * 0.3f);
            }
            float f3 = this.currentRotation;
            // A step across the wrap can end above 0 or at -360 or below; one full turn brings it
            // back.
            if (f3 > 0.0f) {
                this.currentRotation = f3 - 360.0f;
            }
            float f4 = this.currentRotation;
            if (f4 <= -360.0f) {
                this.currentRotation = f4 + 360.0f;
            }
            this.compassImage.setRotation(this.currentRotation);
            // Reposting stops once the gap is under 0.1 degree or the activity is not started, and
            // the next sensor event restarts it.
            if (Math.abs(this.currentRotation - this.targetRotation) >= 0.1f && ((MainActivity) getContext()).isStarted()) {
                postDelayed(this.updateRunnable, 8);
            }
        }
    }

    @Override // android.hardware.SensorEventListener
    @SuppressLint("SwitchIntDef")
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Events are told apart by comparing the sensor object with the two sensors the tile
        // holds.
        if (sensorEvent.sensor == this.accelerometer) {
            float[] fArr = sensorEvent.values;
            // The values are copied into the tile's own arrays rather than kept by reference.
            System.arraycopy(fArr, 0, this.accelerometerValues, 0, fArr.length);
            this.hasAccelerometerValues = true;
        } else if (sensorEvent.sensor == this.magnetometer) {
            float[] fArr2 = sensorEvent.values;
            System.arraycopy(fArr2, 0, this.magnetometerValues, 0, fArr2.length);
            this.hasMagnetometerValues = true;
        }
        if (this.hasAccelerometerValues && this.hasMagnetometerValues) {
            SensorManager.getRotationMatrix(this.rotationMatrix, null, this.accelerometerValues, this.magnetometerValues);
            SensorManager.getOrientation(this.rotationMatrix, this.orientationAngles);
            // orientationAngles[0] is the azimuth in radians; adding 360 degrees before % 360
            // gives 0 to under 360, and negating it turns the image against the heading, so a
            // heading of 90 degrees gives a target of -90.
            this.targetRotation = -((float) (Math.toDegrees(this.orientationAngles[0]) + 360.0) % 360.0f);
            if (getContext() instanceof Activity) {
                // Display rotations 1, 2 and 3 are quarter, half and three-quarter turns, and they
                // add 270, 180 and 90 degrees; for example -90 with rotation 1 becomes 180.
                int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
                if (rotation != 1) {
                    if (rotation != 2) {
                        if (rotation == 3) {
                            this.targetRotation += 90.0f;
                        }
                    } else {
                        this.targetRotation += 180.0f;
                    }
                } else {
                    this.targetRotation += 270.0f;
                }
            }
            // Java's % keeps the sign, so the target stays strictly between -360 and 360.
            this.targetRotation %= 360.0f;
            this.updateRunnable.run();
        }
    }

    @Override
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // The image is decoded at the tile's square size, so it is reloaded whenever the size
        // changes.
        updateCompassImage();
    }

    private void updateCompassImage() {
        Drawable drawable;
        int min = Math.min(getWidth(), getHeight());
        // Before layout the size is 0 and nothing is loaded.
        if (min > 0) {
            Drawable drawable2 = null;
            if (this.imagePath != null) {
                drawable2 = BitmapLoader.loadDrawable(getContext(), this.imagePath, min, min, false);
            }
            if (drawable2 != null) {
                drawable = drawable2;
            } else {
                // The built-in art is used when no path is set or loading the path returns null.
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.art_compass);
            }
            this.compassImage.setImageDrawable(drawable);
        }
    }

    @Override
    protected boolean allowsHalfWidth() {
        return true;
    }

    @Override
    protected void onAppearanceChanged() {
        int style = getStyle();
        Context context = getContext();
        CommonUtils.setViewBackground(getChildAt(0), BaseTile.getBackgroundDrawable(context, isEffectOnly(), style));
        this.usesLightText = BaseTile.isOpaqueBackground(context, isEffectOnly(), style);
        this.compassImage.setColorFilter(BaseTile.getIconColorFilter(context, style));
        this.noSensorText.setTextColor(BaseTile.getTextColor(context, style));
        BaseTile.setTextShadow(this.noSensorText);
    }

    @Override
    protected void onFocusStateChanged(boolean z) {
        float f = 1.0f;
        // A focused tile scales the image by 1.0375, 3.75% larger.
        if (z) {
            f = 1.0375f;
        }
        this.compassImage.setScaleX(f);
        this.compassImage.setScaleY(f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lifecycle is joined only inside a MainActivity; if that activity has already
        // started, onShown is called at once, and any exception from it is ignored.
        if (getContext() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getContext();
            mainActivity.addLifecycle(this);
            if (mainActivity.isStarted()) {
                try {
                    onShown();
                } catch (Exception unused) {
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the lifecycle and calling onHidden here unregisters the sensor listeners when
        // the tile leaves the window.
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).removeLifecycle(this);
            try {
                onHidden();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Falls back to the compass icon when the general ActionTile lookup finds no icon in the JSON.
     */
    static Drawable loadIcon(Context context, JSONObject jSONObject) {
        Drawable loadIcon = ActionTile.loadIcon(context, jSONObject);
        if (loadIcon != null) {
            return loadIcon;
        }
        return ContextCompat.getDrawable(context, R.drawable.ic_compass);
    }

    @Override
    protected void addOptions(List<BaseTile.MenuEntry> list) {
        // The icon resource of each entry is also the key that onMenuEntrySelected switches on.
        addMenuEntries(list, new Integer[]{R.drawable.ic_play, R.drawable.ic_pressing, R.drawable.ic_color, R.drawable.ic_launch_options, R.drawable.ic_image}, getResources().getStringArray(R.array.menu_tile_compass_options_entries));
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    protected void onMenuEntrySelected(BaseTile.MenuEntry menuEntry) {
        // Menu entries do nothing unless the tile sits in a MainActivity.
        if (getContext() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getContext();
            switch (menuEntry.iconRes) {
                case R.drawable.ic_color:
                    registerTileOptions();
                    return;
                case R.drawable.ic_launch_options:
                    showGeneralOptions();
                    return;
                case R.drawable.ic_play:
                    showTapActionDialog(mainActivity);
                    return;
                case R.drawable.ic_pressing:
                    showLongClickActionDialog(mainActivity);
                    return;
                default:
                    // Every icon not matched above, here ic_image, opens the icon menu for picking
                    // a compass skin.
                    mainActivity.showIconMenu(mainActivity.getString(R.string.compass_skin), new HomeTitleCallback(this));
                    return;
            }
        }
    }

    @Override
    protected void onSettingsApplied() {
        // While locked, applying settings only shows the purchase dialog.
        if (!AppSettings2.isUnlocked(getContext())) {
            CommonUtils.showPurchaseDialog((Activity) getContext());
        } else {
            super.onSettingsApplied();
        }
    }

    public void setImagePath(String str) {
        updateImagePath(str);
    }

    private void updateImagePath(String str) {
        this.imagePath = str;
        updateCompassImage();
        refresh();
    }

    @Override
    protected void putExtraJson(JSONObject jSONObject) throws JSONException {
        super.putExtraJson(jSONObject);
        String str = this.imagePath;
        if (str != null) {
            // Key "i" is written only when a path is set; loadSubclassJson reads a missing key
            // back as null, so that state survives a save and load.
            jSONObject.put("i", str);
        }
    }

    @Override
    protected void loadSubclassJson(JSONObject jSONObject) throws JSONException {
        super.loadSubclassJson(jSONObject);
        this.imagePath = jSONObject.has("i") ? jSONObject.getString("i") : null;
    }

    @Override
    protected boolean hasNoIconShadow() {
        return this.usesLightText;
    }
}
