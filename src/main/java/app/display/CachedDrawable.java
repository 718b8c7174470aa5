/*
 * Abstract drawable that draws whatever the subclass's loadDrawable returns, applying the stored
 * alpha, color filter and current bounds at draw time. The last drawable loaded for each
 * getCacheKey is kept in a static map of weak references shared by all instances. That cached
 * drawable is drawn when loadDrawable returns null. Animated subclasses get a background check on
 * each draw and a redraw scheduled through the hosting View. refreshState runs there only after
 * start has been called.
 */
package app.display;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.ss.view.Dimens;

import java.lang.ref.WeakReference;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class CachedDrawable extends Drawable {
	/**
	 * Weak values let cached drawables be collected once nothing else holds them; after that the
	 * lookup yields null and nothing is drawn.
	 */
	private static HashMap<String, WeakReference<Drawable>> drawableCache = new HashMap<String, WeakReference<Drawable>>(30);

	private int alpha = 255;
	private ColorFilter colorFilter;
	private Context appContext;
	private boolean initialized;
	
	public static interface DrawableTransformer {
		Drawable transform(Context context, Drawable source);
	}

	private Runnable invalidateRunnable = new Runnable() {
		@Override
		public void run() {
			invalidateSelf();
		}
	};

	private DrawableTransformer transformer;
	
	public CachedDrawable(Context context) {
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Walks up nested drawable callbacks until it finds a View and posts the invalidation there.
	 * Any earlier post of the same runnable is removed first, so that view has at most one
	 * pending. If no View is in the chain, nothing is scheduled.
	 */
	private void scheduleInvalidate(long delay) {
		Callback callback = getCallback();
		while (callback != null) {
			if (callback instanceof View) {
				View view = (View) callback;
				view.removeCallbacks(invalidateRunnable);
				view.postDelayed(invalidateRunnable, delay);
				break;
			} else if (callback instanceof Drawable) {
				callback = ((Drawable) callback).getCallback();
				continue;
			} else {
				break;
			}
		}
	}
	
	protected Drawable applyTransform(Context context, Drawable drawable) {
		if (transformer != null)
			return transformer.transform(context, drawable);
		else
			return drawable;
	}
	
	protected Context getAppContext() {
		return appContext;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (appContext == null)
			return;
		
		if (isAnimated()) {
			// Each draw of an animated drawable starts a fresh low-priority thread. When
			// shouldUpdate is true, the thread refreshes state (if started) and requests an
			// immediate redraw. Exceptions there are swallowed.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						if (shouldUpdate()) {
							if (initialized)
								refreshState();
							scheduleInvalidate(0);
						}
					} catch (Exception e) {
						// ignored
					}
				}
			};
			
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		
		Drawable d = loadDrawable();
		HashMap<String,WeakReference<Drawable>> c = drawableCache;
		String key = getCacheKey();
		
		// 캐시 확인
		if (d == null) {
			WeakReference<Drawable> r = c.get(key);
			if (r != null)
				d = r.get();
		} else {
			c.put(key, new WeakReference<Drawable>(d));
		}

		if (d != null) {
			d.setBounds(getBounds());
			d.setAlpha(alpha);
			d.setColorFilter(colorFilter);
			d.draw(canvas);
		}
		
		scheduleInvalidate(getFrameDelay());
	}

	protected abstract Drawable loadDrawable();
	protected abstract long getFrameDelay();
	protected abstract String getCacheKey();

	@Override
	public int getIntrinsicHeight() {
		// Falls back to a dimension resource when nothing is loaded, and the same applies to the
		// width.
		return loadDrawable() != null ? loadDrawable().getIntrinsicHeight() : appContext.getResources().getDimensionPixelSize(Dimens.popupStyleCheck);
	}

	@Override
	public int getIntrinsicWidth() {
		return loadDrawable() != null ? loadDrawable().getIntrinsicWidth() : appContext.getResources().getDimensionPixelSize(Dimens.popupStyleCheck);
	}

	@Override
	public int getOpacity() {
		return loadDrawable() != null ? loadDrawable().getOpacity() : 0;
	}

	public void setTransformer(DrawableTransformer transformer) {
		this.transformer = transformer;
	}
	
	protected abstract boolean isAnimated();
	protected abstract boolean shouldUpdate();
	protected abstract void refreshState();
	
	/**
	 * Runs refreshState only on the first call; later calls do nothing.
	 */
	public void start(Context context) {
		if (!initialized) {
			initialized = true;
			refreshState();
		}
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		this.colorFilter = cf;
	}
}
