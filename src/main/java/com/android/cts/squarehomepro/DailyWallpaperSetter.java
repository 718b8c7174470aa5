/*
 * Picks a random image from a user-chosen document tree and sets it as wallpaper at most about
 * once a day. The constructor resolves the tree and records the larger screen dimension. execute
 * checks the last change time, keeps only image files, and avoids repeating the previous pick when
 * it can. It then decodes the choice and sets it at once in mode 1, or in mode 2 keeps it in
 * wallpaper for run to apply; other modes do nothing. The chosen name and time are saved in
 * AppSettings only after a pick is handled, and resetTimer clears the time so the next execute
 * changes the image.
 */
package com.android.cts.squarehomepro;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.display.TaskQueue;
import androidx.documentfile.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailyWallpaperSetter extends TaskQueue.Task {
    private Activity activity;
    private DocumentFile source;
    private int targetSize;
    private Bitmap wallpaper;

    /**
     * A tree URI that cannot be opened leaves source null, which makes execute return at once.
     * targetSize is the larger screen side, e.g. 1080 x 2340 gives 2340, and is used for both
     * decode bounds.
     */
    DailyWallpaperSetter(Activity activity, Uri uri) {
        this.activity = activity;

        try {
            source = DocumentFile.fromTreeUri(activity, uri);
        } catch (Exception e) {
            source = null;
        }

        Point point = new Point();
        CommonUtils.getScreenSize(activity, point);
        targetSize = Math.max(point.x, point.y);
    }

    /**
     * Matches on lowercased extension only, so a name such as PHOTO.JPG passes; an entry with no
     * name is rejected.
     */
    private boolean isImageFile(DocumentFile entry) {
        if (entry == null || entry.getName() == null) return false;
        String name = entry.getName().toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg") ||
                name.endsWith(".jpeg") || name.endsWith(".bmp");
    }

    private InputStream openStream(DocumentFile entry) {
        try {
            return activity.getContentResolver().openInputStream(entry.getUri());
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Storing 0 forces the next execute to change the image: even if the day of month happens to
     * match, the time elapsed since 0 is far more than 86400000 ms (24 h).
     */
    static void resetTimer(Context activity) {
        AppSettings.setLong(activity, "DailyWallpaper.lastTime", 0);
    }

    @Override
    public void execute() {
        if (source == null || !source.isDirectory()) {
            return;
        }

        // Both conditions must hold to skip, so a last change a month earlier on the same day
        // number still counts as a new day.
        long lastTime = AppSettings.getLong(activity, "DailyWallpaper.lastTime", 0);

        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(lastTime);

        Calendar now = Calendar.getInstance();

        // skip if already changed today
        if (then.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) &&
                System.currentTimeMillis() - lastTime <= 86400000L) {
            return;
        }

        DocumentFile[] array = source.listFiles();
        if (array == null || array.length <= 0) {
            return;
        }

        List<DocumentFile> list = new ArrayList<>(array.length);
        for (DocumentFile document : array) {
            if (isImageFile(document)) {
                list.add(document);
            }
        }
        if (list.size() <= 0) {
            return;
        }

        // Scales a random double to 0..999998 and takes the remainder, e.g. 0.5 gives 499999 % 3 =
        // 1. If that name equals the last pick, the next image is used instead, wrapping index 2
        // to 0 in a list of 3; a single image is simply reused.
        int index = (int) (Math.random() * 999999.0) % list.size();

        // avoid picking the same image twice in a row
        if (list.size() > 1 &&
                TextUtils.equals(list.get(index).getName(), AppSettings.getString(activity, "DailyWallpaper.lastPick", null))) {
            index++;

            if (index >= list.size()) index = 0;
        }

        // Exceptions and out-of-memory errors while decoding or setting are caught here; because
        // the name and time are saved only after a bitmap is handled, the next execute tries
        // again.
        try {
            DocumentFile chosen = list.get(index);

            Bitmap bmp = BitmapLoader.loadBitmap(new StreamSupplierAdapter(this, chosen),
                    targetSize, targetSize, Bitmap.Config.ARGB_8888);
            if (bmp != null) {
                int mode = AppSettings.getInt(activity, "wallpaper", 1);
                if (mode == 1) {
                    // From API 24 only the system wallpaper is replaced, not the lock screen, with
                    // no crop hint and backup disabled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        WallpaperHelper.getWallpaperManager().setBitmap(bmp, null,
                                false, WallpaperManager.FLAG_SYSTEM);
                    } else {
                        WallpaperHelper.getWallpaperManager().setBitmap(bmp);
                    }
                } else if (mode == 2) {
                    // applied later in run()
                    wallpaper = bmp;
                } else {
                    // Any other mode returns before saving, so the timer is not advanced.
                    return;
                }
                AppSettings.setString(activity, "DailyWallpaper.lastPick", chosen.getName());
                AppSettings.setLong(activity, "DailyWallpaper.lastTime", System.currentTimeMillis());
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Public access to openStream; gives null when the content resolver cannot open the file.
     */
    public InputStream getStream(DocumentFile entry) {
        return openStream(entry);
    }

    /**
     * Applies a bitmap left by execute in mode 2 and clears the field, so a repeated run does not
     * apply it twice; it does nothing otherwise.
     */
    @Override
    public void run() {
        if (wallpaper != null) {
            WallpaperHelper.setWallpaper(activity, wallpaper,true);
            wallpaper = null;
        }
    }
}
