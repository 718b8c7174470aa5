/*
 * Lets the user build a wallpaper from a picked and cropped image or a solid color, preview it
 * with optional blur and grayscale, and apply it. onCreate seeds originalBitmap from the current
 * wallpaper source, and onStart opens the image prompt once. Picker, crop and color results all
 * replace originalBitmap and pass through applyBlur, which fills blurredBitmap and the preview.
 * Grayscale is only a color filter on the preview until getProcessedBitmap renders the final
 * bitmap for the OK path. That path either sets the bitmap through WallpaperHelper or asks for
 * home, lock or both targets.
 */
package com.android.cts.squarehomepro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.ss.colorpicker.ColorPickerDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

import app.display.DisplayUtils;

public class SetWallpaperActivity extends Activity implements View.OnClickListener {
    private ImageView previewView;
    private ImageView colorButton;
    private ImageView imageButton;
    /**
     * Unprocessed source image. If it is null, getProcessedBitmap returns null and the OK path
     * sets no wallpaper.
     */
    private Bitmap originalBitmap;
    /**
     * Output of the last finished blur; returned only when blurLevel is above zero and grayscale
     * is off.
     */
    private Bitmap blurredBitmap;
    /**
     * Follows the seek bar, 0 to 5, where 0 means no blur.
     */
    private int blurLevel = 0;
    /**
     * Kept in the instance state so the prompt from onStart appears once per screen, not again
     * when a configuration change recreates the activity.
     */
    private boolean pickedOnStart;
    private ColorFilter grayscaleFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CommonUtils.applyAppThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            pickedOnStart = savedInstanceState.getBoolean("pickedOnStart");

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        // Saturation 0 makes the matrix a grayscale conversion, shared by the preview and the
        // final render.
        grayscaleFilter = new ColorMatrixColorFilter(matrix);

        setContentView(R.layout.activity_set_wallpaper);

        previewView = findViewById(R.id.imageView);
        colorButton = findViewById(R.id.btnColor);
        imageButton = findViewById(R.id.btnImage);
        colorButton.setOnClickListener(this);
        imageButton.setOnClickListener(this);

        WallpaperManager wm = WallpaperManager.getInstance(this);
        Drawable wallpaperDrawable;
        // Value 1, also the default, takes the current system wallpaper and falls back to the
        // built-in one if reading throws. Value 2 decodes the app's own wallpaper file and falls
        // back to the built-in one if that yields nothing. Non-bitmap drawables and other values
        // leave originalBitmap null.
        switch (AppSettings.getInt(this, "wallpaper", 1)) {
            case 1:
                try {
                    wallpaperDrawable = wm.getDrawable();
                } catch (Exception e) {
                    wallpaperDrawable = wm.getBuiltInDrawable();
                }
                if (wallpaperDrawable instanceof BitmapDrawable)
                    originalBitmap = ((BitmapDrawable)wallpaperDrawable).getBitmap();
                break;
            case 2:
                try {
                    originalBitmap = BitmapFactory.decodeFile(new File(getFilesDir(), "wallpaper").getAbsolutePath());
                } catch (Exception e) {
                    /* ignored */
                }
                if (originalBitmap == null) {
                    wallpaperDrawable = wm.getBuiltInDrawable();
                    if (wallpaperDrawable instanceof BitmapDrawable)
                        originalBitmap = ((BitmapDrawable)wallpaperDrawable).getBitmap();
                }
                break;
        }
        previewView.setImageBitmap(originalBitmap);

