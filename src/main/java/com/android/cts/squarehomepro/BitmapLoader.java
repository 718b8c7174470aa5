package com.android.cts.squarehomepro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.ss.iconpack.IconPackLoader;
import com.ss.launcher.utils.ComponentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Loads, scales and saves the app's images and icons.
 *
 * An image is stored as one string ("path"):
 * "#AARRGGBB" a colour (toHexString);
 * "img:name" a file of the images folder (toUri);
 * "res:package:type/name" a resource of another app, such as an icon pack (getIconPath);
 * "/..." a file (getIconPath); anything else a content, file or android.resource URI.
 */
public class BitmapLoader {
    private static final String IMAGE_PREFIX = "img:";
    private static final String RESOURCE_PREFIX = "res:";
    private static final int[] ICON_DENSITIES = { DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH,
            DisplayMetrics.DENSITY_XXXHIGH };

    /**
     * Animated images loaded for each activity, so that they pause while it is stopped.
     */
    private static final WeakHashMap<Activity, List<WeakReference<GifDrawable>>> activityGifs = new WeakHashMap<>();

    /**
     * Opens the same data again at each call; loadBitmap reads it twice.
     */
    public interface StreamSupplier {
        InputStream openStream() throws IOException;
    }

    /**
     * The stored path of a file (an absolute path) or of a resource ("package:type/name").
     */
    public static String getIconPath(String fileOrResourceName) {
        if (fileOrResourceName == null || fileOrResourceName.startsWith("/"))
            return fileOrResourceName;
        return RESOURCE_PREFIX + fileOrResourceName;
    }

    /**
     * The file of a path that names one, else null.
     */
    public static File getIconFile(String path) {
        return path != null && path.startsWith("/") ? new File(path) : null;
    }

    /**
     * The path of a file in the images folder.
     */
    public static String toUri(String imageName) {
        return IMAGE_PREFIX + imageName;
    }

    public static String toHexString(int color) {
        return String.format(Locale.US, "#%08X", color);
    }

    /**
     * The colour of a colour path, else defaultColor.
     */
    public static int colorFromValue(String value, int defaultColor) {
        if (value != null && value.startsWith("#")) {
            try {
                return Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                // not a colour
            }
        }
        return defaultColor;
    }

    /**
     * A short readable name of the path: the colour code, the file name, or the app and name of
     * a resource.
     */
    public static String getLabelFor(Context context, String path) {
        if (path == null || path.startsWith("#"))
            return path;
        if (path.startsWith(IMAGE_PREFIX))
            return path.substring(IMAGE_PREFIX.length());
        if (path.startsWith("/"))
            return new File(path).getName();
        if (path.startsWith(RESOURCE_PREFIX)) {
            String resourceName = path.substring(RESOURCE_PREFIX.length());
            String name = resourceName.substring(resourceName.lastIndexOf('/') + 1);
            int colon = resourceName.indexOf(':');
            if (colon > 0) {
                try {
                    PackageManager pm = context.getPackageManager();
                    return pm.getApplicationLabel(pm.getApplicationInfo(resourceName.substring(0, colon), 0)) + ": " + name;
                } catch (PackageManager.NameNotFoundException e) {
                    // app removed: the name alone
                }
            }
            return name;
        }
        String last = Uri.parse(path).getLastPathSegment();
        return last != null ? last : path;
    }

