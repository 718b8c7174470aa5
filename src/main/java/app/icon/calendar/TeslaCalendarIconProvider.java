/*
 * Calendar icon provider for activities that list their per-day icon array under the meta-data key
 * returned by getMetaDataKey.
 */
package app.icon.calendar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;

public class TeslaCalendarIconProvider extends CalendarIconProvider {
    public TeslaCalendarIconProvider(Context context, ComponentName cname, int dpi) {
        super(context, cname, dpi);
    }

    /**
     * Tests an activity for that key before a provider is built; absent meta-data means false.
     */
    public static boolean hasDynamicIconMeta(ActivityInfo ai) {
        return ai.metaData != null
                && ai.metaData.containsKey("com.teslacoilsw.launcher.calendarIconArray");
    }

    @Override
    protected String getMetaDataKey() {
        return "com.teslacoilsw.launcher.calendarIconArray";
    }
}
