/*
 * Lists the installed app widget providers as a paged grid, lets the user pick one and binds it to
 * the widget id passed in the launching intent. Providers are grouped by package once in onCreate.
 * The top level lists packages, and tapping a package with several providers drills into that
 * package's list; selectedPackage tracks which list is shown and is empty at the top level. A
 * ViewPager adapter builds pages from recycled rows and item views. Each item's preview is decoded
 * by one background thread that drains a task queue, cached under soft references, and posted back
 * to the main thread through a Handler.
 */
package com.ss.widgetpicker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class PickWidgetActivity extends Activity {
	private static final boolean IS_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	/**
	 * Package names in display order, sorted by label in loadProviders; these are the top-level
	 * items.
	 */
	private final ArrayList<String> packageNames = new ArrayList<>();
	/**
	 * Providers grouped by package; every package in packageNames has a non-empty list here.
	 */
	private final HashMap<String, ArrayList<AppWidgetProviderInfo>> providersByPackage = new HashMap<>();
	/**
	 * Empty means the top-level package list. It must be non-null once onCreate has run, because
	 * getDisplayedItems and onBackPressed call length() on it.
	 */
	private String selectedPackage;
	private AppWidgetManager appWidgetManager;
	private ViewPager pager;
	private LinearLayout pageIndicator;
	/**
	 * Pager position last seen at the top level; restored when back leaves a package's list.
	 */
	private int previousPage;
	/**
	 * Pager position, including wrap-around copies; re-applied after a configuration change or
	 * recreation.
	 */
	private int currentPage;
	/**
	 * Worker draining pendingTasks; null or a dead thread means a new one must be started.
	 */
	private Thread taskThread;

	/**
	 * Pages removed by destroyItem, reused by buildPage.
	 */
	private LinkedList<LinearLayout> recycledPages = new LinkedList<>();
	/**
	 * Soft references let memory pressure drop previews; buildPage then sees null and queues a
	 * reload. The worker and the main thread both use this map, so they lock on it.
	 */
	private HashMap<AppWidgetProviderInfo, SoftReference<Drawable>> previewCache = new HashMap<>();

	/**
	 * Created during construction on the main thread, so posted preview updates run there.
	 */
	private Handler handler = new Handler();

	/**
	 * Item views detached from recycled pages, reused by obtainView.
	 */
	private LinkedList<View> recycledViews = new LinkedList<>();
	/**
	 * Preview loads waiting for the worker; guarded by the activity's own lock.
	 */
	private LinkedList<Runnable> pendingTasks = new LinkedList<>();

	/**
	 * The same holder's task is never queued twice. The add and the worker check share one lock,
	 * so a task added while the worker is exiting still gets a new worker.
	 */
	private void enqueueTask(Runnable r) {
		synchronized(this) {
			if(!pendingTasks.contains(r)) {
				pendingTasks.add(r);
				startTaskThread();
			}
		}
	}
	
	/**
	 * Whole cells that fit the screen width, e.g. 1080 px over 270 px cells gives 4.
	 */
	private int getColumnCount() {
		return getResources().getDisplayMetrics().widthPixels / getResources().getDimensionPixelSize(DimenIds.cellWidth);
	}
	
	/**
	 * Strings (package names) at the top level, AppWidgetProviderInfo inside a package; buildPage
	 * and the click listener tell items apart by this type.
	 */
	private List<?> getDisplayedItems() {
		return selectedPackage.length() == 0 ? packageNames : providersByPackage.get(selectedPackage);
	}
	
	// Maps the pager position to a page index; with several pages the first and last positions are wrap-around copies.
	private int getPrevPosition(int pageCount) {
		int result = pager.getCurrentItem();
		if(result >= 0) {
			if(pageCount > 1) {
				PagerAdapter adapter = pager.getAdapter();
				if(adapter == null) {
					// With no adapter there is no page, so -1 is returned.
					return -1;
				}
				int size = adapter.getCount();
				// The adapter count is pageCount+2, so size-3 is the last real page. E.g. with 3
				// pages (size 5): position 0 gives 2, position 4 gives 0, and position 2 gives 1.
				if(result == 0) {
					result = size - 3;
				} else if(result == size - 1) {
					result = 0;
				} else {
					result--;
				}
			}
		}
		return result;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint({"NewApi", "SetTextI18n"})
	private LinearLayout buildPage(int position) {
		final int rowCount = getRowCount();
		final int columnCount = getColumnCount();
		
		LinearLayout page;
		
		// Reuse a recycled page if one is available, then grow or trim its rows to the current
		// rowCount, which can differ after rotation.
		if(recycledPages.size() == 0) {
			page = new LinearLayout(this);
			page.setOrientation(LinearLayout.VERTICAL);
			for(int rowNum = 0; rowNum < rowCount; rowNum++) {
				LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				page.addView(row, new LinearLayout.LayoutParams(-1, -1, 1));
			}
		} else {
			page = recycledPages.removeFirst();
			
			while(page.getChildCount() < rowCount) {
				LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				page.addView(row, new LinearLayout.LayoutParams(-1, -1, 1));
			}
			
			while(page.getChildCount() > rowCount) {
				page.removeViewAt(0);
			}
		}
		
		int column = 0;
		int rowIndex = 0;
		LinearLayout row = null;
		
		List<?> displayed = getDisplayedItems();
		
        // Page p covers indices [p*step, min(total, (p+1)*step)). E.g. with 3 rows, 4 columns and
        // 30 items, page 2 shows items 24 to 29.
        int step = rowCount * columnCount;
        int total = displayed.size();
        int s = step * position;
        int e = Math.min(total, s + step);
		
		for(int index = s; index < e; index++) {
			View item = obtainView();
			
			row = (LinearLayout)page.getChildAt(rowIndex);
			
            // A recycled item keeps the params from its previous row; a new item gets an
            // equal-weight share.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)item.getLayoutParams();
			if(params == null) {
                params = new LinearLayout.LayoutParams(-1, -1, 1);
			}
			
			row.addView(item, params);
			
			// Items fill a row left to right, then move on to the next row after columnCount
			// items.
			column++;
			if(column >= columnCount) {
				column = 0;
				rowIndex++;
			}

			Object data = displayed.get(index);
			
			WidgetViewHolder holder = (WidgetViewHolder)item.getTag();
			// Index into getDisplayedItems, read by the click listener.
			holder.position = index;
			
			// A package with several providers shows as a folder: its app icon scaled to iconSize,
			// its app label and the provider count. info is left null, so no preview load runs for
			// it.
			if(data instanceof String) {
				if(providersByPackage.get(data).size() > 1) {
					try {
						holder.count.setText(Integer.toString(providersByPackage.get(data).size()));
						
						PackageManager pm = getPackageManager();
						PackageInfo pkg = pm.getPackageInfo((String)data, 0);
						try {
							 Drawable drawable = pkg.applicationInfo.loadIcon(pm);
							 if(drawable instanceof BitmapDrawable) {
								 int dim = getApplicationContext().getResources().getDimensionPixelSize(DimenIds.iconSize);
								 Bitmap icon = Bitmap.createScaledBitmap(((BitmapDrawable)drawable).getBitmap(), dim, dim, false);
								 drawable = new BitmapDrawable(getResources(), icon);
							 }
							 holder.icon.setImageDrawable(drawable);
						} catch(OutOfMemoryError oom) {
							oom.printStackTrace();
							holder.icon.setImageDrawable(null);
						}
						holder.label.setText(pkg.applicationInfo.loadLabel(pm));
					} catch(PackageManager.NameNotFoundException ex) {
						holder.icon.setImageResource(DrawableIds.defaultIcon);
						holder.label.setText((String)data);
						ex.printStackTrace();
					}
					holder.info = null;
					continue;
				}
				// A package with one provider is shown as that provider directly.
				data = providersByPackage.get(data).get(0);
			}
			
			// Clears a count left over from an earlier use of this recycled view.
			holder.count.setText("");
			holder.info = (AppWidgetProviderInfo)data;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.label.setText(holder.info.loadLabel(getPackageManager()));
            } else {
				holder.label.setText(holder.info.label);
			}
			Drawable drawable = null;
			// Use the cached preview if its soft reference still holds it; otherwise show nothing
			// and queue a load that fills the icon later.
			synchronized(previewCache) {
				if(previewCache.containsKey(holder.info)) {
					drawable = previewCache.get(holder.info).get();
				}
			}
			// Stops a fade-in left running from an earlier binding of this recycled view.
			holder.icon.clearAnimation();
			holder.icon.setImageDrawable(drawable);
			if(drawable == null) {
				enqueueTask(holder.loadPreviewTask);
			}
		}
		
		return page;
	}
	
	@SuppressLint({"InflateParams", "NewApi"})
	private View obtainView() {
		View item;
		
		if(recycledViews.size() > 0) {
			item = recycledViews.removeFirst();
		} else {
			item = View.inflate(this, LayoutIds.widgetItem, null);
			item.setFocusable(true);
			
			WidgetViewHolder holder = new WidgetViewHolder();
			holder.icon = (ImageView)item.findViewById(ViewIds.icon);
			holder.label = (TextView)item.findViewById(ViewIds.label);
			holder.count = (TextView)item.findViewById(ViewIds.count);
			
			// A 300 ms fade played when a preview arrives.
			holder.fadeIn = new AlphaAnimation(0f, 1);
			holder.fadeIn.setDuration(300);
			
			item.setTag(holder);
			
			item.setOnClickListener(holder.clickListener);
		}
		
		return item;
	}
	
	private int getPageCount() {
		// Always at least 1, even for an empty list. E.g. with 12 per page, 0 or 12 items give 1
		// page and 13 items give 2.
		return Math.max(0, getDisplayedItems().size() - 1) / (getRowCount() * getColumnCount()) + 1;
	}
	
	private int getRowCount() {
		// Whole cells that fit the screen height.
		return getResources().getDisplayMetrics().heightPixels / getResources().getDimensionPixelSize(DimenIds.cellHeight);
	}
	
	@SuppressLint("NewApi")
	private void loadProviders() {
		List<AppWidgetProviderInfo> providers;
		// On Lollipop and later, providers are collected from each user profile, so widgets from
		// other profiles are included.
		if(IS_LOLLIPOP) {
			providers = new LinkedList<>();
			AppWidgetManager awm = AppWidgetManager.getInstance(this);
			for(UserHandle profile : getUserProfiles3(this)) {
				providers.addAll(awm.getInstalledProvidersForProfile(profile));
			}
		} else {
			providers = AppWidgetManager.getInstance(this).getInstalledProviders();
		} 
		for(AppWidgetProviderInfo info : providers) {
			String packageName = info.provider.getPackageName();
			// Providers from packages with this prefix are left out.
			if (packageName != null && packageName.startsWith("com.huawei.android.totemweather")) {
				continue;
			}
			// A package's first provider registers it, which keeps packageNames and
			// providersByPackage in step.
			if(!providersByPackage.containsKey(packageName)) {
				packageNames.add(packageName);
				providersByPackage.put(packageName, new ArrayList<>());
			}
			providersByPackage.get(packageName).add(info);
		}
		
		final PackageManager pm = getPackageManager();
		final Collator collator = Collator.getInstance();
		
		// Sorts by the label the grid will show: the provider label for a single-provider package,
		// or the app label otherwise. The Collator gives locale-aware order.
		Collections.sort(packageNames, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return collator.compare(labelFor(lhs), labelFor(rhs));
			}
			
			@SuppressLint("NewApi")
			private String labelFor(String packageName) {
				ArrayList<AppWidgetProviderInfo> infos = providersByPackage.get(packageName);
				if(infos.size() == 1) {
					AppWidgetProviderInfo info = infos.get(0);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						return info.loadLabel(pm);
					} else {
						return info.label;	
					}
				} else {
					try {
						return pm.getPackageInfo(packageName, 0).applicationInfo.loadLabel(pm).toString();
					} catch(PackageManager.NameNotFoundException e) {
						// A package that cannot be resolved sorts with an empty label.
						return "";
					}
				}
			}
		});
	}
	
	/**
	 * Detaches every item from every row, releasing each one's preview work. The empty rows stay
	 * in the page for reuse.
	 */
	private void recyclePage(LinearLayout page) {
		for(int rowIndex = 0; rowIndex < page.getChildCount(); rowIndex++) {
			LinearLayout row = (LinearLayout)page.getChildAt(rowIndex);
			for(int columnIndex = row.getChildCount() - 1; columnIndex >= 0; columnIndex--) {
				View item = row.getChildAt(columnIndex);
				row.removeViewAt(columnIndex);
				recycleView(item);
			}
		}
		recycledPages.add(page);
	}
	
	private void recycleView(View item) {
		((WidgetViewHolder)item.getTag()).release();
		recycledViews.add(item);
	}
	
	/**
	 * Called under the activity lock from enqueueTask.
	 */
	private void startTaskThread() {
		if(taskThread == null || !taskThread.isAlive()) {
			taskThread = new Thread() {
				@Override
				public void run() {
					while(true) {
						Runnable task;
						// The next task is taken under the lock but run outside it, so enqueue and
						// dequeue are not blocked while a bitmap decodes.
						synchronized(PickWidgetActivity.this) {
							// Stops if this thread is no longer the recorded worker.
							if(taskThread != this) {
								return;
							}
							if(pendingTasks.size() == 0) {
								// An empty queue ends the worker; clearing the field lets
								// startTaskThread create a new one.
								taskThread = null;
								return;
							}
							task = takeNextTask();
						}
						task.run();
					}
				}
			};
			taskThread.start();
		}
	}
	
	/**
	 * Returns false when the user must grant permission; the click listener then opens the system
	 * bind dialog. On Lollipop and later, the provider's own user profile is passed.
	 */
	private boolean bindWidget(AppWidgetProviderInfo info, int id) {
		if(IS_LOLLIPOP) {
			return appWidgetManager.bindAppWidgetIdIfAllowed(id, info.getProfile(), info.provider, null);
		} else {
			return appWidgetManager.bindAppWidgetIdIfAllowed(id, info.provider);
		}
	}
	
	/**
	 * Removes a task that is still queued; a task the worker has already taken still runs.
	 */
	private void dequeueTask(Runnable r) {
		synchronized(this) {
			pendingTasks.remove(r);
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint({"NewApi", "SetTextI18n"})
	private PagerAdapter createAdapter() {
		final int pageCount = getPageCount();
		
		pageIndicator.removeAllViews();
		for(int i = 0; i < pageCount; i++) {
			TextView text = new TextView(this);
			text.setTextColor(0xffffffff);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenIds.textSize));
			// Horizontal padding is a quarter of the text size.
			int pad = (int)text.getTextSize() / 4;
			text.setPadding(pad, 0, pad, 0);
            text.setText(Integer.toString(i+1));
			// Only the first number starts highlighted; onPageSelected moves the highlight.
			if(i != 0) {
				text.setAlpha(0.5f);
			}
			pageIndicator.addView(text);
		}
		
		PagerAdapter adapter = new PagerAdapter() {
			// With several pages, an extra page at each end allows endless scrolling.
			@Override
			public int getCount() {
				return pageCount > 1 ? pageCount+2 : pageCount;
			}
			
			@Override
			public boolean isViewFromObject(View view, Object data) {
				// Each page view is itself the key object returned by instantiateItem.
				return view.equals(data);
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				LinearLayout page;
				
				if(pageCount > 1) {
					// Position 0 shows the last page, the final position shows the first, and
					// other positions shift by one. E.g. with 3 pages, positions 0 to 4 show pages
					// 2, 0, 1, 2, 0.
					if(position == 0) {
						page = buildPage(getPageCount()-1);
					} else if(position == getCount()-1) {
						page = buildPage(0);
					} else {
						page = buildPage(position-1);
					}
				} else {
					page = buildPage(position);
				}
				
				if(page != null) {
					container.addView(page, -1, -1);
				}
				
				return page;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object data) {
				// Removed pages go back to the page pool and their items to the view pool.
				LinearLayout page = (LinearLayout)data;
				container.removeView(page);
				recyclePage(page);
			}
		};
		
		return adapter;
	}
	
	private Runnable takeNextTask() {
		synchronized(this) {
			// The caller has already checked, under the same lock, that the queue is not empty.
			// Tasks run first in, first out.
			return pendingTasks.removeFirst();
		}
	}
	
	@SuppressLint("NewApi")
	public List<UserHandle> getUserProfiles3(Context context) {
		return ((UserManager)context.getSystemService(Context.USER_SERVICE)).getUserProfiles();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RequestCodes.pickWidget) {
			int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			
			AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
			if(info != null) {
				Intent result = new Intent();
				result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Inside a package, back returns to the top-level list at the page last shown there; at
		// the top level it closes the activity.
		if(selectedPackage.length() > 0) {
			selectedPackage = "";
			pager.setAdapter(createAdapter());
			pager.setCurrentItem(previousPage);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Row and column counts depend on screen size, so the adapter is rebuilt and currentPage
		// is re-applied.
		pager.setAdapter(createAdapter());
		pager.setCurrentItem(currentPage);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint({"NewApi"})
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// bindAppWidgetIdIfAllowed, which bindWidget uses, needs Jelly Bean, so older systems
		// close at once.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			finish();
		} else {
			appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			
			// Providers must be loaded before getPageCount and createAdapter are used.
			loadProviders();
			
			if(savedInstanceState != null) {
				// Keys match those written in onSaveInstanceState.
				selectedPackage = savedInstanceState.getString("providerName", "");
				previousPage = savedInstanceState.getInt("previousPage");
				currentPage = savedInstanceState.getInt("currentPage");
			} else {
				selectedPackage = "";
				// With wrap-around copies, position 1 is the first real page.
				if(getPageCount() > 1) {
					previousPage = 1;
					currentPage = 1;
				} else {
					previousPage = 0;
					currentPage = 0;
				}
			}
			
			setContentView(LayoutIds.pickerLayout);
			
			if(getIntent().hasExtra("com.ss.widgetpicker.extra.BACKGROUND_COLOR")) {
				// An optional extra sets the background color.
				findViewById(ViewIds.background).setBackgroundColor(getIntent().getIntExtra("com.ss.widgetpicker.extra.BACKGROUND_COLOR", 0));
			}
			
			// The activity's own title bar is hidden when asked or when an action bar already
			// exists.
			if(getIntent().getBooleanExtra("com.ss.widgetpicker.extra.HIDE_TITLE", false) || getActionBar() != null) {
				findViewById(ViewIds.titleBar).setVisibility(View.GONE);
			}
			
			pager = (ViewPager)findViewById(ViewIds.pager);
			
			pageIndicator = (LinearLayout)findViewById(ViewIds.pageIndicator);
			
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					final int pageCount = getPageCount();
					// When scrolling settles, jump without animation from a copy to the real page
					// it shows: getPrevPosition gives the page index and +1 gives its real
					// position. E.g. with 3 pages, settling on position 4 gives page 0, so
					// position 1.
					if(state == 0) {
						if(pageCount <= 1) {
							return;
						}
						pager.setCurrentItem(getPrevPosition(pageCount) + 1, false);
					} else if(state == 1) {
						if(pageCount <= 1) {
							return;
						}
						// When a drag starts on a copy, move first to its real twin so the swipe
						// can continue either way.
						if(pager.getCurrentItem() == 0) {
							pager.setCurrentItem(pager.getAdapter().getCount() - 2, false);
						} else if(pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
							pager.setCurrentItem(1, false);
						}
					}
				}
				
				@Override
				public void onPageSelected(int position) {
					// Highlights the indicator for the real page index. previousPage is recorded
					// only at the top level.
					int pos = getPrevPosition(getPageCount());
					for(int i = 0; i < pageIndicator.getChildCount(); i++) {
						pageIndicator.getChildAt(i).setAlpha(i == pos ? 1.0f : 0.5f);
					}
					if(selectedPackage.length() == 0) {
						previousPage = position;
					}
					currentPage = position;
				}
			});
			
			pager.setAdapter(createAdapter());
			
			pager.setCurrentItem(currentPage);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("providerName", selectedPackage);
		outState.putInt("previousPage", previousPage);
		outState.putInt("currentPage", currentPage);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Per-item state kept in the view's tag. Its runnables are created once per holder, so one
	 * loadPreviewTask instance stands for that holder in the queue.
	 */
	private class WidgetViewHolder {
		ImageView icon;
		TextView label;
		TextView count;
		/**
		 * Index into getDisplayedItems, set by buildPage.
		 */
		int position;
		
		AlphaAnimation fadeIn;
		
		Drawable drawable;
		
		/**
		 * Null for a package folder, which makes loadPreviewTask do nothing.
		 */
		AppWidgetProviderInfo info;
		
		Runnable loadPreviewTask = new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// Copied into a local so the whole load uses one value even if the main thread
				// rebinds the holder meanwhile.
				final AppWidgetProviderInfo info = WidgetViewHolder.this.info;
				if(info == null) {
					return;
				}
				try {
					int cellWidth = getResources().getDimensionPixelSize(DimenIds.cellWidth);
					Resources res = getPackageManager().getResourcesForApplication(info.provider.getPackageName());
					
					Drawable drawable = null;
					
					try {
						if(info.previewImage != 0) {
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inJustDecodeBounds = true;
							BitmapFactory.decodeResource(res, info.previewImage, opts);
							// The first decode reads bounds only. The sample size is the whole
							// ratio of preview width to cell width, e.g. a 900 px preview over 270
							// px cells gives 3. Ratios below 1 become 1.
							int sampleSize = Math.max(1, opts.outWidth / cellWidth);
							opts.inJustDecodeBounds = false;
							opts.inSampleSize = sampleSize;
							opts.inPurgeable = true;
							opts.inDither = false;
							
							Bitmap preview = BitmapFactory.decodeResource(res, info.previewImage, opts);
							if(preview != null) {
								drawable = new BitmapDrawable(getResources(), preview);
							}
						}
					} catch(Exception | OutOfMemoryError ex) {
						ex.printStackTrace();
					}
					
					// Falls back to the provider's icon, then to the app icon.
					if(drawable == null) {
						try {
							drawable = res.getDrawable(info.icon);
						} catch(Exception | OutOfMemoryError ex) {
							ex.printStackTrace();
						}
					}
					
					if(drawable == null) {
						try {
							drawable = getPackageManager().getApplicationIcon(info.provider.getPackageName());
						} catch(Exception | OutOfMemoryError ex) {
							ex.printStackTrace();
						}
					}

					if (drawable != null) {
						// Adds the user-profile badge in the top-right corner, sized to a third of
						// iconSize.
						if (IS_LOLLIPOP) {
							int height = getResources().getDimensionPixelSize(DimenIds.iconSize) / 3;
							Rect badgeLocation = new Rect(drawable.getIntrinsicWidth() - height, 0,
									drawable.getIntrinsicWidth(), height);
							drawable = getPackageManager().getUserBadgedDrawableForDensity(drawable,
									info.getProfile(), badgeLocation, 0);
						}
						WidgetViewHolder.this.drawable = drawable;
						// Cache first, then post the display to the main thread.
						synchronized(getActivity().previewCache) {
							getActivity().previewCache.put(info, new SoftReference<>(WidgetViewHolder.this.drawable));
						}
						handler.post(showPreviewTask);
					}
				} catch(PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		};
		
		Runnable showPreviewTask = new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread and looks up the cache by the holder's current info, so
				// it shows the provider the view is bound to now. It does nothing if the soft
				// reference was cleared.
				Drawable drawable = null;
				synchronized(previewCache) {
					if(previewCache.containsKey(info)) {
						drawable = previewCache.get(info).get();
					}
				}
				if(drawable != null) {
					WidgetViewHolder.this.drawable = null;
					icon.setImageDrawable(drawable);
					icon.startAnimation(fadeIn);
				}
			}
		};
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// A folder click switches to that package's providers and jumps to position 1, the
				// first real page when copies exist.
				Object data = getDisplayedItems().get(position);
				if(data instanceof String && providersByPackage.get(data).size() > 1) {
					selectedPackage = (String)data;
					pager.setAdapter(createAdapter());
					if(pager.getAdapter().getCount() > 1) {
						pager.setCurrentItem(1);
					}
				} else {
					Bundle extras = getIntent().getExtras();
					// Without a widget id in the launching intent nothing can be bound, so the
					// click is ignored.
					if(extras == null || !extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
						return;
					}
					
					ArrayList<AppWidgetProviderInfo> infos;
					int index;
					// At the top level a tapped item is a single-provider package, so its only
					// provider is used; inside a package the position indexes that package's list.
					if(selectedPackage.length() == 0) {
						infos = providersByPackage.get(packageNames.get(position));
						index = 0;
					} else {
						infos = providersByPackage.get(selectedPackage);
						index = position;
					}
					final AppWidgetProviderInfo info = infos.get(index);
					
					final int id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

					// Binds directly if allowed; otherwise asks the system dialog, whose outcome
					// arrives in onActivityResult.
					if(bindWidget(info, id)) {
						Intent result = new Intent();
						result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
						setResult(RESULT_OK, result);
						finish();
					} else {
						Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
						startActivityForResult(intent, RequestCodes.pickWidget);
					}
				}
			}
		};
		
		void release() {
			// Called when the view is recycled, so stale preview work does not reach the reused
			// view.
			handler.removeCallbacks(showPreviewTask);
			dequeueTask(loadPreviewTask);
		}
		
		final PickWidgetActivity getActivity() {
			// Gives the runnables the outer activity, for access to the preview cache.
			return PickWidgetActivity.this;
		}
	}
}
