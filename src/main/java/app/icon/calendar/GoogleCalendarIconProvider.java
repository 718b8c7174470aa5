/*
 * Calendar icon provider for activities that declare their per-day icon array under the meta-data
 * key returned by getMetaDataKey.
 */
package app.icon.calendar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;

public class GoogleCalendarIconProvider extends CalendarIconProvider {
    public GoogleCalendarIconProvider(Context context, ComponentName cname, int dpi) {
        super(context, cname, dpi);
    }

    /**
     * Tests an activity for that key before a provider is built; absent meta-data means false.
     */
    public static boolean hasDynamicIconMeta(ActivityInfo ai) {
        return ai.metaData != null
                && ai.metaData.containsKey("com.google.android.calendar.dynamic_icons");
    }

    @Override
    protected String getMetaDataKey() {
        return "com.google.android.calendar.dynamic_icons";
    }
}
