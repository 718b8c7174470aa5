/*
 * Shows an app's calendar icon for the current day of the month. shouldUpdate fetches the pack
 * icon for today's day, passes it through the tint transform and records the day only when a
 * drawable results. loadDrawable returns that stored icon, and getFrameDelay schedules the next
 * check just after midnight.
 */
package com.ss.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.android.cts.squarehomepro.DrawableTinter;

import app.display.BitmapUtils;
import app.display.CachedDrawable;

import java.util.Calendar;

public class CalendarIconDrawable extends CachedDrawable {
	
	/**
	 * Starts at 0, which no day of month equals, so the first check always loads an icon.
	 */
	private int lastDay = 0;
	private Drawable icon;
	private ComponentName componentName;

    CalendarIconDrawable(Context context, ComponentName cn) {
        super(context);
        this.componentName = cn;
        // The pack's day icons are drawn into bitmaps, which refreshState trims.
        setTransformer(DrawableTinter.INSTANCE);
	}
    
    private int dayOfMonth() {
    	return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
    
	@Override
	protected Drawable loadDrawable() {
		return icon;
	}
	
	@Override
	protected long getFrameDelay() {
		Calendar c = Calendar.getInstance(); 
		// For example, 23:00:00.000 gives 82,800,000 ms, so the delay below is 3,600,100 ms.
		long miliseconds = c.get(Calendar.HOUR_OF_DAY) *3600000L + c.get(Calendar.MINUTE) *60000L + c.get(Calendar.SECOND) *1000L + c.get(Calendar.MILLISECOND);
		// time left until midnight, plus a small margin
		return 86400000L - miliseconds + 100;

	}

	@Override
	protected String getCacheKey() {		
		return componentName.flattenToShortString();
	}
	
	@Override 
	protected boolean isAnimated() {
		boolean animated = dayOfMonth() != lastDay;
		return animated;
	}
    
    @Override
    protected void refreshState() {
    	if (icon instanceof BitmapDrawable) {
    		icon = BitmapUtils.trimDrawable(getAppContext(), icon);
    	}
    }

	@Override
	protected boolean shouldUpdate() {
		int day = dayOfMonth();
		if (day != lastDay) {
			//update icon
			icon = IconPackLoader.getIconDrawable(getAppContext(), componentName, day);
			// On a null result lastDay is kept, so the next check retries the load.
			if ((icon = applyTransform(getAppContext(), icon)) != null) {
				lastDay = day;
				return true;
			} 
		}
		return false;
	}

}
