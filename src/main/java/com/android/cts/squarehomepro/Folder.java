/*
 * Loads a folder definition from a JSON file in the "folders" directory and writes it back: a
 * label, an ordered list of app package keys, and optional icon and image names. getFolder caches
 * one instance per file name in a static map, so every caller shares and changes the same object
 * until deleteFolder drops both the file and the cache entry. The setters change memory only; save
 * must be called to persist them. For pictures, the stored icon or image name is tried first.
 * Otherwise the icons of the visible apps, resolved through AppSettings2 and the "tvApps" setting,
 * are composed into a 2x2 or 3x3 grid bitmap.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.display.CachedDrawable;

/**
 * Folder of apps
 */
public class Folder {

    // Insets of each icon cell as fractions of the bitmap size: [0] is the 2x2 grid, [1] the 3x3 grid
    private static final RectF[][] gridBounds;

    static {
        // Each RectF holds insets, not coordinates: left and top are offsets from the left and top
        // edges, right and bottom are offsets from the right and bottom edges, all as fractions of
        // the side. In the 2x2 set each cell spans .475 of the side with a .05 gap; for size 96,
        // cell 0 becomes (0, 0, 46, 46) and cell 1 becomes (50, 0, 96, 46). In the 3x3 set each
        // cell spans .3 of the side. Index 0 is the centre, 1 and 2 the middle row's sides, 3 to 5
        // the top row, and 6 to 8 the bottom row.
        gridBounds = new RectF[][]{
                new RectF[]{
                        new RectF(0, 0, .525f, .525f),
                        new RectF(.525f, 0, 0, .525f),
                        new RectF(0, .525f, .525f, 0),
                        new RectF(.525f, .525f, 0, 0)
                },
                new RectF[]{
                        new RectF(.35f, .35f, .35f, .35f),
                        new RectF(0, .35f, .7f, .35f),
                        new RectF(.7f, .35f, 0, .35f),

                        new RectF(.35f, 0, .35f, .7f),
                        new RectF(0, 0, .7f, .7f),
                        new RectF(.7f, 0, 0, .7f),

                        new RectF(.35f, .7f, .35f, 0),
                        new RectF(0, .7f, .7f, 0),
                        new RectF(.7f, .7f, 0, 0)
                }
        };
    }

    /**
     * Keyed by file name, which is also the folder id. Entries stay until deleteFolder removes
     * them, even for folders whose file was never found.
     */
    private static HashMap<String, Folder> cache = new HashMap<>();

    private JSONArray apps;
    private String fileName;
    private String image;
    private String icon;
    private String label;

    /**
     * If the file can't be read as a JSON object, every field stays null and the result is an
     * empty folder.
     */
    private Folder(Context context, String fileName) {
        this.fileName = fileName;

        File dir = UiUtils.getSubDir(context, "folders");
        JSONObject o = CommonUtils.readJsonObject(new File(dir, fileName));
        if (o != null) fromJson(o);
    }

