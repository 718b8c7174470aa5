/*
 * Supplies a launcher icon for a calendar activity that changes with the day of the month. On a
 * new day, shouldUpdate reloads the icon from an integer-array resource named in the activity's
 * meta-data under the subclass's getMetaDataKey, falling back to the activity's ordinary icon.
 * refreshState trims its transparent border and loadDrawable hands out the result. getFrameDelay
 * schedules the next check just after local midnight, and lastDay records which day the held icon
 * belongs to.
 */
package app.icon.calendar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;

import app.display.BitmapUtils;
import app.display.CachedDrawable;

public abstract class CalendarIconProvider extends CachedDrawable {
    private ComponentName activity;
    private int density;

    private Drawable cachedIcon;

    /**
     * Zero never matches a real day of month, so the first shouldUpdate always tries to load an
     * icon.
     */
    private int lastDay = 0;

    public CalendarIconProvider(Context context, ComponentName cname, int dpi) {
        super(context);
        activity = cname;
        density = dpi;
    }

    private int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    private Drawable loadIcon(Context context, int dayOfMonth) {
        try {
            Bundle metaData = context.getPackageManager().
                    getActivityInfo(activity, PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                String prefix = getMetaDataKey();
                int arrayId = metaData.getInt(prefix, 0);
                if (arrayId > 0) {
                    Resources res = context.getPackageManager().
                            getResourcesForApplication(activity.getPackageName());
                    TypedArray icons = res.obtainTypedArray(arrayId);
                    // The array is indexed from zero, so day 1 reads entry 0 and day 31 entry 30;
                    // a missing entry yields 0 and leads to the fallback icon.
                    int iconId = icons.getResourceId(dayOfMonth - 1, 0);
                    icons.recycle();

                    if (iconId > 0) {
                        try {
                            Drawable d;
                            // Uses the density-aware resource lookup the running platform offers,
                            // so the icon matches the requested dpi where possible.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                d = res.getDrawableForDensity(iconId, density, null);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                d = res.getDrawableForDensity(iconId, density);
                            } else {
                                d = res.getDrawable(iconId);
                            }
                            return applyTransform(context, d);
                        } catch (Exception e) {
                            // fall back to the activity icon
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the activity icon
        }

        try {
            return context.getPackageManager().getActivityIcon(activity);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected Drawable loadDrawable() {
        return cachedIcon;
    }

    @Override
    protected long getFrameDelay() {
        Calendar c = Calendar.getInstance();
        long todayStart = (c.get(Calendar.HOUR_OF_DAY) * 3600
                + c.get(Calendar.MINUTE) * 60
                + c.get(Calendar.SECOND)) * 1000
                + c.get(Calendar.MILLISECOND);

        long nextDayStart = 24 * 3600 * 1000;
        // At 23:00:00.000 the elapsed time is 82,800,000 ms, so the delay is 3,600,100 ms; the
        // extra 100 ms puts the next check after the date has rolled over.
        return (nextDayStart - todayStart) + 100;
    }

    @Override
    protected String getCacheKey() {
        return activity.flattenToShortString();
    }

    @Override
    protected boolean isAnimated() {
        return getDayOfMonth() != lastDay;
    }

    @Override
    protected void refreshState() {
        // Bitmap icons are trimmed directly; any other drawable is rasterised first, then its
        // transparent border is cut away.
        if (cachedIcon instanceof BitmapDrawable) {
            cachedIcon = BitmapUtils.trimDrawable(getAppContext(), cachedIcon);
        } else if (cachedIcon != null) {
            Bitmap b = BitmapUtils.toBitmap(cachedIcon);
            cachedIcon = new BitmapDrawable(getAppContext().getResources(),
                    BitmapUtils.trimTransparentBorder(b));
        }
    }

    @Override
    protected boolean shouldUpdate() {
        int day = getDayOfMonth();
        if (day != lastDay) {
            Drawable updated = loadIcon(getAppContext(), day);
            // The field is overwritten even with null, but lastDay only advances on success, so a
            // failed load is retried on the next call.
            cachedIcon = updated;
            if (updated != null) {
                lastDay = day;
                return true;
            }
        }
        return false;
    }

    protected abstract String getMetaDataKey();
}
