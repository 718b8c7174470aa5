package com.ss.iconpack;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.squarehomepro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one drawable of an installed icon pack. With EXTRA_ICON_PACK the pack's icons
 * are shown at once; without it the installed packs are listed first. The result carries the
 * pack's package name in EXTRA_ICON_PACK and the drawable's resource name in EXTRA_ICON.
 */
public class PickIconActivity extends Activity {
	public static final String EXTRA_ICON_PACK = "com.ss.iconpack.PickIconActivity.extra.ICON_PACK";
	public static final String EXTRA_ICON = "com.ss.iconpack.PickIconActivity.extra.ICON";

	private final ArrayList<PackageInfo> packs = new ArrayList<>();
	private final ArrayList<String> icons = new ArrayList<>();
	private final Handler handler = new Handler();

	private TextView titleView;
	private ListView packList;
	private GridView iconGrid;
	private ArrayAdapter<PackageInfo> packAdapter;
	private ArrayAdapter<String> iconAdapter;

	private String iconPack;
	private Resources packResources;
	// True when the pack came from the intent, so Back leaves instead of returning to the list.
	private boolean packGiven;
	private int iconSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.pickIcon);

		titleView = findViewById(ViewIds.title);
		packList = findViewById(ViewIds.list);
		iconGrid = findViewById(ViewIds.grid);
		packList.setEmptyView(findViewById(ViewIds.empty));

		iconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		int padding = getResources().getDimensionPixelSize(DimenIds.itemPadding);
		iconGrid.setColumnWidth(iconSize + padding * 2);

		packAdapter = new ArrayAdapter<PackageInfo>(this, 0, packs) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = View.inflate(getContext(), LayoutIds.pickerItem, null);
				}
				PackageManager pm = getPackageManager();
				PackageInfo info = getItem(position);
				((ImageView) view.findViewById(ViewIds.appIcon)).setImageDrawable(info.applicationInfo.loadIcon(pm));
				((TextView) view.findViewById(ViewIds.appLabel)).setText(info.applicationInfo.loadLabel(pm));
				return view;
			}
		};
		packList.setAdapter(packAdapter);
		packList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showIcons(packs.get(position).packageName);
			}
		});

		iconAdapter = new ArrayAdapter<String>(this, 0, icons) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				ImageView imageView = (ImageView) view;
				if (imageView == null) {
					imageView = new ImageView(getContext());
					imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, iconSize));
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setBackgroundResource(R.drawable.bg_selector_rect);
				}
				imageView.setImageDrawable(loadIcon(getItem(position)));
				return imageView;
			}
		};
		iconGrid.setAdapter(iconAdapter);
		iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra(EXTRA_ICON_PACK, iconPack);
				data.putExtra(EXTRA_ICON, icons.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});

		String pack = getIntent().getStringExtra(EXTRA_ICON_PACK);
		if (pack != null) {
			packGiven = true;
			showIcons(pack);
		} else {
			showPacks();
		}
	}

	/**
	 * The pack list comes from PackageListCache, which scans the installed packages once per
	 * process.
	 */
	private void showPacks() {
		iconPack = null;
		packResources = null;
		titleView.setText(StringIds.pickIconPack);
		iconGrid.setVisibility(View.GONE);
		packList.setVisibility(View.VISIBLE);
		icons.clear();
		iconAdapter.notifyDataSetChanged();

		if (PackageListCache.isLoaded()) {
			reloadPacks();
		} else {
			// The first scan of the process; the runnable fills the list when it ends.
			PackageListCache.load(this, null, new Runnable() {
				@Override
				public void run() {
					reloadPacks();
				}
			});
		}
	}

	private void reloadPacks() {
		packs.clear();
		PackageListCache.copyInto(packs);
		packAdapter.notifyDataSetChanged();
	}

	/**
	 * The drawable names are read from the pack's xml on a worker thread; the grid fills when they
	 * are in.
	 */
	private void showIcons(final String pack) {
		try {
			PackageManager pm = getPackageManager();
			packResources = pm.getResourcesForApplication(pack);
			titleView.setText(pm.getApplicationLabel(pm.getApplicationInfo(pack, 0)));
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(this, R.string.failed, Toast.LENGTH_LONG).show();
			if (packGiven) {
				finish();
			}
			return;
		}
		iconPack = pack;
		packList.setVisibility(View.GONE);
		packList.getEmptyView().setVisibility(View.GONE);
		iconGrid.setVisibility(View.VISIBLE);
		icons.clear();
		iconAdapter.notifyDataSetChanged();

		final android.content.Context appContext = getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				final List<String> names = new ArrayList<>();
				IconPackLoader.listIconPackDrawables(appContext, pack, names);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A pack chosen later replaces this one; its names are dropped.
						if (pack.equals(iconPack)) {
							icons.clear();
							// "c:" marks a category title, which is no icon.
							for (String name : names) if (!name.startsWith("c:")) icons.add(name);
							iconAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}

	private Drawable loadIcon(String name) {
		int id = packResources.getIdentifier(name, "drawable", iconPack);
		Drawable d = id != 0 ? IconPackLoader.loadDrawable(this, packResources, id) : null;
		return d != null ? d : getResources().getDrawable(DrawableIds.defaultIcon);
	}

	@Override
	public void onBackPressed() {
		if (iconPack != null && !packGiven) {
			showPacks();
		} else {
			super.onBackPressed();
		}
	}
}