    @SuppressLint("RtlHardcoded")
    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        if (!TextUtils.isEmpty(label)) try {
            o.put("l", label);
        } catch (JSONException e) {
        }
        if (apps != null && apps.length() > 0) try {
            o.put("i", apps);
        } catch (JSONException e) {
        }
        if (!TextUtils.isEmpty(icon)) try {
            o.put("c", icon);
        } catch (JSONException e) {}
        if (!TextUtils.isEmpty(image)) try {
            o.put("f", image);
        } catch (JSONException e) {}
        return o;
    }

    /**
     * Returns null for fewer than two icons, so a folder with zero or one visible app gets no
     * composed full image.
     */
    private Bitmap drawNineGrid(Context context, ArrayList<Drawable> icons, float size) {
        if (icons.size() < 2) return null;

        int maxSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size);

        // The "iconSize" setting is a percentage; at 120, a 48 px icon dimension becomes 57 px.
        maxSize = maxSize * AppSettings.getInt(context, "iconSize", 100) / 100;

        int bitmapSize = (int) size;
        // Scaling around the centre shrinks the whole grid so cells hold icons near icon size. For
        // a size of 300 and maxSize 48: min(48, 150) = 48, so scale = 48 / 105 ≈ 0.457, and each
        // 90 px cell draws at about 41 px.
        float scale = Math.min(maxSize, bitmapSize / 2) / (size * .35f);
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        canvas.scale(scale, scale, size / 2, size / 2);
        RectF[] bounds = gridBounds[1];
        // Icons beyond the nine cells are ignored. Drawing runs from the last index down, so the
        // centre icon at index 0 is painted last and lands on top. Null icons leave their cell
        // empty.
        for (int i = Math.min(bounds.length, icons.size()) - 1; i >= 0; i--) {
            Drawable icon = icons.get(i);
            if (icon == null) continue;

            icon.setBounds(
                    (int) (bounds[i].left * size),
                    (int) (bounds[i].top * size),
                    bitmapSize - (int) (bounds[i].right * size),
                    bitmapSize - (int) (bounds[i].bottom * size)
            );

            icon.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Draws at most four icons into the 2x2 cells, with the same backwards order and null skipping
     * as drawNineGrid.
     */
    private static Bitmap drawFourGrid(Context context, List<Drawable> icons, int size) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            CommonUtils.showOutOfMemoryToast(context);
            return null;
        }

        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        RectF[] bounds = gridBounds[0];
        for (int i = Math.min(bounds.length, icons.size()) - 1; i >= 0; i--) {
            Drawable icon = icons.get(i);
            if (icon == null) continue;

            icon.setBounds(
                    (int) (bounds[i].left * size),
                    (int) (bounds[i].top * size),
                    size - (int) (bounds[i].right * size),
                    size - (int) (bounds[i].bottom * size)
            );

            icon.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Each key is read on its own. A missing key sets its field to null, while a value of the
     * wrong type leaves the field as it was, because the exception is thrown before the
     * assignment.
     */
    private void fromJson(JSONObject o) {
        try {
            label = o.has("l") ? o.getString("l") : null;
        } catch (JSONException e) {
        }
        try {
            apps = o.has("i") ? o.getJSONArray("i") : null;
        } catch (JSONException e) {
        }
        try {
            icon = o.has("c") ? o.getString("c") : null;
        } catch (JSONException e) {
        }
        try {
            image = o.has("f") ? o.getString("f") : null;
        } catch (JSONException e) {
        }
    }

    /**
     * A null id yields null. A folder whose file doesn't exist is still created, cached and
     * returned, empty.
     */
    public static Folder getFolder(Context context, String id) {
        if (id == null) return null;

        if (cache.containsKey(id)) return cache.get(id);

        Folder folder = new Folder(context, id);
        cache.put(id, folder);
        return folder;
    }

    /**
     * extractId reverses this by cutting off the prefix length, so buildUri("abc") gives back
     * "abc". isFolderIntent checks only the prefix without "://".
     */
    static Uri buildUri(String id) {
        return Uri.parse("com.android.cts.squarehomepro.appFolder://" + id);
    }

    static boolean isFolderIntent(Intent intent) {
        if (intent == null) return false;

        String uri = intent.getDataString();
        return (uri != null && uri.startsWith("com.android.cts.squarehomepro.appFolder"));
    }

    /**
     * Unknown keys resolve to null items and are never visible. Items whose isPureFolder is true
     * count only when includingTV is set.
     */
    private static boolean isVisibleApp(AppInfo item, boolean includingTV) {
        return item != null && (includingTV || !item.isPureFolder());
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is, whatever its size. Any other drawable is
     * rasterized into a dim x dim bitmap. Null means nothing loaded, and the callers then fall
     * back to a composed grid.
     */
    private Bitmap loadIcon(Context context, String name, int dim) {
        Drawable d = BitmapLoader.loadDrawable(context, name, dim, dim, true);
        if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();

        if (d != null) {
            Bitmap b = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(b);
            d.setBounds(0, 0, dim, dim);
            d.draw(canvas);
            return b;
        }
        return null;
    }

    static String extractId(String uri) {
        return uri == null ? null : uri.substring("com.android.cts.squarehomepro.appFolder://".length());
    }

    /**
     * Any Folder instance still held elsewhere survives, and calling save on it would write the
     * file again.
     */
    public static void deleteFolder(Context context, String fileName) {
        File dir = UiUtils.getSubDir(context, "folders");
        new File(dir, fileName).delete();
        cache.remove(fileName);
    }

    /**
     * Like setLabel and setImage, this returns true only when the value changed, and it persists
     * nothing.
     */
    public boolean setIcon(String icon) {
        if (!TextUtils.equals(this.icon, icon)) {
            this.icon = icon;
            return true;
        }
        return false;
    }

    /**
     * Replaces the whole list. Null items and null keys are skipped, and duplicate keys are kept.
     */
    public void setApps(List<AppInfo> items) {
        apps = new JSONArray();

        for (AppInfo item : items) {
            if (item != null && item.getPackageKey() != null) apps.put(item.getPackageKey());
        }
    }

    public boolean setLabel(String label) {
        // Normalizing empty to null makes "" and null compare equal, so clearing an unset label
        // reports no change.
        if (TextUtils.isEmpty(label)) label = null;

        if (!TextUtils.equals(this.label, label)) {
            this.label = label;
            return true;
        }
        return false;
    }

    /**
     * Counts stored keys, including ones that aren't visible; countVisibleApps counts only visible
     * apps.
     */
    public int getAppCount() {
        return apps != null ? apps.length() : 0;
    }

    public boolean hasApp(String packageKey) {
        if (apps != null) for (int i = 0; i < apps.length(); i++) {
            try {
                if (apps.getString(i).equals(packageKey)) return true;
            } catch (JSONException e) {
            }
        }
        return false;
    }

    /**
     * Keys that AppSettings2 does not know are counted as not visible.
     */
    public int countVisibleApps(Context context) {
        if (apps != null) {
            int n = 0;
            boolean includingTV = AppSettings.getBoolean(context, "tvApps", false);
            for (int i = 0; i < apps.length(); i++) {
                try {
                    String key = apps.getString(i);
                    AppInfo item = AppSettings2.getInstance(context).getItem(key);
                    if (isVisibleApp(item, includingTV)) n++;
                } catch (JSONException e) {
                }
            }
            return n;
        }
        return 0;
    }

    /**
     * Collects every visible app, since the max of Integer.MAX_VALUE never stops the loop, and
     * sums their positive visible counts.
     */
    public int getBadgeCount(Context context) {
        ArrayList<AppInfo> apps = new ArrayList<>();
        fillApps(context, apps, Integer.MAX_VALUE);
        int ret = 0;
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getVisibleCount(context) > 0) ret += apps.get(i).getVisibleCount(context);
        }
        return ret;
    }

    public Bitmap getFullImage(Context context) {
        // When the "fullImageOnFolder" setting is off, no full image is produced at all.
        if (!AppSettings.getBoolean(context, "fullImageOnFolder", true)) return null;

        int size = BaseTile.getTileSize(context);

        Bitmap bitmap = loadIcon(context, image, size);
        if (bitmap != null) return bitmap;

        // Six icons fill the centre and top rows of the 3x3 grid. When "labelVisibility" is 2, all
        // nine cells are used.
        int maxIcons = 6;
        if (AppSettings.getInt(context, "labelVisibility", 0) == 2) {
            maxIcons = 9;
        }

        ArrayList<AppInfo> apps = new ArrayList<>(maxIcons);
        fillApps(context, apps, maxIcons);

        ArrayList<Drawable> icons = new ArrayList<>(apps.size());
        for (int i = 0; i < apps.size(); i++) {
            AppInfo item = apps.get(i);
            Drawable icon = item.getIcon(context, false);
            // A CachedDrawable returned by getIcon is replaced with the result of loading the
            // item's icon again.
            if (icon instanceof CachedDrawable) icon = item.loadIcon(context, true);
            icons.add(icon);
        }

        return drawNineGrid(context, icons, size);
    }

    public String getImage() {
        return image;
    }

    /**
     * Tries the custom icon first, then a 2x2 grid of up to four visible apps. With no visible
     * apps it decodes the ic_folder resource. With one to three apps, the remaining cells stay
     * empty.
     */
    public Bitmap getIconBitmap(Context context) {
        int dim = context.getResources().getDimensionPixelSize(R.dimen.icon_size);

        Bitmap bitmap = loadIcon(context, icon, dim);
        if (bitmap != null) return bitmap;

        ArrayList<AppInfo> apps = new ArrayList<>(4);
        fillApps(context, apps, 4);
        if (apps.size() == 0) return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder);

        ArrayList<Drawable> icons = new ArrayList<>(apps.size());
        for (int i = 0; i < apps.size(); i++) {
            icons.add(apps.get(i).getIcon(context, false));
        }

        return drawFourGrid(context, icons, dim);
    }

    public String getIcon() {
        return icon;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * A position out of range, or a non-string entry, is caught and yields null.
     */
    public String getAppAt(int position) {
        try {
            return apps != null ? apps.getString(position) : null;
        } catch (JSONException e) {
        }
        return null;
    }

    public String getDisplayLabel(Context context) {
        return TextUtils.isEmpty(label) ? context.getString(R.string.app_folder) : label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Appends to the caller's list without clearing it, keeping stored order. The size check runs
     * after each add, so a max below 1 still lets one item through.
     */
    void fillApps(Context context, List<AppInfo> apps, int max) {
        if (this.apps != null) {
            boolean includingTV = AppSettings.getBoolean(context, "tvApps", false);
            for (int i = 0; i < this.apps.length(); i++) {
                try {
                    String key = this.apps.getString(i);
                    AppInfo item = AppSettings2.getInstance(context).getItem(key);
                    if (isVisibleApp(item, includingTV)) {
                        apps.add(item);
                        if (apps.size() >= max) break;
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Keys already stored keep their stored order when newApps also contains them; stored keys
     * missing from newApps are dropped, and the rest of newApps is appended in its own order.
     * Matched items are removed from the caller's list. Example: stored [a, b, c] with newApps [c,
     * d, a] gives [a, c, d]; the lengths match, but index 1 differs (b vs c), so the method
     * returns true.
     */
    public boolean reorderApps(List<AppInfo> newApps) {
        JSONArray newJson = new JSONArray();

        if (apps != null) outer:for (int i = 0; i < apps.length(); i++) {
            try {
                String json = apps.getString(i);
                for (Iterator<AppInfo> it = newApps.iterator(); it.hasNext();) {
                    AppInfo item = it.next();
                    if (item.getPackageKey().equals(json)) {
                        newJson.put(json);
                        it.remove();
                        continue outer;
                    }
                }
            } catch (JSONException e) {
            }
        }

        for (AppInfo item : newApps) {
            newJson.put(item.getPackageKey());
        }

        // From no list, an empty result is no change; any other result is adopted.
        if (apps == null) {
            if (newJson.length() == 0) return false;

            apps = newJson;
            return true;
        } else if (apps.length() != newJson.length()) {
            apps = newJson;
            return true;
        } else {
            // Same length: the new list is adopted and true returned at the first index whose key
            // differs.
            for (int i = 0; i < apps.length(); i++) {
                try {
                    if (!TextUtils.equals(apps.getString(i), newJson.getString(i))) {
                        apps = newJson;
                        return true;
                    }
                } catch (JSONException e) {
                }
            }
            return false;
        }
    }

    /**
     * Overwrites folders/<fileName> with only the non-empty fields.
     */
    public void save(Context context) {
        File dir = UiUtils.getSubDir(context, "folders");
        File file = new File(dir, fileName);

        CommonUtils.writeJsonObject(toJson(), file);
    }

    /**
     * setLastModified's boolean result is ignored, so a missing file is silently left alone.
     */
    void touch(Context context, long time) {
        File dir = UiUtils.getSubDir(context, "folders");
        File file = new File(dir, fileName);

        file.setLastModified(time);
    }

    public boolean setImage(String image) {
        if (!TextUtils.equals(this.image, image)) {
            this.image = image;
            return true;
        }
        return false;
    }
}
