/*
 * Loads an icon pack's appfilter XML, from compiled resources or from assets, into one shared
 * static config, then builds launcher icons from it. loadIconPack parses the pack and prunes back,
 * overlay and mask names that do not resolve. It must run before icon requests if pack icons are
 * wanted; until then, or after a failure, appFilter stays null and only the caller's settings
 * apply. generateIcon checks needsCompose and passes work to renderIcon. renderIcon returns a
 * calendar icon or a pack-mapped drawable, or else layers the app's own icon with a back plate,
 * scale, offsets, mask and overlay, capped at iconSize. Nothing in this class synchronizes access
 * to the static state.
 */
package com.ss.iconpack;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackLoader {

    /**
     * Edge length in pixels that iconSize starts with, and that setIconSize restores when it is
     * given a size that is not positive.
     */
    private static final int DEFAULT_ICON_SIZE = 192;
    private static String marketUrl;
    /**
     * Parsed config of the pack loaded most recently. Null means no pack: getIconDrawable then
     * skips both pack lookups, and generateIcon renders with the caller's settings only.
     */
    private static IconPackConfig appFilter;
    /**
     * Held weakly so the mask Paint can be reclaimed between renders; getMaskPaint builds a new
     * one when the referent has been cleared.
     */
    private static WeakReference<Paint> maskPaint;
    /**
     * Upper bound in pixels on the edge of composed icons and of shrunk default bitmaps; it
     * changes only through setIconSize.
     */
    private static int iconSize = DEFAULT_ICON_SIZE;


    /**
     * Resolves an icon in three steps. First it tries a calendar resource named prefix plus day:
     * prefix "cal_" with calendarDay 7 looks up drawable "cal_7". Next it tries the component's
     * mapped drawable. Last it falls back to the activity's own icon from PackageManager.
     */
    public static Drawable getIconDrawable(Context context, ComponentName key, int calendarDay) {

        Resources res = null;
        try {
            // If the pack package cannot be found, res stays null and both pack lookups below are
            // skipped.
            if (appFilter != null)
                res = context.getPackageManager().getResourcesForApplication(appFilter.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Drawable drawable;

        // res is non-null only when appFilter was non-null above, so appFilter can be used here
        // without a check.
        if (key != null && res != null && appFilter.componentPrefixes.containsKey(key)) {
            int resourceId = res.getIdentifier(appFilter.componentPrefixes.get(key) + calendarDay, "drawable", appFilter.packageName);
            if (resourceId > 0) {
                drawable = loadDrawable(context, res, resourceId);
                if (drawable != null)
                    return drawable;
            }
        }

        if (key != null && res != null && appFilter.componentDrawables.containsKey(key)) {
            int resourceId = res.getIdentifier(appFilter.componentDrawables.get(key), "drawable", appFilter.packageName);
            if (resourceId > 0) {
                drawable = loadDrawable(context, res, resourceId);
                if (drawable != null)
                    return drawable;
            }
        }

        // Reached when neither pack lookup yields a drawable; an activity that PackageManager
        // cannot find gives null, not a placeholder.
        try {
            return context.getPackageManager().getActivityIcon(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Falls back to a fixed search page for icon packs while marketUrl is null.
     */
    static String getMarketUrl() {
        if (marketUrl == null)
            return "https://play.google.com/store/search?q=icon+pack&c=apps";
        return marketUrl;
    }

    /**
     * Requests one density bucket above the device's. Devices above 320 dpi ask for 640, those
     * from 240 to 320 ask for 480, and lower ones ask for 240. The request is capped at the
     * highest density constant the running API level defines. For example, a 420 dpi device asks
     * for 640 on API 18+ but for min(640, 480) = 480 on API 16 or 17.
     */
    @SuppressLint("NewApi")
    public static Drawable loadDrawable(Context context, Resources res, int resourceId) {

        int defaultDensity = 240;
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi > 320)
            defaultDensity = 640;
        else if (densityDpi >= 240)
            defaultDensity = 480;

        Drawable drawable = null;
        try {
            // Below API 15 none of these branches runs, drawable stays null, and the plain lookup
            // below is used instead.
            if (android.os.Build.VERSION.SDK_INT >= 18)
                drawable = res.getDrawableForDensity(resourceId, Math.min(defaultDensity, DisplayMetrics.DENSITY_XXXHIGH));
            else if (android.os.Build.VERSION.SDK_INT >= 16)
                drawable = res.getDrawableForDensity(resourceId, Math.min(defaultDensity, DisplayMetrics.DENSITY_XXHIGH));
            else if (android.os.Build.VERSION.SDK_INT >= 15)
                drawable = res.getDrawableForDensity(resourceId, Math.min(defaultDensity, DisplayMetrics.DENSITY_XHIGH));
        } catch (Exception e) {
        }

        // Reached when the density lookup threw or returned nothing; if the default-density lookup
        // also throws, the method returns null.
        if (drawable == null) {
            try {
                drawable = res.getDrawable(resourceId);
            } catch (Exception e) {
                return null;
            }
        }

        return drawable;
    }

    /**
     * Wraps a fixed drawable in a DrawableProvider and composes with keepSize false. When nothing
     * needs composing, a bitmap larger than iconSize is therefore still shrunk.
     */
    public static Drawable getIconWithDefault(Context context, final Drawable defaultDrawable, float iconScale, float xOffset, float yOffset,
            Drawable iconBack, Drawable iconUpon, Bitmap iconMask, ComponentName key, boolean loadCalendar) {

        return generateIcon(context, new DrawableProvider() {
            @Override
            public Drawable getDefaultDrawable(Context context) {
                return defaultDrawable;
            }
        }, iconScale, xOffset, yOffset, iconBack, iconUpon, iconMask, key, false, loadCalendar);
    }

    /**
     * Counts a package as an icon pack if it has a compiled res/xml appfilter or an appfilter.xml
     * asset. The asset stream is opened only to probe that it exists and is closed at once. Any
     * exception, including a package that is not installed or a missing asset, yields false.
     */
    static boolean isIconPack(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            Resources resources = manager.getResourcesForApplication(packageName);
            int iconPackResource = resources.getIdentifier("appfilter", "xml", packageName);

            if (iconPackResource > 0) {
                return true;
            }

            InputStream appfilterinputStream = resources.getAssets().open("appfilter.xml");
            appfilterinputStream.close();
            return true; // this appears to be an icon pack
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Check that there is an icon pack or something to apply to the default icon
     */
    public static boolean needsCompose( float iconScale, float xOffset, float yOffset,
            Drawable iconBack, Drawable iconUpon, Bitmap iconMask)
    {
        // Returns false only when no pack is loaded and every caller setting is neutral: scale 1,
        // zero offsets, and no back, overlay or mask. In that case generateIcon skips composing
        // entirely.
        return appFilter != null || iconScale != 1 || xOffset != 0 || yOffset != 0
                || iconBack != null || iconUpon != null || iconMask != null;
    }

    /**
     * With nothing to compose, the provider's drawable is returned as is, or shrunk when keepSize
     * is false. Otherwise the icon is rendered with or without the loaded pack. The provider is
     * called again for the fallback if pack composition throws.
     */
    @SuppressLint("NewApi")
    public static Drawable generateIcon(Context context, final DrawableProvider defaultDrawable, float iconScale, float xOffset, float yOffset,
            Drawable iconBack, Drawable iconUpon, Bitmap iconMask, ComponentName key, boolean keepSize, boolean loadCalendar) {

        if (!needsCompose(iconScale, xOffset, yOffset, iconBack, iconUpon, iconMask)) {
            Drawable drawable = defaultDrawable.getDefaultDrawable(context);
            if (keepSize)
                return drawable;
            // Only BitmapDrawables larger than iconSize are shrunk, and the aspect ratio is kept.
            // A 256x128 bitmap with iconSize 192 gives factor 0.75 and a 192x96 result; other
            // drawables are returned unchanged.
            if (drawable instanceof BitmapDrawable && (drawable.getIntrinsicWidth() > iconSize || drawable.getIntrinsicHeight() > iconSize)) {
                float factor = (float) iconSize / Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                Bitmap source = ((BitmapDrawable) drawable).getBitmap();
                return new BitmapDrawable(context.getApplicationContext().getResources(),
                        Bitmap.createScaledBitmap(source, (int) (source.getWidth() * factor), (int) (source.getHeight() * factor), false));
            } else
                return drawable;
        }

        if (appFilter == null) {
            // With no pack loaded, renderIcon gets a null config and applies only the caller's
            // scale, offsets, back, overlay and mask.
            return IconPackConfig.renderIcon(null, context, defaultDrawable, iconScale, xOffset, yOffset, iconBack, iconUpon, iconMask, key,
                    loadCalendar);
        } else {
            // Any exception while composing with the pack falls back to the provider's plain
            // drawable.
            try {
                return appFilter.composeIcon(context, defaultDrawable, iconScale, xOffset, yOffset, iconBack, iconUpon, iconMask, key,
                        loadCalendar);
            } catch (Exception e) {
                return defaultDrawable.getDefaultDrawable(context);
            }
        }
    }

    /**
     * DST_OUT erases destination pixels wherever the mask is opaque, so the mask's alpha cuts away
     * parts of the icon drawn before it; anti-aliasing softens the cut edges.
     */
    private static Paint getMaskPaint() {
        // Both checks are needed, because the reference can exist while its Paint has already been
        // collected.
        if (maskPaint == null || maskPaint.get() == null) {
            maskPaint = new WeakReference<Paint>(new Paint());
            maskPaint.get().setAntiAlias(true);
            maskPaint.get().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        return maskPaint.get();
    }

    /**
     * Fills the list with drawable names for a picker. drawable.xml is preferred, either compiled
     * or as an asset, since it keeps the pack's order and its "c:" category markers. If that
     * yields nothing, the list falls back to every appfilter drawable name that resolves,
     * deduplicated and sorted. Errors are only printed, so the list keeps whatever was added
     * before the failure.
     */
    static void listIconPackDrawables(Context context, String packageName, List<String> drawables) {
        drawables.clear();

        if (packageName == null || packageName.length() == 0)
            return;

        PackageManager manager = context.getPackageManager();
        try {
            Resources re = manager.getResourcesForApplication(packageName);
            IconPackConfig config;

            int resid;

            // read drawable order from drawable.xml
            resid = re.getIdentifier("drawable", "xml", packageName);
            // With no compiled drawable.xml the asset is tried, and its exceptions are caught here
            // so the appfilter fallback still runs.
            if (resid == 0) {
                try {
                    XmlPullParserFactory parserFactory;
                    parserFactory = XmlPullParserFactory.newInstance();
                    parserFactory.setNamespaceAware(true);
                    XmlPullParser parser = parserFactory.newPullParser();
                    InputStream appFilterInputStream = re.getAssets().open("drawable.xml");
                    parser.setInput(appFilterInputStream, null);
                    parseDrawableXml(re, (XmlPullParser) parser, packageName, drawables);
                    appFilterInputStream.close();
                    // Returns early only when at least one entry was read; an empty drawable.xml
                    // falls through to appfilter.
                    if (drawables.size() > 0)
                        return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                XmlResourceParser parser = re.getXml(resid);
                parseDrawableXml(re, parser, packageName, drawables);
                parser.close();
                if (drawables.size() > 0)
                    return;
            }

            // Uses the same source order as loadIconPack: the compiled XML resource first, then
            // the asset. A missing asset here throws to the outer catch.
            resid = re.getIdentifier("appfilter", "xml", packageName);
            if (resid == 0) {
                XmlPullParserFactory parserFactory;
                parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                XmlPullParser parser = parserFactory.newPullParser();
                InputStream appFilterInputStream = re.getAssets().open("appfilter.xml");
                parser.setInput(appFilterInputStream, null);
                config = parseAppFilter(parser, packageName);
                appFilterInputStream.close();
            } else {
                XmlResourceParser parser = re.getXml(resid);
                config = parseAppFilter(parser, packageName);
                parser.close();
            }

            Iterator<Map.Entry<ComponentName, String>> iterator = config.componentDrawables.entrySet().iterator();
            while (iterator.hasNext()) {
                String d = iterator.next().getValue();
                if (re.getIdentifier(d, "drawable", packageName) > 0) {
                    // Several components can map to one drawable, so each name is added once.
                    if (drawables.indexOf(d) == -1) {
                        drawables.add(d);
                    }
                }
            }
            // Alphabetical order replaces the HashMap's iteration order, which Java does not
            // define.
            Collections.sort(drawables);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty package name clears the pack and counts as success. Otherwise the appfilter
     * is parsed into the shared appFilter. A missing package, a missing appfilter or a parse
     * failure clears appFilter and returns false.
     */
    public static boolean loadIconPack(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            appFilter = null;
            return true;
        }

        PackageManager manager = context.getPackageManager();
        try {
            Resources re = manager.getResourcesForApplication(packageName);

            int resid = re.getIdentifier("appfilter", "xml", packageName);
            if (resid == 0) {
                XmlPullParserFactory parserFactory;
                parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                XmlPullParser parser = parserFactory.newPullParser();
                InputStream appFilterInputStream = re.getAssets().open("appfilter.xml");
                parser.setInput(appFilterInputStream, null);
                appFilter = parseAppFilter(parser, packageName);
                appFilterInputStream.close();
            } else {
                XmlResourceParser parser = re.getXml(resid);
                appFilter = parseAppFilter(parser, packageName);
                parser.close();
            }
            // A null result from parseAppFilter makes this call throw, and the catch below turns
            // that into a cleared pack. After pruning, every back, overlay and mask name left
            // resolves in the pack.
            appFilter.removeMissingResources(re);

        } catch (Exception e) {
            e.printStackTrace();
            appFilter = null;
        }

        return (appFilter != null);
    }

    /**
     * Walks every parser event. Per the XmlPullParser contract, events other than start tags
     * report -1 attributes, so the attribute loop runs only for start tags.
     */
    private static void parseDrawableXml(Resources re, XmlPullParser parser, String packageName, List<String> drawables) {
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                try {
                    for (int i = 0; i < parser.getAttributeCount(); i = i + 1) {
                        String key = parser.getName();
                        String value;
                        // A category title becomes the marker "c:" plus the title. A marker still
                        // last in the list is dropped first, so categories with no items vanish:
                        // category A, category B, item x gives ["c:B", "x"].
                        if (key.equals("category") && parser.getAttributeName(i).equals("title")) {
                            value = parser.getAttributeValue(i);
                            if (TextUtils.isEmpty(value))
                                continue;
                            if (drawables.size() > 0 && drawables.get(drawables.size() - 1).startsWith("c:")) {
                                drawables.remove(drawables.size() - 1);
                            }
                            value = "c:" + value;
                        } else if (key.equals("item") && parser.getAttributeName(i).equals("drawable")) {
                            value = parser.getAttributeValue(i);
                            // Only adjacent repeats of the same item name are skipped; a name that
                            // appears again after other entries is added again.
                            if (drawables.size() != 0) {
                                if (drawables.size() <= 0 || TextUtils.equals(value, drawables.get(drawables.size() - 1)))
                                    continue;
                            }
                            // Items whose names do not resolve to a drawable in the pack are left
                            // out.
                            if (re.getIdentifier(value, "drawable", packageName) == 0)
                                continue;
                        } else
                            continue;

                        drawables.add(value);
                    }
                } catch (Exception e) {
                }
                // Advancing happens outside the inner try, so a failing tag loses only its
                // remaining attributes; an error thrown by next() itself ends the walk through the
                // outer catch.
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the pack config from appfilter tags. An item maps a component to a drawable, and a
     * calendar tag maps it to a day prefix. iconback and iconupon collect every attribute whose
     * name starts with "img". iconmask keeps the last such value. scale reads factor. The result
     * is null only if the event walk itself throws.
     */
    private static IconPackConfig parseAppFilter(XmlPullParser parser, String packageName) {
        IconPackConfig filter = new IconPackConfig(packageName);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Reset on every event so a component from one tag is never paired with a drawable
                // or prefix from another.
                ComponentName componentName = null;
                String drawableName = null;
                String calendarPrefix = null;
                try {
                    for (int i = 0; i < parser.getAttributeCount(); i = i + 1) {
                        String key = parser.getName();
                        String value;
                        if (key.equals("item")) {
                            key = parser.getAttributeName(i);
                            if (key.equals("drawable")) {
                                drawableName = parser.getAttributeValue(i);
                            } else if (key.equals("component")) {
                                value = parser.getAttributeValue(i);
                                // Keeps the text between the braces, so x{pkg/.Main} becomes
                                // "pkg/.Main" before unflattening. A value without braces makes
                                // substring throw, which skips the rest of that tag's attributes.
                                componentName = ComponentName.unflattenFromString(value.substring(value.indexOf('{') + 1, value.indexOf('}')));
                            }
                        } else if (key.equals("iconback") && parser.getAttributeName(i).startsWith("img")) {
                            value = parser.getAttributeValue(i);
                            if (!TextUtils.isEmpty(value))
                                filter.iconBacks.add(value);
                        } else if (key.equals("iconupon") && parser.getAttributeName(i).startsWith("img")) {
                            value = parser.getAttributeValue(i);
                            if (!TextUtils.isEmpty(value))
                                filter.iconUpons.add(value);
                        } else if (key.equals("iconmask") && parser.getAttributeName(i).startsWith("img")) {
                            value = parser.getAttributeValue(i);
                            if (!TextUtils.isEmpty(value))
                                filter.iconMask = value;
                        } else if (key.equals("scale") && parser.getAttributeName(i).equals("factor")) {
                            value = parser.getAttributeValue(i);
                            // A factor that is not a number throws into the catch below, leaving
                            // scaleFactor at its earlier value.
                            filter.scaleFactor = Float.parseFloat(value);
                        } else if (key.equals("calendar")) {
                            key = parser.getAttributeName(i);
                            if (key.equals("prefix")) {
                                calendarPrefix = parser.getAttributeValue(i);
                            } else if (key.equals("component")) {
                                value = parser.getAttributeValue(i);
                                componentName = ComponentName.unflattenFromString(value.substring(value.indexOf('{') + 1, value.indexOf('}')));
                            }
                        }
                    }
                } catch (Exception e) {
                }

                // A mapping is stored only when one tag supplies both parts; a later tag for the
                // same component overwrites the earlier one.
                if (drawableName != null && componentName != null) {
                    filter.componentDrawables.put(componentName, drawableName);
                }

                if (calendarPrefix != null && componentName != null) {
                    filter.componentPrefixes.put(componentName, calendarPrefix);
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * Holds the pack's resource names rather than loaded drawables; renderIcon resolves them
     * against the pack's Resources on every call.
     */
    private static class IconPackConfig {

        String packageName;
        ArrayList<String> iconBacks = new ArrayList<String>();
        ArrayList<String> iconUpons = new ArrayList<String>();
        String iconMask;
        /**
         * -1 means the pack sets no scale; renderIcon and hasCustomization use the value only when
         * it is 0 or more.
         */
        float scaleFactor = -1;
        HashMap<ComponentName, String> componentDrawables = new HashMap<ComponentName, String>();
        HashMap<ComponentName, String> componentPrefixes = new HashMap<ComponentName, String>(50);

        IconPackConfig(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Static with an explicit config so the no-pack case can pass null. A calendar icon is
         * used when enabled, and a pack-mapped drawable is returned without any layering.
         * Otherwise the default icon is composed in order: back plate, then the scaled and offset
         * icon in its own layer, then the mask cut, then the overlay on top.
         */
        @SuppressLint("NewApi")
        static Drawable renderIcon(IconPackConfig _this, Context context, DrawableProvider defaultDrawable, float iconScale, float xOffset,
                float yOffset, Drawable iconBack, Drawable iconUpon, Bitmap iconMask, ComponentName key, boolean loadCalendar) {

            Bitmap maskBitmap = null;
            Canvas canvas = new Canvas();
            Drawable drawable = null;
            boolean maskTemp = false;

            Resources appResources = null;
            try {
                if (_this != null)
                    appResources = context.getPackageManager().getResourcesForApplication(_this.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Needs a calendar prefix for the component and API 11 or later; on older APIs control
            // falls through to the mapped icon.
            if (key != null && appResources != null && loadCalendar && _this.componentPrefixes.containsKey(key)) {
                if (android.os.Build.VERSION.SDK_INT >= 11)
                    return new CalendarIconDrawable(context, key);
            }

            // icon from the icon pack
            int imgres;
            // A mapped pack icon skips the caller's back, mask, scale and offsets.
            if (key != null && appResources != null && _this.componentDrawables.containsKey(key)) {
                imgres = appResources.getIdentifier(_this.componentDrawables.get(key), "drawable", _this.packageName);
                if (imgres > 0) {
                    drawable = loadDrawable(context, appResources, imgres);
                    if (drawable != null) {
                        return drawable;
                    }
                }
            }

            drawable = defaultDrawable.getDefaultDrawable(context); // get the original application icon
            if (drawable == null && key != null) {
                try {
                    drawable = context.getPackageManager().getActivityIcon(key);
                } catch (Exception e) {
                }
            }

            if (drawable == null)
                return null;

            // With neutral caller settings and no pack customization, the original drawable is
            // returned at its own size.
            if (iconScale == 1 && xOffset == 0 && yOffset == 0 && iconBack == null && iconUpon == null && iconMask == null
                    && (_this == null || !_this.hasCustomization()))
                return drawable;

            // Hashing the component picks the same back and overlay variant for it on every
            // render; a null key always uses index 0.
            int hashCode = (key == null ? 0 : key.hashCode());

            try {
                // create bitmap for icon mask
                if (iconMask == null && _this != null && _this.iconMask != null) {
                    imgres = appResources.getIdentifier(_this.iconMask, "drawable", _this.packageName);
                    Drawable drawableTemp = loadDrawable(context, appResources, imgres);
                    if (drawableTemp instanceof BitmapDrawable) {
                        maskBitmap = ((BitmapDrawable) drawableTemp).getBitmap();
                    } else if (drawableTemp != null) {
                        maskBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ALPHA_8);
                        canvas.setBitmap(maskBitmap);
                        drawableTemp.setBounds(0, 0, iconSize, iconSize);
                        drawableTemp.draw(canvas);
                        maskTemp = true;
                    }
                } else {
                    maskBitmap = iconMask;
                }

                // create a blank icon
                int width = Math.min(iconSize, drawable.getIntrinsicWidth());
                // The canvas is square. Its edge is the icon's intrinsic width, widened to a
                // larger mask's width, and both are capped at iconSize. An icon 96 wide with a 144
                // mask and iconSize 192 gives 144; an icon 300 wide gives 192.
                if (maskBitmap != null && maskBitmap.getWidth() > width) {
                    width = Math.min(iconSize, maskBitmap.getWidth());
                }
                Bitmap iconBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(iconBitmap);

                // draw icon back first
                if (iconBack != null) {
                    iconBack.setBounds(0, 0, width, width);
                    iconBack.draw(canvas);
                } else if (_this != null && _this.iconBacks.size() > 0) {
                    // For example, three backs and a hash of 10 pick index 1.
                    int backNum = Math.abs(hashCode) % _this.iconBacks.size();
                    Drawable backDrawable = loadDrawable(context, appResources, appResources.getIdentifier(_this.iconBacks.get(backNum), "drawable", _this.packageName));
                    backDrawable.setBounds(0, 0, width, width);
                    backDrawable.draw(canvas);
                }

                int restoreCount = -1;
                if (maskBitmap != null) {
                    // The icon and mask go into a separate layer so that DST_OUT erases only the
                    // icon pixels, not the back plate already drawn underneath.
                    restoreCount = canvas.saveLayer(0.0f, 0.0f, width, width, null, Canvas.ALL_SAVE_FLAG);
                }

                // icon scale; a negative scale keeps the icon at full size
                float extraScale = iconScale;
                // The pack factor multiplies the caller's scale: a factor of 0.8 with iconScale 1
                // gives 0.8.
                if (_this != null && _this.scaleFactor >= 0) {
                    // scaleFactor is -1 when the pack sets none, and then the caller's iconScale
                    // is used alone.
                    extraScale = _this.scaleFactor * extraScale;
                }

                // draw original icon
                int scale;
                // The inset is half the unused edge. Width 192 with scale 0.8 gives (int)(192 *
                // 0.2 / 2) = 19, so the icon spans 19 to 173. Scales above 1 give a negative inset
                // and the icon spills past the canvas. Offsets are fractions of the width: xOffset
                // 0.1 moves the icon 19 px right.
                if (extraScale < 0) {
                    scale = 0;
                } else {
                    scale = (int) (width * (1 - extraScale) / 2);
                }
                int tx = (int) (width * xOffset);
                int ty = (int) (width * yOffset);
                drawable.setBounds(scale + tx, scale + ty, width - scale + tx, width - scale + ty);
                drawable.draw(canvas);
                // Resets the bounds so the provider's drawable is not left with this canvas's
                // geometry.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                // mask the rendered icon
                if (maskBitmap != null) {
                    Paint maskPaint = getMaskPaint();
                    // The mask is stretched to the canvas. Restoring the layer then composites the
                    // masked icon onto the back plate.
                    canvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()), new Rect(0, 0, width, width),
                            maskPaint);
                    canvas.restoreToCount(restoreCount);
                }

                // draw upon icon last
                if (iconUpon != null) {
                    iconUpon.setBounds(0, 0, width, width);
                    iconUpon.draw(canvas);
                } else if (_this != null && _this.iconUpons.size() > 0) {
                    int uponNum = Math.abs(hashCode) % _this.iconUpons.size();
                    Drawable uponDrawable = loadDrawable(context, appResources, appResources.getIdentifier(_this.iconUpons.get(uponNum), "drawable", _this.packageName));
                    if (uponDrawable != null) {
                        uponDrawable.setBounds(0, 0, width, width);
                        uponDrawable.draw(canvas);
                    }
                }

                return new BitmapDrawable(context.getResources(), iconBitmap);
            } catch (Exception e) {
                // fall back to the original icon
                return drawable;
            } finally {
                // Only a mask built in this call is recycled; a caller's mask and one taken from a
                // pack BitmapDrawable are left alone.
                if (maskTemp && maskBitmap != null)
                    maskBitmap.recycle();
            }
        }

        /**
         * Walks each list from the end so that removing an entry does not shift entries not yet
         * checked. A mask name that does not resolve is cleared.
         */
        void removeMissingResources(Resources re) {
            int res;

            for (int i = iconBacks.size() - 1; i >= 0; i--) {
                res = re.getIdentifier(iconBacks.get(i), "drawable", packageName);
                if (res == 0)
                    iconBacks.remove(i);
            }

            for (int i = iconUpons.size() - 1; i >= 0; i--) {
                res = re.getIdentifier(iconUpons.get(i), "drawable", packageName);
                if (res == 0)
                    iconUpons.remove(i);
            }

            if (iconMask != null) {
                res = re.getIdentifier(iconMask, "drawable", packageName);
                if (res == 0)
                    iconMask = null;
            }
        }

        /**
         * Binds this config as the _this argument of renderIcon.
         */
        Drawable composeIcon(Context context, DrawableProvider defaultDrawable, float iconScale, float xOffset, float yOffset, Drawable iconBack,
                Drawable iconUpon, Bitmap iconMask, ComponentName key, boolean loadCalendar) {
            return renderIcon(this, context, defaultDrawable, iconScale, xOffset, yOffset, iconBack, iconUpon, iconMask, key, loadCalendar);
        }

        /**
         * Counts only changes the pack itself makes. An unset factor (-1) and a factor of exactly
         * 1 do not count; a mask, any back or any overlay does.
         */
        boolean hasCustomization() {
            return (scaleFactor >= 0 && scaleFactor != 1) || iconMask != null || iconBacks.size() > 0 || iconUpons.size() > 0 ? true : false;
        }
    }

    /**
     * Supplies the base icon on demand. generateIcon calls it only when that icon is needed, and
     * may call it a second time on the fallback path.
     */
    public interface DrawableProvider {
        Drawable getDefaultDrawable(Context context);
    }

    interface IndexCallback {

        void onResult(int index);
    }

    /**
     * 设置icon大小，非正数时使用默认值
     */
    public static void setIconSize(int size) {
        // Affects only icons built after the call; drawables already returned keep their size.
        IconPackLoader.iconSize = size > 0 ? size : DEFAULT_ICON_SIZE;
    }
}
