/*
 * Shows the image files in the "images" subdirectory from UiUtils.getSubDir as a grid of square
 * thumbnails inside PickImageActivity, where the user can pick one, add one through a content
 * picker, import a folder, crop one, or delete several in a multi-select mode. onCreate starts
 * scanImages, whose task lists and sorts the file names into allNames. applyFilter then copies the
 * names that match the activity's search field into visibleNames, which backs the grid adapter, so
 * adapter positions and visibleNames indices line up. Thumbnails load through a task queue and are
 * kept in a soft-reference cache keyed by file name. Selection mode is the grid's
 * CHOICE_MODE_MULTIPLE, read back from the view, so it can only be checked while the view exists.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.view.FloatingButton;
import com.ss.view.TipLayout;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.display.DisplayUtils;
import app.display.TaskQueue;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ImageGridFragment extends Fragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Null in normal use. When newInstance sets it, the scan lists no files, long-click and the
	 * options menu are off, and sortNames uses natural String order.
	 */
	private String theme;
	/**
	 * Every scanned file name, in the current sort order. Only the scan task's run step replaces
	 * its contents, and the sort menu items re-sort it in place.
	 */
	private ArrayList<String> allNames = new ArrayList<>();
	/**
	 * Backing list of the grid adapter, rebuilt by applyFilter. It may begin with a null entry for
	 * the clear item.
	 */
	private ArrayList<String> visibleNames = new ArrayList<>();
	/**
	 * Thumbnails keyed by file name. The soft references can be cleared under memory pressure, so
	 * a hit may still yield null, and getView then falls back to the loader.
	 */
	private HashMap<String, SoftReference<Drawable>> drawableCache = new HashMap<>();
	private TaskQueue loader;
	/**
	 * Starts as the dp100 dimension in onCreate, then onCreateView overwrites it with the computed
	 * cell width.
	 */
	private int thumbSize;
	/**
	 * 0 sorts by name ignoring case, 1 newest modification first, 2 smallest file first. It is
	 * persisted under "ImageGridFragment.SORT_BY".
	 */
	private int sortMode = 0;
	/**
	 * The most recent scan. Each scanImages call replaces it, and a task that finds itself no
	 * longer here drops its results.
	 */
	private TaskQueue.Task scanTask;

	public ImageGridFragment() {
		// Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);
	}

	private void showPressHoldTip() {
		GridView grid = (GridView) getView();
		Intent intent = getActivity().getIntent();
		boolean needManageMode = intent.getBooleanExtra(
				"PickImageActivity.extra.EXTRA_CLEAR_MENU_ON",
				false);
		View anchor = null;
		// Chooses which visible child the tip points at. With no suitable child, no tip is shown.
		if (needManageMode) {
			// Clear item is always a transparent image, so use next item as anchor.
			if (grid.getChildCount() > 1) {
				anchor = grid.getChildAt(1);
			}
		} else if (grid.getChildCount() > 0) {
			anchor = grid.getChildAt(0);
		}
		if (anchor != null) {
			CommonUtils.showTip(getActivity(), 5, anchor,
					R.string.tip_press_n_hold_image,
					true, null, new LongClickAdapter(this, anchor), 3);
		}
	}

	/**
	 * Passes the theme through arguments so that onCreate can read it back after the fragment is
	 * recreated.
	 */
	static ImageGridFragment newInstance(String theme) {
		ImageGridFragment fragment = new ImageGridFragment();
		Bundle args = new Bundle();
		args.putString("theme", theme);
		fragment.setArguments(args);
		return fragment;
	}

	private void sortNames(ArrayList<String> names) {
		// The comparator reads sortMode and file attributes from disk. Theme mode falls back to
		// plain lexicographic order.
		if (theme == null) {
			Collections.sort(names, fileComparator);
		} else {
			Collections.sort(names);
		}
	}

	private void updateActionButton() {
		FloatingButton fab = (FloatingButton) getActivity().findViewById(R.id.btnFirst);
		int iconResId, textResId, colorResId;
		// The floating button doubles as delete in selection mode and as add otherwise.
		// onActionButtonClick branches on the same test.
		if (isSelectionMode()) {
			colorResId = R.color.btn_warning;
			iconResId = R.drawable.ic_delete;
			textResId = R.string.delete;
		} else {
			colorResId = R.color.btn_normal;
			iconResId = R.drawable.ic_add;
			textResId = R.string.add;
		}
		fab.setButtonColor(getResources().getColor(colorResId));
		fab.setImageResource(iconResId);
		fab.setContentDescription(getString(textResId));
	}

	@SuppressLint("RtlHardcoded")
	private void applyFilter() {
		// The clear item is inserted first, so it stays at position 0 whatever the query is.
		visibleNames.clear();
		Intent intent = getActivity().getIntent();
		if (intent.getBooleanExtra("PickImageActivity.extra.EXTRA_CLEAR_MENU_ON", false)) {
			visibleNames.add(null);
		}
		String query = ((PickImageActivity) getActivity())
				.getSearchField().getText().toString();
		// An empty query shows everything. Otherwise, for example, the query "cat" keeps "Cat.png"
		// and "bobcat.jpg", because the match ignores case.
		if (TextUtils.isEmpty(query)) {
			visibleNames.addAll(allNames);
		} else {
			for (int i = 0; i < allNames.size(); ++i) {
				String name = allNames.get(i);
				if (CommonUtils.containsIgnoreCase(name, query)) {
					visibleNames.add(name);
				}
			}
		}

		// The view may not exist yet, for instance when the scan finishes before onCreateView. The
		// list is still updated for the adapter to pick up later.
		GridView grid = (GridView) getView();
		if (grid != null) {
			((ArrayAdapter) grid.getAdapter()).notifyDataSetChanged();
			grid.post(new ReloadTask(this));
		}
	}

	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// A new filter changes which names sit at which positions, so checked positions would
			// point at different files. Selection is therefore dropped first.
			if (isSelectionMode()) {
				exitSelectionMode();
			}
			applyFilter();
		}
	};


	private void scanImages () {
		// execute collects and sorts names into the task's own list, and run publishes them to
		// allNames. Keeping them apart means allNames is never half-filled.
		scanTask = new TaskQueue.Task() {
			ArrayList<String> names = new ArrayList<>();
			@Override
			public void execute() {
				String[] files = null;
				if (theme == null) {
					files = UiUtils.getSubDir(getActivity(), "images").list();
				}
				names.clear();
				if (files != null) {
					// Checking scanTask inside the loop stops work early once a newer scan or
					// onDestroyView has replaced this task.
					for (int i = 0; i < files.length && scanTask == this; ++i) {
						names.add(files[i]);
					}
					if (scanTask == this) {
						sortNames(names);
					}
				}
			}

			@Override
			public void run() {
				// Only the current scan may publish. It clears scanTask so that onDestroyView has
				// nothing left to remove.
				if (scanTask == this) {
					scanTask = null;
					allNames.clear();
					allNames.addAll(names);
					try {
						applyFilter();
					} catch (Exception e) {
						// The view may already be gone.
					}
				}
			}
		};
		AppSettings2.getInstance(getActivity()).getTaskQueue().add(scanTask);
	}

	private void importImages(Uri uri) {
		final androidx.documentfile.provider.DocumentFile src = androidx.documentfile.provider.DocumentFile.fromTreeUri(getActivity(), uri);
		final Activity activity = getActivity();
		// Only a directory tree starts an import. Any other URI is silently ignored.
		if (src.isDirectory()) {
			// Reset before each import, because onDialogCancel sets it and it would otherwise stop
			// every later import at once.
			importCancelled = false;
			CommonUtils.showProgressDialog(getActivity(), 1, R.string.wait_please,
					R.string.importing, new CommonUtils.ProgressListener() {
						private void rescan() {
							scanImages();
						}
						@Override
						public void onBackgroundTask(ProgressDialog progressDialog) {
							androidx.documentfile.provider.DocumentFile[] files = src.listFiles();
							if (files != null) {
								progressDialog.setMax(files.length);
								File dstRoot = UiUtils.getSubDir(activity, "images");
								ContentResolver cr = activity.getContentResolver();
								for (int i = 0; i < files.length && !importCancelled; ++i) {
									androidx.documentfile.provider.DocumentFile df = files[i];
									if (isImageFile(df)) {
										try {
											File target = CommonUtils.uniqueFile(childOf(dstRoot, df.getName()), false);
											CommonUtils.copyStream(cr.openInputStream(df.getUri()), target);
											target.setLastModified(System.currentTimeMillis());
										} catch (Exception e) {
											// Ignore
										}

									}
									// Progress advances for every entry, images or not, so the bar
									// reaches files.length when the loop completes.
									progressDialog.setProgress(i + 1);
								}
								// The rescan is posted to the view so that scanImages runs from
								// the view's message queue. Without a view, no rescan happens.
								View view = getView();
								if (view != null) {
									view.post(() -> rescan());
								}
							}
						}

						@Override
						public boolean isCancelable() {
							return true;
						}

						@Override
						public void onDialogCancel() {
							importCancelled = true;
						}
					});
		}
	}

	/**
	 * Set by cancelling the progress dialog. The copy loop checks it before each file.
	 */
	private boolean importCancelled = false;

	/**
	 * Guards against names that escape the directory. For example, "a.png" resolves inside dir and
	 * is returned, while "../a.png" resolves outside the dir prefix and throws.
	 */
	private static File childOf(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	private boolean isImageFile(androidx.documentfile.provider.DocumentFile df) {
		boolean yes = false;
		if (df != null && df.isFile()) {
			// The extension match is case-insensitive, so "PHOTO.JPG" counts as an image. Other
			// formats are skipped during import.
			String name = df.getName().toLowerCase();
			yes = name.endsWith(".png") || name.endsWith(".jpg")
					|| name.endsWith(".jpeg") || name.endsWith(".gif");
		}
		return yes;
	}

	public void onFabClick(View v) {
		onActionButtonClick(v);
	}

	private void onActionButtonClick(View v) {
		if (isSelectionMode()) {
			GridView grid = (GridView) getView();
			// visibleNames indices equal grid positions, so each checked position names the file
			// to delete. The file's cached thumbnail is dropped with it.
			for (int i = 0; i < visibleNames.size(); ++i) {
				if (grid != null && grid.isItemChecked(i)) {
					new File(UiUtils.getSubDir(getActivity(), "images"), visibleNames.get(i)).delete();
					// Clear drawable cache.
					drawableCache.remove(visibleNames.get(i));
				}
			}
			// Rescanning rebuilds allNames from disk, and only then is the selection cleared.
			scanImages();
			exitSelectionMode();
		} else {
			Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
			getContentIntent.setType("image/*");
			try {
				// R.id.btnAdd doubles as the request code, and onActivityResult matches it to copy
				// the picked image.
				startActivityForResult(getContentIntent, R.id.btnAdd);
			}catch(ActivityNotFoundException e) {
				Toast.makeText(getActivity(), R.string.error_no_image_picker, Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
		// Back is consumed only while selecting. Otherwise it returns false so that normal back
		// handling proceeds.
		if (keyCode == KeyEvent.KEYCODE_BACK && isSelectionMode()) {
			exitSelectionMode();
			return true;
		}
		return false;
	}

	private void focusGrid() {
		getView().requestFocus();
	}

	private boolean handleChildLongClick(View v, View container) {
		TipLayout.dismissCurrent();
		GridView grid = (GridView) getView();
		// A child index counts from the first visible cell. Adding getFirstVisiblePosition turns
		// it into an adapter position, for example child 2 with 12 cells scrolled off gives
		// position 14.
		int index = grid.indexOfChild(v);
		if (index < 0) {
			return false;
		}
		onItemLongClick(grid, v,
				grid.getFirstVisiblePosition() + index, 0);
		return true;
	}

	public void showTip() {
		showPressHoldTip();
	}

	public void exitSelectionMode() {
		GridView grid = (GridView) getView();
		// Visible cells are unchecked directly, and every position is then cleared in the grid's
		// checked state. The menu and button are refreshed after the choice mode is reset.
		for (int i = 0; i < grid.getChildCount(); ++i) {
			((Checkable) grid.getChildAt(i)).setChecked(false);
		}
		for (int i = 0; i < grid.getCount(); i++) {
			grid.setItemChecked(i, false);
		}
		grid.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		getActivity().invalidateOptionsMenu();
		updateActionButton();
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return handleBackKey(v, keyCode, event);
	}

	public void requestGridFocus() {
		focusGrid();
	}

	public boolean onChildLongClick(View v,View container) {
		return handleChildLongClick(v, container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once the activity exists, so the floating button can be found in the activity's
		// layout.
		updateActionButton();
		((FloatingButton) getActivity().findViewById(R.id.btnFirst)).setOnClickListener(
				new ViewClickForwarder2(this));
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Result of the image cropper; result code 204 reports a crop error.
			case 203: {
				// On success, the cropped output and the original file are copied between, the
				// output is deleted, and the original's cached thumbnail is dropped so its cell
				// reloads.
				if (resultCode == Activity.RESULT_OK) {
					CropImageView.CropResult r = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data);
					try {
						File src = new File(r.getOriginalUri().getPath());
						File dst = new File(r.getUri().getPath());
						CommonUtils.copyFile(dst, src);
						dst.delete();
						drawableCache.remove(src.getName());
						((ArrayAdapter)((GridView)getView()).getAdapter()).notifyDataSetChanged();
						// This break skips the failure toast. An exception falls through to it
						// instead.
						break;
					} catch (Exception e) {
					}
				} else if (resultCode != 204) {
					// A result that is neither OK nor 204, such as a cancelled crop, ends here
					// without a message.
					break;
				}
				Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.btnAdd: {
				if (resultCode == Activity.RESULT_OK) {
					try {
						File dstRoot = UiUtils.getSubDir(getActivity(), "images");
						// The directory may not exist before the first image is added.
						dstRoot.mkdirs();

						Uri uri = data.getData();
						String name = DisplayUtils.getFileName(getActivity(), uri);
						// childOf rejects a provider-supplied name that resolves outside the
						// directory. uniqueFile then produces the target file used for the copy.
						File target = CommonUtils.uniqueFile(childOf(dstRoot, name), false);
						CommonUtils.copyStream(getActivity().getContentResolver().
								openInputStream(uri), target);
						// A fresh modification time makes the new image sort first under sort mode
						// 1.
						target.setLastModified(System.currentTimeMillis());
						scanImages();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), R.string.failed,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.menuImport: {
				if (resultCode == Activity.RESULT_OK && data != null) {
					importImages(data.getData());
				}
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here because newInstance stores the theme in arguments. Without arguments the
		// fragment behaves as the normal image picker.
		theme = getArguments() != null ? getArguments().getString("theme") : null;
		loader = new TaskQueue();
		thumbSize = getResources().getDimensionPixelSize(R.dimen.dp100);
		// Restores the persisted sort mode before the first scan, so that scan sorts with it.
		sortMode = AppSettings.getInt(getActivity(), "ImageGridFragment.SORT_BY", 0);
		scanImages();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (theme == null) { // No option menu for theme dialog
			// The selection-mode menu has its own items. Crop is enabled only when exactly one
			// cell is checked, because menuCrop needs a single file.
			if (isSelectionMode()) {
				inflater.inflate(R.menu.option_pick_image_activity_select_mode, menu);
				GridView grid = (GridView) getView();
				int checkedItemCount = grid.getCheckedItemCount();
				menu.findItem(R.id.menuCrop).setEnabled(checkedItemCount == 1);
			} else {
				inflater.inflate(R.menu.option_pick_image_activity, menu);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = new GridView(getActivity());
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Columns are how many dp100 cells fit across the screen, and each cell then takes an
		// equal share. For example, a 1080-pixel width with dp100 at 300 pixels gives 3 columns of
		// 360 pixels.
		int columns = screenWidth / getResources().getDimensionPixelSize(R.dimen.dp100);
		thumbSize = screenWidth / columns;
		grid.setNumColumns(columns);
		grid.setOnItemClickListener(this);
		if (theme == null) {
			// Long-click starts selection mode, so it is only wired when not in theme mode.
			grid.setOnItemLongClickListener(this);
		}
		// Back key leaves selection mode.
		grid.setOnKeyListener(new KeyEventForwarder(this));
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), 0, visibleNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ThumbHolder holder;
				// Recycled cells keep their ThumbHolder in the view tag, so each holder, and its
				// loader task, belongs to one cell for life.
				if(convertView == null) {
					convertView = View.inflate(getActivity(), R.layout.item_image, null);
					holder = new ThumbHolder(getContext());
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					holder.label = (TextView) convertView.findViewById(R.id.text);
					convertView.setTag(holder);
					convertView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
				} else {
					holder = (ThumbHolder) convertView.getTag();
				}
				holder.name = getItem(position);
				// The null entry is the clear item. It shows a transparent image labelled with the
				// clear string.
				if (holder.name == null) {
					holder.label.setText(R.string.clear);
					holder.image.setImageResource(R.drawable.transparent);
				} else {
					holder.label.setText(holder.name);
					Drawable thumb = null;
					if (drawableCache.containsKey(holder.name)) {
						// Firstly try use cached drawables instead loader task
						SoftReference<Drawable> ref = drawableCache.get(holder.name);
						if (ref != null) {
							thumb = ref.get();
						}
						if (thumb != null) { // Drawable exists, sync the cached bitmap
							holder.setThumbnail(thumb);
						}
					}
					// On a cache miss the old image is cleared first, so a recycled cell does not
					// show another file's thumbnail while its loader runs.
					if (thumb == null) {
						holder.image.setImageDrawable(null);
						loader.add(holder.thumbLoader);
					}
				}
				final AbsListView.LayoutParams layoutParams =
						(AbsListView.LayoutParams) convertView.getLayoutParams();
				// Resets the cell size when thumbSize differs from the cell's stored size.
				if (layoutParams.width != thumbSize || layoutParams.height != thumbSize) {
					layoutParams.width = layoutParams.height = thumbSize;
					convertView.setLayoutParams(layoutParams);
				}
				// Recycled cells may still show a checked state from earlier selection.
				if (!isSelectionMode()) {
					((Checkable)convertView).setChecked(false);
				}
				return convertView;
			}
		});
		// Restores selection mode and the checked positions saved by onSaveInstanceState, then
		// posts a LayoutUpdateTask built with this fragment.
		if (savedInstanceState != null) {
			boolean selectionMode = savedInstanceState.getBoolean("selectionMode");
			if (selectionMode) {
				grid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				ArrayList<Integer> selections = savedInstanceState.getIntegerArrayList("selections");
				for (int i = 0; i < selections.size(); ++i) {
					grid.setItemChecked(selections.get(i), true);
				}
				grid.post(new LayoutUpdateTask(this));
			}
		}
		return grid;
	}

	public boolean isSelectionMode() {
		// Reads the choice mode from the view, so it throws if called before onCreateView or after
		// the view is gone.
		return ((GridView) getView()).getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE;
	}

	@Override
	public void onDestroy() {
		// Cancels pending thumbnail loads and drops cached thumbnails when the fragment is
		// destroyed.
		loader.cancel();
		drawableCache.clear();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (scanTask != null) {
			// Removes a scan still queued, and clearing scanTask makes a scan already running
			// discard its results.
			AppSettings2.getInstance(getActivity()).getTaskQueue().remove(scanTask);
			scanTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
		// Theme mode always picks. Outside selection mode, manage mode treats a tap like a
		// long-press, and otherwise the tap returns the result to the caller.
		if (theme != null || !isSelectionMode()) {
			Intent intent = getActivity().getIntent();
			boolean manageMode = intent.getBooleanExtra("PickImageActivity.extra.MANAGE_MODE", false);
			if (manageMode) {
				onItemLongClick(parent, view, position, id);
			} else {
				intent = new Intent();
				if (theme == null) {
					String name = (String) parent.getItemAtPosition(position);
					// The clear item returns a null SELECTION extra, other cells the name
					// converted by BitmapLoader.toUri. Theme mode returns an intent without it.
					intent.putExtra("PickImageActivity.extra.SELECTION", name != null ? BitmapLoader.toUri(name) : null);
				}
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		} else {
			GridView grid = (GridView) getView();
			// The clear item can never be part of a selection, so tapping it undoes the check the
			// grid just applied.
			if (grid.getItemAtPosition(position) == null) {
				// Deselect Clear Item
				grid.setItemChecked(position, false);
			}
			int checkedItemCount = grid.getCheckedItemCount();
			// Unchecking the last cell leaves selection mode. Otherwise the button and menu
			// refresh, for instance to enable or disable crop.
			if (checkedItemCount == 0) {
				exitSelectionMode();
			} else {
				updateActionButton();
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {
		// Long-press on a real image outside selection mode switches the grid to multiple choice
		// and checks that cell. The clear item, theme mode and an ongoing selection return false.
		if (theme == null && !isSelectionMode() && parent.getItemAtPosition(position) != null) {
			GridView grid = (GridView) getView();
			grid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			grid.setItemChecked(position, true);
			updateActionButton();
			getActivity().invalidateOptionsMenu();
			grid.requestFocus();
			return true;
		}
		return false;
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuSortByFileSize: {
				// Choosing the mode already active does nothing. Otherwise the new mode is
				// persisted, allNames is re-sorted, and applyFilter shows the new order.
				if (sortMode != 2) {
					sortMode = 2;
					AppSettings.setInt(getActivity(), "ImageGridFragment.SORT_BY", sortMode);
					sortNames(allNames);
					applyFilter();
				}
				return true;
			}
			case R.id.menuSortByName: {
				if (sortMode != 0) {
					sortMode = 0;
					AppSettings.setInt(getActivity(), "ImageGridFragment.SORT_BY", sortMode);
					sortNames(allNames);
					applyFilter();
				}
				return true;
			}
			case R.id.menuSortByRecentlyAdded: {
				if (sortMode != 1) {
					sortMode = 1;
					AppSettings.setInt(getActivity(), "ImageGridFragment.SORT_BY", sortMode);
					sortNames(allNames);
					applyFilter();
				}
				return true;
			}
			case R.id.menuImport: {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// The chosen tree comes back as R.id.menuImport in onActivityResult and goes to
				// importImages.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(intent, R.id.menuImport);
				return true;
			}
			case R.id.menuSelectAll: {
				GridView grid = (GridView) getView();
				for (int i = 0; i < grid.getCount(); i++) {
					// Checks every real image and leaves the clear item unchecked.
					grid.setItemChecked(i, grid.getItemAtPosition(i) != null);
				}
				return true;
			}
			case R.id.menuCrop: {
				GridView grid = (GridView) getView();
				int index = -1;
				// The index is found only when exactly one position is checked. Otherwise nothing
				// happens.
				if (grid.getCheckedItemCount() ==  1) {
					for (int i = 0; i < visibleNames.size(); i++) {
						if (grid.isItemChecked(i)) {
							index = i;
							break;
						}
					}
				}
				if (index >= 0) {
					File file = new File(UiUtils.getSubDir(getActivity(), "images"), visibleNames.get(index));
					com.theartofdev.edmodo.cropper.CropImage.ActivityBuilder builder =
							com.theartofdev.edmodo.cropper.CropImage.activity(Uri.fromFile(file));
					// PNG files are asked to be written back as PNG. Other files keep the
					// cropper's default format.
					if (file.getName().toLowerCase().endsWith(".png")) {
						builder.setOutputCompressFormat(Bitmap.CompressFormat.PNG);
					}
					// The result returns to this fragment's onActivityResult as request code 203.
					// Selection ends right away.
					builder.start(getActivity(), this);
					exitSelectionMode();
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		((PickImageActivity)getActivity()).getSearchField().removeTextChangedListener(searchWatcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		((PickImageActivity) getActivity()).getSearchField().addTextChangedListener(searchWatcher);
		applyFilter();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getView() != null) {
			outState.putBoolean("selectionMode", isSelectionMode());
			if (isSelectionMode()) {
				ArrayList<Integer> selections = new ArrayList<Integer>();
				GridView grid = (GridView) getView();
				// Saves checked positions as visibleNames indices. onCreateView restores them by
				// position, not by name.
				for(int i =0; i< visibleNames.size(); ++i) {
					if (grid.isItemChecked(i)) {
						selections.add(i);
					}
				}
				outState.putIntegerArrayList("selections", selections);
			}
		}
	}

	private Comparator<String> fileComparator = new Comparator<String>() {
		private File dir;
		@Override
		public int compare(String lhs, String rhs) {
			// The directory is looked up on the first comparison and then reused for the
			// comparator's lifetime.
			if (dir == null) {
				dir = UiUtils.getSubDir(getActivity(), "images");
			}
			File left = new File(dir, lhs);
			File right = new File(dir, rhs);
			switch (sortMode) {
				default: {
					return left.getName().compareToIgnoreCase(right.getName());
				}
				case 1: {
					// The right file is compared first, so a newer modification time sorts
					// earlier.
					return CommonUtils.compareLong(right.lastModified(),  left.lastModified());
				}
				case 2: {
					return CommonUtils.compareLong(left.length(), right.length());
				}
			}
		}
	};

	/**
	 * Per-cell state. name is the file currently bound to the cell, and thumbLoader loads the
	 * thumbnail for whatever name is bound when it runs.
	 */
	private class ThumbHolder {
		ImageView image;
		TextView label;
		String name;
		Animation fadeIn;
		TaskQueue.Task thumbLoader;
		ThumbHolder(Context context) {
			fadeIn = AnimationUtils.loadAnimation(context, R.anim.fast_fade_in);
			thumbLoader =  new TaskQueue.Task() {
				Drawable thumb;
				String thumbName;
				@Override
				public void execute() {
					if (thumbSize > 0) {
						// The name is captured at load time, because the holder can be rebound to
						// another file while the load is in progress.
						thumbName = name;
						if (theme == null) {
							thumb = BitmapLoader.loadDrawable(
									getActivity(), BitmapLoader.toUri(thumbName),
									thumbSize, thumbSize, true);
						}
						// GIF drawables are shown but not cached, so a GIF reloads whenever its
						// cell binds again.
						if (thumb != null && !(thumb instanceof pl.droidsonroids.gif.GifDrawable)) {
							drawableCache.put(thumbName, new SoftReference<Drawable>(thumb));
						}
					} else {
						thumb = null;
					}
				}
				@Override
				public void run() {
					// Skips painting when the cell was recycled for another file during the load,
					// so stale thumbnails never land in the wrong cell.
					if (TextUtils.equals(thumbName, name)) {
						setThumbnail(thumb);
						if (thumb != null) {
							image.startAnimation(fadeIn);
						}
					}
				}
			};
		}

		public void setThumbnail(Drawable d) {
			// Returning early when the drawable is unchanged avoids a layout pass on rebinding to
			// the same cached drawable.
			if (d == image.getDrawable()) {
				return;
			}
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
			int margin; // A NinePatchDrawable fills the cell without margins.
			if (d instanceof NinePatchDrawable) {
				// The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT. A nine-patch stretches
				// to fill the cell, while other images wrap their content with margins of minus
				// thumbSize.
				params.width = params.height = -1;
				margin = 0;
			} else {
				params.width = params.height = -2;
				margin = -thumbSize;
			}
			params.topMargin = params.bottomMargin = params.leftMargin = params.rightMargin = margin;
			((ViewGroup)image.getParent()).updateViewLayout(image, params);
			image.setImageDrawable(d);
		}
	}
}