        SeekBar blur = findViewById(R.id.seekBarBlur);
        // Blur runs only when the thumb is released and the level actually changed, so a drag
        // across several steps starts one blur instead of one per step.
        blur.setMax(5);
        blur.setProgress(0);
        blur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int l = blur.getProgress();
                if (blurLevel != l) {
                    blurLevel = l;
                    applyBlur();
                }
            }
        });

        Switch grayscale = findViewById(R.id.switchGrayscale);
        grayscale.setOnCheckedChangeListener(new WallpaperCheckedListener(this));
        findViewById(R.id.btnOk).setOnClickListener(new WallpaperClickListener2(this));
        findViewById(R.id.btnCancel).setOnClickListener(new SetWallpaperClickListener(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("pickedOnStart", pickedOnStart);
    }

    private void updateGrayscale(CompoundButton button, boolean isChecked) {
        previewView.setColorFilter(isChecked ? grayscaleFilter : null);
    }

    private void applyWallpaperChoice(View target) {
        // With value 2 the bitmap goes through WallpaperHelper; any other value sets the system
        // wallpaper, after a target choice where the platform supports it.
        if (AppSettings.getInt(getApplicationContext(), "wallpaper", 1) != 2)
            showWallpaperTargetDialog();
        else
            setWallpaperDirectly();
    }

    private void closeScreen(View target) {
        finish();
    }

    private void createBlankBitmap(int color) {
        try {
            // A 100 by 100 fill is enough for a solid color; it becomes the new source and is
            // blurred like any picked image.
            originalBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            originalBitmap.eraseColor(color);
            applyBlur();
        } catch (Exception e) {
            /* ignored */
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            CommonUtils.showOutOfMemoryToast(getApplicationContext());
        }
    }

    private void openImagePicker(DialogInterface dlg, int which) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            // The string resource id doubles as the request code and is matched again in
            // onActivityResult.
            startActivityForResult(intent, R.string.pick_wallpaper_image);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.error_no_image_picker, Toast.LENGTH_LONG).show();
        }
    }

    private void setWallpaperTo(View btn) {
        try {
            WallpaperManager wm = WallpaperManager.getInstance(SetWallpaperActivity.this);
            Bitmap bitmap = getProcessedBitmap();
            if (bitmap != null) {
                // Maps the tapped dialog button to WallpaperManager flags; a null crop hint uses
                // the whole bitmap. The screen finishes afterwards whether or not setting
                // succeeded.
                switch (btn.getId()) {
                    case R.id.btnHome:
                        wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                        break;
                    case R.id.btnLock:
                        wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                        break;
                    case R.id.btnBoth:
                        wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private void animateDelayed(View view) {
        view.postDelayed(new WallpaperRunnable(this, view), 200);
    }

    private void showColorPicker() {
        new ColorPickerDialog(SetWallpaperActivity.this, new ColorCallback(SetWallpaperActivity.this), Color.BLACK).show();
    }

    private void showImagePickDialog() {
        new TitledDialogBuilder(SetWallpaperActivity.this).setTitle(R.string.wallpaper).setMessage(R.string.pick_wallpaper_image).setPositiveButton(android.R.string.ok, new WallpaperDialogClickListener(this)).show();
    }

    private void setWallpaperDirectly() {
        Bitmap bitmap = getProcessedBitmap();
        if (bitmap != null)
            WallpaperHelper.setWallpaper(SetWallpaperActivity.this, bitmap, true);
        finish();
    }

    private void showWallpaperTargetDialog() {
        try {
            // Choosing home, lock or both needs the flag-taking setBitmap from API 24. Older
            // versions set the system wallpaper at once and close here, while the dialog path
            // closes in setWallpaperTo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                View body = View.inflate(this, R.layout.dlg_set_wallpaper, null);
                TitledDialogBuilder b = new TitledDialogBuilder(this);
                b.setTitle(R.string.set_wallpaper_to).setView(body);
                WallpaperClickListener listener = new WallpaperClickListener(this);
                body.findViewById(R.id.btnHome).setOnClickListener(listener);
                body.findViewById(R.id.btnLock).setOnClickListener(listener);
                body.findViewById(R.id.btnBoth).setOnClickListener(listener);
                b.show();
            } else {
                Bitmap b = getProcessedBitmap();
                if (b != null)
                    WallpaperManager.getInstance(this).setBitmap(b);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_LONG).show();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            CommonUtils.showOutOfMemoryToast(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == colorButton)
            showColorPicker();
        else if (v == imageButton)
            showImagePickDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == R.string.pick_wallpaper_image) {
            if (resultCode == RESULT_OK) {
                // The picked image goes to the crop screen and is also loaded now, bounded by the
                // larger screen side, so originalBitmap already holds it if the crop is cancelled.
                // A name ending in .png asks for PNG output instead of the cropper's default
                // format.
                Uri selectedImageUri = data.getData();
                CropImage.ActivityBuilder builder = CropImage.activity(selectedImageUri);
                String name = DisplayUtils.getFileName(this, selectedImageUri);
                if (name != null && name.toLowerCase().endsWith(".png"))
                    builder.setOutputCompressFormat(Bitmap.CompressFormat.PNG);
                builder.start(this);
                Point size = new Point();
                CommonUtils.getScreenSize(this, size);
                int max = Math.max(size.x, size.y);
                originalBitmap = BitmapLoader.loadBitmap(this, selectedImageUri, max, max, Bitmap.Config.ARGB_8888);
                applyBlur();
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                try {
                    Point size = new Point();
                    CommonUtils.getScreenSize(this, size);
                    int max = Math.max(size.x, size.y);

                    Uri resultUri = result.getUri();
                    if (resultUri != null) {
                        Bitmap bitmap = BitmapLoader.loadBitmap(this, resultUri, max, max, Bitmap.Config.ARGB_8888);
                        // The cropper's output file is deleted once decoded.
                        new File(resultUri.getPath()).delete();

                        // Images taller than the larger screen side are scaled to that height with
                        // integer math, keeping the ratio: with max 2400, a 1200 by 3000 image
                        // becomes 960 by 2400. The unscaled copy is then recycled.
                        if (bitmap != null && bitmap.getHeight() > max) {
                            originalBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * max / bitmap.getHeight(), max, true);
                            bitmap.recycle();
                        } else
                            originalBitmap = bitmap;

                        if (originalBitmap != null)
                            applyBlur();
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Toast.makeText(this, R.string.failed, Toast.LENGTH_LONG).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
                Toast.makeText(this, R.string.failed, Toast.LENGTH_LONG).show();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!pickedOnStart) {
            pickedOnStart = true;
            showImagePickDialog();
        }
    }

    private void applyBlur() {
        if (blurLevel == 0)
            previewView.setImageBitmap(originalBitmap);
        else {
            // Any non-zero level blurs inside the progress dialog's task, which cannot be
            // cancelled; the preview keeps its previous image until the result arrives.
            CommonUtils.showProgressDialog(SetWallpaperActivity.this, 0, R.string.blur, R.string.l_ip_wait, new WallpaperLoadHandler() {
                @Override
                public void onDialogCancel() {

                }

                @Override
                public void onBackgroundTask(ProgressDialog dialog) {

                    Bitmap bitmap = null;
                    if (originalBitmap != null)
                        bitmap = CommonUtils.blurBitmap(getApplicationContext(), originalBitmap, blurLevel * Math.min(originalBitmap.getWidth(), originalBitmap.getHeight()) / 80, true, false, true);
                    if (bitmap != null) {
                        blurredBitmap = bitmap;
                        // Stored for getProcessedBitmap and handed to previewView.post, so the
                        // preview is updated from the view's queue rather than inside the task.
                        previewView.post(new BitmapSetRunnable(this, bitmap));
                    }
                }

                @Override
                public boolean isCancelable() {
                    return false;
                }

                private void showBitmap(Bitmap bitmap) {
                    previewView.setImageBitmap(bitmap);
                }

                public void onBitmapLoaded(Bitmap bitmap) {
                    showBitmap(bitmap);
                }
            });

        }
    }

    public Bitmap getProcessedBitmap() {
        Switch grayscale = findViewById(R.id.switchGrayscale);
        boolean gs = grayscale.isChecked();
        // Without grayscale the stored bitmaps are returned as they are; with it, whatever the
        // preview currently shows, blurred or not, is rendered through the filter.
        if (blurLevel == 0 && !gs)
            return originalBitmap;
        else if (blurLevel > 0 && !gs)
            return blurredBitmap;

        // The cast relies on setImageBitmap wrapping bitmaps in a BitmapDrawable. The drawable is
        // drawn with grayscaleFilter into a new ARGB bitmap of its intrinsic size, so the filter
        // ends up in the pixels.
        BitmapDrawable drawable = (BitmapDrawable)previewView.getDrawable();
        if (drawable == null)
            return null;

        if (gs)
            drawable.setColorFilter(grayscaleFilter);
        Canvas canvas = new Canvas();
        Bitmap ret = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(ret);
        drawable.setAntiAlias(true);
        drawable.setDither(true);
        drawable.draw(canvas);
        return ret;
    }


    /**
     * Each public method below only forwards its arguments to one private method.
     */
    public void openImagePickerConfirmed(DialogInterface dialog, int which) {
        openImagePicker(dialog, which);
    }

    public void onTargetClick(View view) {
        setWallpaperTo(view);
    }

    public void onColorButtonDelayed(View view) {
        animateDelayed(view);
    }

    public void onGrayscaleChanged(CompoundButton buttonView, boolean isChecked) {
        updateGrayscale(buttonView, isChecked);
    }

    public void onOkClick(View view) {
        applyWallpaperChoice(view);
    }

    public void onCancelClick(View view) {
        closeScreen(view);
    }

    public void onCreateBlankBitmap(int color) {
        createBlankBitmap(color);
    }
}
