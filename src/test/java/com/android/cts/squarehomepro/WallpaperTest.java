/*
 * Robolectric tests that drive the wallpaper editor through its dialogs, the image cropper it
 * starts and the colour picker, then check what the editor stores: a file in the app's files dir,
 * the system wallpaper, or the zoom the tiles draw with. They also cover the daily wallpaper
 * picked from a folder at home start and from settings. The helpers chain together: start launches
 * the editor, pickImage answers its image picker with a file and returns the cropper's intent, and
 * redBlue, solid and save write test images. dailyFolder serves a folder of images through
 * TreeProvider and turns the daily wallpaper on. decode reads the results back.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The wallpaper editor as the settings and the home open it, with the cropper it starts; the daily wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the image files of one
     * test never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void croppedBlurredImageBecomesTheOwnWallpaper() throws Exception {
        // With this setting the edited image is expected as the app's own file "wallpaper", which
        // the end of the test decodes, rather than as the system wallpaper.
        AppSettings.setString(app, "wallpaper", "2");
        SetWallpaperActivity a = start();
        // PNG keeps the crop lossless, which the exact Color.RED pixel check below relies on.
        Intent crop = pickImage(a, redBlue());
        assertEquals(Bitmap.CompressFormat.PNG.name(), crop.getStringExtra("com.theartofdev.edmodo.cropper.FORMAT"));

        // The cropper: the frame's left edge is dragged to a quarter of the image, then OK.
        CropImageActivity cropper = Home.start(CropImageActivity.class, crop);
        ViewGroup root = (ViewGroup) shadowOf(cropper).getContentView();
        View frame = root.getChildAt(0);
        // The geometry assumes the image is fitted inside the frame with a 16 dp padding on each
        // side and centred. For example, a 400 x 300 px frame at density 1 gives pad 16 and scale
        // min(368 / 200, 268 / 100) = 1.84. The image's left edge is then at (400 - 368) / 2 = 16,
        // and the drag goes to 16 + 50 * 1.84 = 108.
        float pad = 16 * app.getResources().getDisplayMetrics().density;
        float scale = Math.min((frame.getWidth() - 2 * pad) / 200, (frame.getHeight() - 2 * pad) / 100);
        float left = (frame.getWidth() - 200 * scale) / 2, y = frame.getHeight() / 2f;
        // The points are in the frame's own coordinates, as Touch.drag expects; 50 image pixels is
        // a quarter of the 200 px width.
        Touch.drag(frame, left, y, left + 50 * scale, y);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        // Clicking the cropper's OK button must finish it with RESULT_OK and the cropped file's
        // URI in the result.
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent result = shadowOf(cropper).getResultIntent();
        File cropped = new File(CropImage.getActivityResult(result).getUri().getPath());
        assertTrue(cropped.getName().endsWith(".png"));
        Bitmap out = decode(cropped);
        // 200 - 50 = 150 px remain, with one pixel of slack for rounding in the drag.
        assertEquals(150, out.getWidth(), 1);
        // Image columns 50 to 99 were red, so after cutting 50 columns the cropped image is red
        // from x = 0 to 49, and x = 10 lies well inside that band.
        assertEquals(Color.RED, out.getPixel(10, 50));

        // The cropper's result is handed back to the editor as if the system returned it.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, result);
        Settle.run();
        // Once the editor has taken in the cropped image, its temporary file is expected to be
        // gone.
        assertFalse(cropped.exists());
        SeekBar blur = a.findViewById(R.id.seekBarBlur);
        blur.setProgress(5);
        // setProgress alone never calls onStopTrackingTouch, so the listener is called by hand to
        // start the blur as a finger lifting off would.
        shadowOf(blur).getOnSeekBarChangeListener().onStopTrackingTouch(blur);
        Settle.progress();
        a.findViewById(R.id.btnOk).performClick();
        Settle.run();

        Bitmap wp = decode(new File(app.getFilesDir(), "wallpaper"));
        assertNotNull(wp);
        // The 3:2 shape of the crop must survive the blur and the save, within 0.05.
        assertEquals(150f / 100, (float) wp.getWidth() / wp.getHeight(), 0.05f);
        int mixed = 0;
        // Blur mixes the colours on either side of the red/blue boundary. Along the middle row,
        // the test counts pixels with both red and blue above 40, which a sharp edge would almost
        // never give.
        for (int x = 0; x < wp.getWidth(); x++) {
            int c = wp.getPixel(x, wp.getHeight() / 2);
            if (Color.red(c) > 40 && Color.blue(c) > 40) mixed++;
        }
        assertTrue("blurred edge " + mixed, mixed > 10);
        // The rightmost pixel is far from the boundary, so it must stay nearly pure blue.
        int edge = wp.getPixel(wp.getWidth() - 1, wp.getHeight() / 2);
        assertTrue(Color.blue(edge) > 200 && Color.red(edge) < 30);
        assertTrue(a.isFinishing());
    }

    @Test
    public void grayColourBecomesTheHomeScreenWallpaper() {
        SetWallpaperActivity a = start();
        // The dialog offering to pick an image is cancelled, which pickImage would instead
        // confirm.
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        a.findViewById(R.id.btnColor).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(com.ss.colorpicker.ViewIds.hexEdit)).setText("FFCC2200");
        picker.findViewById(com.ss.colorpicker.ViewIds.newColor).performClick();
        a.findViewById(R.id.switchGrayscale).performClick();
        a.findViewById(R.id.btnOk).performClick();
        // OK opens a choice of target, and the home screen button is taken.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnHome).performClick();
        Settle.run();

        // Robolectric's WallpaperManager shadow keeps the bitmap last set for FLAG_SYSTEM.
        Bitmap home = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(home);
        int c = home.getPixel(home.getWidth() / 2, home.getHeight() / 2);
        // Grey means equal red, green and blue, allowed to differ by 2 for rounding.
        assertEquals(Color.red(c), Color.green(c), 2);
        assertEquals(Color.green(c), Color.blue(c), 2);
        assertNotEquals(0, Color.red(c));
        assertTrue(a.isFinishing());
    }

    @Test
    public void blurWithNoWallpaperImageLoadedEndsItsProgress() {
        // The device's wallpaper is no bitmap here, so the editor opens with no image.
        SetWallpaperActivity a = start();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        SeekBar blur = a.findViewById(R.id.seekBarBlur);
        blur.setProgress(3);
        shadowOf(blur).getOnSeekBarChangeListener().onStopTrackingTouch(blur);
        // There is no assertion: the test passes as long as Settle.progress returns after a blur
        // started with no image loaded.
        Settle.progress();
    }

    @Test
    public void tilesDrawANewCoveringOwnWallpaperUnzoomed() throws Exception {
        AppSettings.setString(app, "wallpaper", "2");
        AppSettings.setString(app, "tileBgEffect", "4");
        // The home keeps running in the background. It is stopped while the editor works and
        // resumed afterwards, so it takes up the new wallpaper on start.
        ActivityController<MainActivity> home = Home.launch();

        // A wide image, its crop cancelled, becomes the own wallpaper: the tiles zoom it to cover the screen.
        home.pause().stop();
        SetWallpaperActivity a = start();
        // A cancelled crop leaves the editor with the whole 200 x 100 image as picked.
        shadowOf(a).receiveResult(pickImage(a, redBlue()), Activity.RESULT_CANCELED, null);
        a.findViewById(R.id.btnOk).performClick();
        home.start().resume();
        Settle.run();
        // The 2:1 image can only cover the screen when zoomed past 1.
        assertTrue(tileWallpaperScale() > 1);

        // Then a colour: a square as large as the screen's longer side, which covers it unzoomed.
        home.pause().stop();
        SetWallpaperActivity b = start();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        b.findViewById(R.id.btnColor).performClick();
        // Accepting the picker without typing keeps its initial colour; any colour serves here.
        ShadowDialog.getLatestDialog().findViewById(com.ss.colorpicker.ViewIds.newColor).performClick();
        b.findViewById(R.id.btnOk).performClick();
        home.start().resume();
        Settle.run();
        assertEquals(1f, tileWallpaperScale(), 0.001f);
    }

    @Test
    public void cropperErrorIsReported() throws Exception {
        SetWallpaperActivity a = start();
        Intent crop = pickImage(a, redBlue());
        // The cropper's error result code must make the editor show the "failed" toast.
        shadowOf(a).receiveResult(crop, CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent());
        Settle.run();
        assertEquals(app.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeStartSetsTheDailyWallpaperOnceADay() throws Exception {
        // The folder must hold images before the home starts, because the pick happens on start.
        dailyFolder();
        AppSettings.setString(app, "wallpaper", "1");
        // Paid: the daily wallpaper is a pro-only setting.
        Home.setPaid(app);
        ActivityController<MainActivity> home = Home.launch();
        // The pick runs asynchronously; the test waits until its file name is stored.
        Settle.until(() -> AppSettings.getString(app, "DailyWallpaper.lastPick", null) != null);
        String first = AppSettings.getString(app, "DailyWallpaper.lastPick", null);
        // The system wallpaper's centre must have the colour of the picked file.
        assertEquals(colourOf(first), centre(systemWallpaper()));

        // Shown again the same day: the wallpaper the user set meanwhile stays.
        WallpaperManager.getInstance(app).setBitmap(solid(Color.GREEN));
        // A restart within the same day must leave the user's green wallpaper alone.
        home.pause().stop().start().resume();
        Settle.run();
        assertEquals(Color.GREEN, centre(systemWallpaper()));

        // A day later the other image comes, never the same one twice in a row.
        AppSettings.setLong(app, "DailyWallpaper.lastTime", System.currentTimeMillis() - 25 * 3600 * 1000L);
        // With lastTime moved back 25 hours, a new pick is due on this start.
        home.pause().stop().start().resume();
        // Only red.png and blue.JPG are images, so a pick that differs from the first one can only
        // be the other image.
        Settle.until(() -> !first.equals(AppSettings.getString(app, "DailyWallpaper.lastPick", null)));
        String second = AppSettings.getString(app, "DailyWallpaper.lastPick", null);
        assertNotEquals(first, second);
        assertEquals(colourOf(second), centre(systemWallpaper()));
    }

    @Test
    public void dailyWallpaperStaysOffUnpaid() throws Exception {
        dailyFolder();
        // Unpaid, starting the home must store no pick at all.
        Home.start();
        assertEquals(null, AppSettings.getString(app, "DailyWallpaper.lastPick", null));
    }

    @Test
    public void turningDailyWallpaperOnInSettingsSetsTheOwnWallpaper() throws Exception {
        AppSettings.setString(app, "wallpaper", "2");
        Home.launch(MyPreferencesActivity.class, new Intent(app, MyPreferencesActivity.class));
        // The folder and the switch are set only after the settings screen is open, so the change
        // happens while it runs.
        dailyFolder();
        // The test waits for the own wallpaper file to appear, since the writing is not
        // synchronous.
        Settle.until(() -> new File(app.getFilesDir(), "wallpaper").exists());
        String pick = AppSettings.getString(app, "DailyWallpaper.lastPick", null);
        assertEquals(colourOf(pick), centre(decode(new File(app.getFilesDir(), "wallpaper"))));
    }

    /** Chooses a folder of a red and a blue image (and a text file) and turns the daily wallpaper on. */
    private void dailyFolder() throws Exception {
        File folder = tmp.newFolder("daily");
        // All three files are PNG bytes. Only the names differ, so whether notes.txt is skipped
        // rests on its name alone.
        save(solid(Color.RED), new File(folder, "red.png"));
        save(solid(Color.BLUE), new File(folder, "blue.JPG"));
        save(solid(Color.BLACK), new File(folder, "notes.txt"));
        // The setting holds a document tree URI, as a folder picker would return; TreeProvider
        // serves the folder's files behind it.
        AppSettings.setString(app, "dailyWallpaperPath", TreeProvider.treeUri(folder).toString());
        AppSettings.setBoolean(app, "dailyWallpaper", true);
    }

    /** The zoom at which the tiles draw the own wallpaper behind them. */
    private static float tileWallpaperScale() {
        // The zoom is read by reflection from the static "renderer" of WallpaperHelper and its
        // "wallpaperScale" field.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(WallpaperHelper.class, "renderer"), "wallpaperScale");
    }

    private static int colourOf(String pick) {
        // Any other name gives 0, which matches neither colour, so a pick of the text file fails
        // the colour checks.
        return "red.png".equals(pick) ? Color.RED : "blue.JPG".equals(pick) ? Color.BLUE : 0;
    }

    private Bitmap systemWallpaper() {
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static Bitmap solid(int colour) {
        // The 40 x 30 size is small and not square, so the centre pixel check reads a single
        // colour whatever scaling is applied.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    private static void save(Bitmap b, File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG at quality 100 is written whatever the file's extension says.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private SetWallpaperActivity start() {
        return Home.start(SetWallpaperActivity.class, new Intent(app, SetWallpaperActivity.class));
    }

    /** Confirms the pick dialog shown on start, answers the image picker, and returns the cropper's intent. */
    private static Intent pickImage(SetWallpaperActivity a, File image) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the dialog shown on start opens the image picker.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker's answer is a file URI of the test image.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // The cropper must be started with CropImage's request code, or the editor would not
        // recognise its result.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        return crop.intent;
    }

    /** A 200 x 100 image, red on the left half and blue on the right. */
    private File redBlue() throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        // Columns 0 to 99 are painted red over the blue fill, so the boundary falls exactly at x =
        // 100.
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) b.setPixel(x, y, Color.RED);
        File f = tmp.newFile("red blue.png");
        save(b, f);
        return f;
    }

    /** decodeFile's close fails under Robolectric on Java 17, so the bytes are read first. */
    static Bitmap decode(File f) throws Exception {
        // Files.readAllBytes closes its own stream, so no stream reaches BitmapFactory.
        byte[] bytes = Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