    /**
     * The drawable of a path, or null when there is none or it cannot be read. Colours give a
     * ColorDrawable and GIF files an animated GifDrawable. A bitmap is decoded at no less than
     * width x height where the image allows, and with fitSize scaled to fit in width x height.
     */
    public static Drawable loadDrawable(Context context, String path, int width, int height, boolean fitSize) {
        if (path == null)
            return null;
        try {
            if (path.startsWith("#"))
                return new ColorDrawable(colorFromValue(path, Color.TRANSPARENT));
            if (path.startsWith(RESOURCE_PREFIX))
                return loadResourceDrawable(context, path.substring(RESOURCE_PREFIX.length()));

            Uri uri = resolveUri(context, path);
            if (isGif(context, uri)) {
                GifDrawable gif = new GifDrawable(context.getContentResolver(), uri);
                trackGif(context, gif);
                return gif;
            }
            Bitmap bitmap = loadBitmap(context, uri, width, height, Bitmap.Config.ARGB_8888);
            if (bitmap == null)
                return null;
            if (fitSize)
                bitmap = scaleBitmap(bitmap, width, height, true);
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The drawable of an icon handed over by another app: a Bitmap, an Icon or a
     * ShortcutIconResource. Null for anything else.
     */
    public static Drawable loadDrawable(Context context, Parcelable icon) {
        try {
            if (icon instanceof Bitmap)
                return new BitmapDrawable(context.getResources(), (Bitmap) icon);
            if (Build.VERSION.SDK_INT >= 23 && icon instanceof Icon)
                return ((Icon) icon).loadDrawable(context);
            if (icon instanceof Intent.ShortcutIconResource)
                return loadResourceDrawable(context, ((Intent.ShortcutIconResource) icon).resourceName);
        } catch (Exception e) {
            // unreadable icon
        }
        return null;
    }

    /**
     * An animated image from the app's assets, or null when there is none.
     */
    public static GifDrawable loadGif(Context context, String assetName) {
        try {
            GifDrawable gif = new GifDrawable(context.getAssets(), assetName);
            trackGif(context, gif);
            return gif;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The activity's icon at the density that getIconDensity picks, or null when it is gone.
     */
    public static Drawable getActivityIcon(Context context, ComponentName cn) {
        Drawable icon = ComponentUtils.loadIconForComponent(context, cn, getIconDensity(context));
        if (icon == null && cn != null) {
            try {
                icon = context.getPackageManager().getActivityIcon(cn);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return icon;
    }

    /**
     * The lowest screen density whose 48 dp icons are at least the app's icon size in pixels.
     */
    public static int getIconDensity(Context context) {
        int needed = AppSettings2.getInstance(context).getIconSize() * DisplayMetrics.DENSITY_DEFAULT / 48;
        for (int density : ICON_DENSITIES)
            if (density >= needed)
                return density;
        return DisplayMetrics.DENSITY_XXXHIGH;
    }

    /**
     * Applies the icon shape setting ("adaptiveIcon") to adaptive icons and, with
     * "reshapeLegacyIcon", puts other icons on that shape too. Below API 26 icons stay as they are.
     */
    public static Drawable wrapIcon(Context context, Drawable icon) {
        if (icon == null || Build.VERSION.SDK_INT < 26)
            return icon;
        int style = AppSettings.getInt(context, "adaptiveIcon", 0);
        if (icon instanceof AdaptiveIconDrawable) {
            if (style != 0) {
                AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) icon;
                return AppSettings.createAdaptiveIconForStyle(adaptive.getBackground(), adaptive.getForeground(), style);
            }
        } else if (AppSettings.getBoolean(context, "reshapeLegacyIcon", false)) {
            return AppSettings.createAdaptiveIconForStyle(new ColorDrawable(Color.WHITE), new InsetDrawable(icon, 0.2f), style);
        }
        return icon;
    }

    /**
     * wrapIcon, with the system's default app icon in place of a missing one.
     */
    public static Drawable normalizeDrawable(Context context, Drawable icon) {
        if (icon == null)
            icon = context.getPackageManager().getDefaultActivityIcon();
        return wrapIcon(context, icon);
    }

    /**
     * Draws a drawable that is not a bitmap (a vector, a shape, layers) into a bitmap of the icon
     * size; bitmaps pass unchanged.
     */
    public static Drawable loadVector(Context context, Drawable drawable) {
        if (drawable == null || drawable instanceof BitmapDrawable)
            return drawable;
        int size = AppSettings2.getInstance(context).getIconSize();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Bitmap loadBitmap(final Context context, final Uri uri, int width, int height, Bitmap.Config config) {
        return loadBitmap(new StreamSupplier() {
            @Override
            public InputStream openStream() throws IOException {
                return context.getContentResolver().openInputStream(uri);
            }
        }, width, height, config);
    }

    /**
     * Decodes with the largest power-of-two subsampling that keeps the bitmap at least width x
     * height (so it may stay larger). Null when the data is no image or cannot be read.
     */
    public static Bitmap loadBitmap(StreamSupplier supplier, int width, int height, Bitmap.Config config) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = supplier.openStream()) {
                if (in == null)
                    return null;
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;

            int sampleSize = 1;
            if (width > 0 && height > 0) {
                while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
                    sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = config;
            try (InputStream in = supplier.openStream()) {
                return in == null ? null : BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Scales to the largest size that fits in width x height with the same aspect ratio. Returns
     * the bitmap itself when it already has that size.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        if (bitmap == null || width <= 0 || height <= 0)
            return bitmap;
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (w == bitmap.getWidth() && h == bitmap.getHeight())
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, w, h, filter);
    }

    /**
     * Writes a PNG through a temporary file, so a reader never sees half a file. False when
     * nothing was written.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null)
            return false;
        File temp = new File(file.getPath() + ".tmp");
        boolean written;
        try (FileOutputStream out = new FileOutputStream(temp)) {
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            written = false;
        }
        if (written && (temp.renameTo(file) || (file.delete() && temp.renameTo(file))))
            return true;
        temp.delete();
        return false;
    }

    public static Drawable roundBitmap(Bitmap bitmap, float cornerRadius) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(Resources.getSystem(), bitmap);
        drawable.setAntiAlias(true);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * A rectangle of the colour with rounded corners, outlined when strokeWidth is above 0.
     */
    public static Drawable createRoundedRect(float cornerRadius, int color, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(color);
        if (strokeWidth > 0)
            drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    public static void onActivityStart(Activity activity) {
        for (GifDrawable gif : getGifs(activity, false))
            gif.start();
    }

    public static void onActivityStop(Activity activity) {
        for (GifDrawable gif : getGifs(activity, false))
            gif.stop();
    }

    public static void onActivityDestroy(Activity activity) {
        for (GifDrawable gif : getGifs(activity, true))
            gif.recycle();
    }

    private static Drawable loadResourceDrawable(Context context, String resourceName) {
        int colon = resourceName.indexOf(':');
        if (colon <= 0)
            return null;
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(resourceName.substring(0, colon));
            int id = res.getIdentifier(resourceName, null, null);
            return id == 0 ? null : IconPackLoader.loadDrawable(context, res, id);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Uri resolveUri(Context context, String path) {
        if (path.startsWith(IMAGE_PREFIX))
            return Uri.fromFile(new File(UiUtils.getSubDir(context, "images"), path.substring(IMAGE_PREFIX.length())));
        if (path.startsWith("/"))
            return Uri.fromFile(new File(path));
        return Uri.parse(path);
    }

    private static boolean isGif(Context context, Uri uri) {
        byte[] header = new byte[4];
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null && in.read(header) == 4 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8';
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static void trackGif(Context context, GifDrawable gif) {
        if (!(context instanceof Activity))
            return;
        synchronized (activityGifs) {
            List<WeakReference<GifDrawable>> gifs = activityGifs.get(context);
            if (gifs == null) {
                gifs = new ArrayList<>();
                activityGifs.put((Activity) context, gifs);
            }
            for (Iterator<WeakReference<GifDrawable>> it = gifs.iterator(); it.hasNext(); )
                if (it.next().get() == null)
                    it.remove();
            gifs.add(new WeakReference<>(gif));
        }
    }

    private static List<GifDrawable> getGifs(Activity activity, boolean remove) {
        List<GifDrawable> result = new ArrayList<>();
        synchronized (activityGifs) {
            List<WeakReference<GifDrawable>> gifs = remove ? activityGifs.remove(activity) : activityGifs.get(activity);
            if (gifs != null) {
                for (WeakReference<GifDrawable> ref : gifs) {
                    GifDrawable gif = ref.get();
                    if (gif != null && !gif.isRecycled())
                        result.add(gif);
                }
            }
        }
        return result;
    }
}
