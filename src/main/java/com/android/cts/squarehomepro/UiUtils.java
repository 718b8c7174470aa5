/*
 * Shared UI helpers and tables. They provide parallel arrays of foreground effect drawables, fixed
 * name and order tables, a cached backup directory and theme primary colour, one Paint
 * reconfigured on each call, and small size, directory and duration helpers.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;

import app.display.DisplayUtils;

public class UiUtils {

    /**
     * Twenty entries: index 0 is transparent and index n holds fg_effect_(n-1); reversedEffectIds
     * lines up with this array index by index.
     */
    public static final int[] effectIds = new int[] {
            R.drawable.transparent,
            R.drawable.fg_effect_0,
            R.drawable.fg_effect_1,
            R.drawable.fg_effect_2,
            R.drawable.fg_effect_3,
            R.drawable.fg_effect_4,
            R.drawable.fg_effect_5,
            R.drawable.fg_effect_6,
            R.drawable.fg_effect_7,
            R.drawable.fg_effect_8,
            R.drawable.fg_effect_9,
            R.drawable.fg_effect_10,
            R.drawable.fg_effect_11,
            R.drawable.fg_effect_12,
            R.drawable.fg_effect_13,
            R.drawable.fg_effect_14,
            R.drawable.fg_effect_15,
            R.drawable.fg_effect_16,
            R.drawable.fg_effect_17,
            R.drawable.fg_effect_18
    };

    /**
     * Where an effect has an _r variant it is used here; otherwise the forward drawable repeats,
     * at indexes 0, 1, 8, 9, 11, 15, 17 and 18.
     */
    public static final int[] reversedEffectIds = new int[] {
            R.drawable.transparent,
            R.drawable.fg_effect_0,
            R.drawable.fg_effect_1_r,
            R.drawable.fg_effect_2_r,
            R.drawable.fg_effect_3_r,
            R.drawable.fg_effect_4_r,
            R.drawable.fg_effect_5_r,
            R.drawable.fg_effect_6_r,
            R.drawable.fg_effect_7,
            R.drawable.fg_effect_8,
            R.drawable.fg_effect_9_r,
            R.drawable.fg_effect_10,
            R.drawable.fg_effect_11_r,
            R.drawable.fg_effect_12_r,
            R.drawable.fg_effect_13_r,
            R.drawable.fg_effect_14,
            R.drawable.fg_effect_15_r,
            R.drawable.fg_effect_16,
            R.drawable.fg_effect_17,
            R.drawable.fg_effect_18_r
    };

    /**
     * Fourteen fixed names.
     */
    public static final String[] folderNames = new String[] {
        "wallpaper", "series", "pageLabels", "layout",
        "folders", "images", "fonts", "scIcons",
        "labels", "icons", "hiddens", "userSort",
        "tags", "tagData"
    };

    /**
     * Maps 0 to 19 onto themselves, except that 16 and 17 are swapped.
     */
    public static final int[] sortOrder = new int[] {
        0, 1, 2, 3, 4,
        5, 6, 7, 8, 9,
        10, 11, 12, 13, 14,
        15, 17, 16, 18, 19
    };


    /**
     * Cached until it is no longer a directory; see getBackupDir.
     */
    private static File backupDir;
    /**
     * 0 means not yet resolved, so a theme colour that is itself 0 is looked up again on every
     * call.
     */
    private static int primaryColor = 0;
    /**
     * One Paint returned by both getTextPaint and getFillPaint. Each call sets only some
     * properties, so the rest carry over; after getTextPaint, the paint from getFillPaint still
     * has the shadow layer and text size.
     */
    private static Paint sharedPaint = new Paint();

    public static File getBackupDir(Context context) {
        // Recomputed as "backups" under the app's external files directory, and created, when
        // nothing is cached or the cached path is no longer a directory.
        if (backupDir == null || !backupDir.isDirectory()) {
            backupDir = new File(context.getExternalFilesDir(null), "backups");
            backupDir.mkdirs();
        }
        return backupDir;

    }

    public static int getPrimaryColor(Context context) {
        if (primaryColor == 0) {
            Resources.Theme theme = context.getResources().newTheme();
            // The colour comes from the device default light theme with a dark action bar, not
            // from the caller's theme; a failed read falls back to dark gray.
            theme.applyStyle(android.R.style.Theme_DeviceDefault_Light_DarkActionBar, false);
            TypedArray ta = theme.obtainStyledAttributes(
                    new int[] {android.R.attr.colorPrimary});
            try {
                primaryColor = ta.getColor(0, 0);
            } catch (Exception e) {
                primaryColor = Color.DKGRAY;
            }
            ta.recycle();
        }
        return primaryColor;
    }

    public static int getIconSizePx(Context context) {
        // 30 dp, truncated to whole pixels by the int cast.
        return (int) CommonUtils.dpToPx(context, 30);
    }

    public static Paint getTextPaint(Context context) {
        sharedPaint.setColor(Color.WHITE);
        sharedPaint.setShadowLayer(2, 1, 1, Color.BLACK);
        sharedPaint.setTextSize(CommonUtils.dpToPx(context, 12));
        sharedPaint.setAntiAlias(true);
        return sharedPaint;
    }

    public static Paint getFillPaint() {
        sharedPaint.setColor(Color.WHITE);
        sharedPaint.setStyle(Paint.Style.FILL);
        return sharedPaint;
    }

    public static File getSubDir(Context context, String name) {
        File f = new File(context.getFilesDir(), name);
        // Created under internal files storage on every call; a directory that already exists is
        // left as is.
        f.mkdirs();
        return f;
    }

    public static long scaleDuration(Context context, long size) {
        // Delegates to DisplayUtils.scaleDuration unchanged.
        return DisplayUtils.scaleDuration(context, size);
    }


}
