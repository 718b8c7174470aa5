/*
 * Fragment that lists available font names in a ListView and lets the user pick one, import custom
 * fonts, or delete custom fonts. Font names load through the app's TaskQueue into the list that
 * backs the adapter. A tap returns the chosen path and the bold or italic style held by
 * PickTypefaceActivity. Selection mode is the list's multiple choice mode and is saved and
 * restored across recreation. The add button copies one picked file into the app's "fonts"
 * directory. The import menu copies every .ttf or .otf file from a picked folder under a
 * cancelable progress dialog.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.display.DisplayUtils;
import app.display.TaskQueue;

import com.ss.view.FloatingButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PickTypefaceFragment extends Fragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	/**
	 * Row root whose checked state lives in the inner CheckBox with id check, so the ListView's
	 * multiple choice state shows on that box. The box only exists after getView inflates
	 * item_font into this frame.
	 */
	private static class CheckableItemView extends FrameLayout implements Checkable {
		public CheckableItemView(Context context) {
			super(context);
		}

		@Override
		public boolean isChecked() {
			return ((CheckBox) findViewById(R.id.check)).isChecked();
		}

		@Override
		public void setChecked(boolean checked) {
			((CheckBox) findViewById(R.id.check)).setChecked(checked);
		}

		@Override
		public void toggle() {
			((CheckBox) findViewById(R.id.check)).toggle();
		}
	}

	private static class ViewHolder {
		TextView sampleView;
		TextView nameView;
		CheckBox checkBox;
	}

	/**
	 * Same list object the adapter wraps; it is refilled in place, so adapter positions and
	 * indexes here always match.
	 */
	private ArrayList<String> fontNames = new ArrayList<>();
	/**
	 * Set by the progress dialog's cancel callback and read by the import loop, which stops before
	 * its next child.
	 */
	private boolean importCancelled = false;
	/**
	 * Latest queued font load; a task applies its result only while it is still this value.
	 */
	private TaskQueue.Task fontLoadTask;

	public PickTypefaceFragment() {
		setHasOptionsMenu(true);
	}

	/**
	 * The task fills its own list in execute and copies it into fontNames in run. The identity
	 * check drops a stale load, either one replaced by a newer reloadFonts or one cleared in
	 * onDestroyView.
	 */
	private void reloadFonts() {
		final Activity activity = getActivity();
		fontLoadTask = new TaskQueue.Task() {
			private ArrayList<String> names = new ArrayList<>();

			@Override
			public void execute() {
				FontUtils.addFontNames(activity, names);
			}

			@Override
			public void run() {
				if (fontLoadTask == this) {
					fontLoadTask = null;
					fontNames.clear();
					fontNames.addAll(names);

					// A refresh failure, such as the view not being the expected ListView, is
					// swallowed; the names are already stored.
					try {
						if (getView() != null) {
							ArrayAdapter adapter = ((ArrayAdapter) ((ListView) getView()).getAdapter());
							adapter.notifyDataSetChanged();
						}
					} catch (Exception ex) {
					}
				}
			}
		};

		AppSettings2.getInstance(getActivity()).getTaskQueue().add(fontLoadTask);
	}

	/**
	 * Does nothing unless the picked tree is a directory. Progress counts every child, including
	 * skipped non-font files. For example, 5 children with 2 fonts give max 5, and progress still
	 * reaches 5.
	 */
	private void importFont(Uri deviceUri) {
		final DocumentFile e = DocumentFile.fromTreeUri(getActivity(), deviceUri);
		final Activity activity = getActivity();

		if (e.isDirectory()) {
			importCancelled = false;
			CommonUtils.ProgressListener listener = new CommonUtils.ProgressListener() {
				@Override
				public void onDialogCancel() {
					importCancelled = true;
				}

				@Override
				public void onBackgroundTask(ProgressDialog progressDialog) {
					DocumentFile[] children = e.listFiles();

					if (children != null) {
						progressDialog.setMax(children.length);

						File fontDir = UiUtils.getSubDir(activity, "fonts");
						ContentResolver cr = activity.getContentResolver();

						// Cancel is checked once per child, so a copy already running finishes
						// before the loop stops.
						for (int i = 0; i < children.length && !importCancelled; i++) {
							DocumentFile child = children[i];

							if (isFontFile(child)) {
								File dest = new File(fontDir, child.getName());

								// Rejects a child name whose canonical path resolves outside
								// fontDir, for example one containing "..".
								if (isInsideDir(fontDir, dest)) {
									try {
										// A failed copy only skips that file; the loop moves on.
										CommonUtils.copyStream(cr.openInputStream(child.getUri()), dest);
									} catch (Exception ex) {
									}
								}
							}

							progressDialog.setProgress(i + 1);
						}

						View view = getView();

						if (view != null) {
							// Posted to the view so that reloading and refreshing the adapter
							// happen on the view's thread rather than in the background callback.
							view.post(() -> refreshFonts());
						}
					}
				}

				@Override
				public boolean isCancelable() {
					return true;
				}

				private void refreshFonts() {
					if (getView() != null) {
						reloadFonts();
					}
				}
			};

			CommonUtils.showProgressDialog(getActivity(), 1, R.string.wait_please, R.string.importing, listener);
		}
	}

	/**
	 * Compares canonical paths and requires the base to end with a separator. Without the
	 * separator, "/d/fonts" would wrongly match "/d/fonts2/a.ttf". An IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Case-insensitive extension test; a null entry or a non-file gives false.
	 */
	private boolean isFontFile(DocumentFile e) {
		boolean result = false;

		if (e != null && e.isFile()) {
			String name = e.getName().toLowerCase();

			if (name.endsWith(".ttf") || name.endsWith(".otf")) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Back consumes the key only to leave selection mode; in any other case it falls through to
	 * normal handling.
	 */
	private boolean handleBackKey(View view, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSelectionMode()) {
				exitSelectionMode();
				return true;
			}
		}

		return false;
	}

	static PickTypefaceFragment newInstance(String theme) {
		PickTypefaceFragment f = new PickTypefaceFragment();
		Bundle args = new Bundle();
		args.putString("theme", theme);
		f.setArguments(args);
		return f;
	}

	/**
	 * The first floating button means delete in selection mode and add otherwise. The bold and
	 * italic icons mirror the style bits held by the activity.
	 */
	private void updateButtons() {
		FloatingButton button = (FloatingButton) getActivity().findViewById(R.id.btnFirst);
		int descId;

		if (isSelectionMode()) {
			button.setButtonColor(getResources().getColor(R.color.btn_warning));
			button.setImageResource(R.drawable.ic_delete);
			descId = R.string.delete;
		} else {
			button.setButtonColor(getResources().getColor(R.color.btn_normal));
			button.setImageResource(R.drawable.ic_add);
			descId = R.string.add;
		}

		button.setContentDescription(getString(descId));

		// Bits are tested separately. For example, style 3 (BOLD|ITALIC) shows both checked icons,
		// and style 2 shows only italic as checked.
		int style = ((PickTypefaceActivity) getActivity()).getStyle();

		((FloatingButton) getActivity().findViewById(R.id.btnBold)).setImageResource(
				(style & Typeface.BOLD) == Typeface.BOLD ? R.drawable.ic_bold_checked : R.drawable.ic_bold);
		((FloatingButton) getActivity().findViewById(R.id.btnItalic)).setImageResource(
				(style & Typeface.ITALIC) == Typeface.ITALIC ? R.drawable.ic_italic_checked : R.drawable.ic_italic);
	}

	/**
	 * Marks the items checked from the style bits, then picks each icon from that checked state.
	 * onOptionsItemSelected later reads the same checked state.
	 */
	private void updateMenuItems(Menu menu) {
		int style = ((PickTypefaceActivity) getActivity()).getStyle();

		MenuItem item = menu.findItem(R.id.menuBold);

		item.setChecked((style & Typeface.BOLD) == Typeface.BOLD);
		item.setIcon(item.isChecked() ? R.drawable.ic_bold_checked : R.drawable.ic_bold);

		item = menu.findItem(R.id.menuItalic);

		item.setChecked((style & Typeface.ITALIC) == Typeface.ITALIC);
		item.setIcon(item.isChecked() ? R.drawable.ic_italic_checked : R.drawable.ic_italic);
	}

	/**
	 * The list's choice mode is the only record of selection mode. The view must exist before this
	 * is called.
	 */
	public boolean isSelectionMode() {
		return ((ListView) getView()).getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE;
	}

	public boolean onKey(View view, int keyCode, KeyEvent event) {
		return handleBackKey(view, keyCode, event);
	}

	/**
	 * Visible rows are unchecked directly because recycled views keep their CheckBox state. The
	 * list's checked positions are then cleared before the choice mode goes back to none, and the
	 * menu and buttons are rebuilt for normal mode.
	 */
	public void exitSelectionMode() {
		ListView listView = (ListView) getView();

		for (int i = 0; i < listView.getChildCount(); i++) {
			((Checkable) listView.getChildAt(i)).setChecked(false);
		}

		for (int i = 0; i < listView.getCount(); i++) {
			listView.setItemChecked(i, false);
		}

		listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		getActivity().invalidateOptionsMenu();
		updateButtons();
	}

	/**
	 * The floating buttons belong to the activity layout, but their clicks are routed to this
	 * fragment's onClick.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((FloatingButton) getActivity().findViewById(R.id.btnFirst)).setOnClickListener(this);

		FloatingButton boldBtn = (FloatingButton) getActivity().findViewById(R.id.btnBold);

		boldBtn.setButtonColor(getResources().getColor(R.color.btn_toggle_off));
		boldBtn.setOnClickListener(this);

		FloatingButton italicBtn = (FloatingButton) getActivity().findViewById(R.id.btnItalic);

		italicBtn.setButtonColor(getResources().getColor(R.color.btn_toggle_off));
		italicBtn.setOnClickListener(this);

		updateButtons();
	}

	@Override
	@SuppressLint("NonConstantResourceId")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Result of the add button's document pick. The file is accepted only with a font
			// extension, and the destination name comes from DisplayUtils.getFileName.
			case R.id.btnAdd:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri deviceUri = data.getData();
					DocumentFile e = DocumentFile.fromSingleUri(getActivity(), deviceUri);

					if (!isFontFile(e)) {
						Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
					} else {
						try {
							ContentResolver cr = getActivity().getContentResolver();
							File fontDir = UiUtils.getSubDir(getActivity(), "fonts");
							File dest = new File(fontDir,
									DisplayUtils.getFileName(getActivity(), deviceUri));

							if (isInsideDir(fontDir, dest)) {
								CommonUtils.copyStream(cr.openInputStream(deviceUri), dest);
							} else {
								Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
						}

						// Runs even when the copy failed, so the list shows whatever is on disk.
						reloadFonts();
					}
				}

				break;

			// Result of the import menu's folder pick; the copying happens in importFont.
			case R.id.menuImport:
				if (resultCode == Activity.RESULT_OK && data != null) {
					importFont(data.getData());
				}

				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	@SuppressLint("NonConstantResourceId")
	public void onClick(View v) {
		switch (v.getId()) {
			// In selection mode, checked positions index fontNames directly. Built-in fonts cannot
			// stay checked, so only custom names reach delete.
			case R.id.btnFirst:
				if (isSelectionMode()) {
					File fontDir = UiUtils.getSubDir(getActivity(), "fonts");
					ListView listView = (ListView) getView();

					for (int i = 0; i < fontNames.size(); i++) {
						if (listView.isItemChecked(i)) {
							new File(fontDir, fontNames.get(i)).delete();
						}
					}

					reloadFonts();
					exitSelectionMode();
				} else {
					// Any type is offered here; the font extension is checked when the result
					// comes back.
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					startActivityForResult(intent, R.id.btnAdd);
				}

				break;

			case R.id.btnBold: {
				PickTypefaceActivity activity = (PickTypefaceActivity) getActivity();
				int style = activity.getStyle();
				// If bold is set, only the italic bit is kept, clearing bold; otherwise bold is
				// added. For example, 3 becomes 2, and 2 becomes 3.
				activity.setStyle((style & Typeface.BOLD) == Typeface.BOLD ? style & (Typeface.ITALIC) : style | (Typeface.BOLD));
				updateButtons();
				break;
			}

			case R.id.btnItalic: {
				PickTypefaceActivity activity = (PickTypefaceActivity) getActivity();
				int style = activity.getStyle();
				// Same toggle for italic. For example, 3 becomes 1, and 1 becomes 3.
				activity.setStyle((style & Typeface.ITALIC) == Typeface.ITALIC ? style & (Typeface.BOLD) : style | (Typeface.ITALIC));
				updateButtons();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with FontUtils.release in onDestroy. The first load starts before the view
		// exists; its run skips the adapter refresh while getView is null.
		FontUtils.acquire(this);
		reloadFonts();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The floating bold and italic buttons are hidden each time the menu is built. In normal
		// mode the menu's bold and italic items carry the style instead.
		getActivity().findViewById(R.id.btnBold).setVisibility(View.INVISIBLE);
		getActivity().findViewById(R.id.btnItalic).setVisibility(View.INVISIBLE);

		if (isSelectionMode()) {
			inflater.inflate(R.menu.option_pick_typeface_activity_select_mode, menu);
		} else {
			inflater.inflate(R.menu.option_pick_typeface_activity, menu);
			updateMenuItems(menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnKeyListener(new CellKeyListener(this));

		final String sampleText = getActivity().getIntent().getStringExtra("PickTypefaceActivity.extra.TEXT");
		// The layout resource is 0 because getView builds each row itself and never uses
		// ArrayAdapter's default inflation.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 0, fontNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new CheckableItemView(getContext());

					View child = View.inflate(getActivity(), R.layout.item_font, (ViewGroup) convertView);
					ViewHolder vh = new ViewHolder();

					vh.sampleView = (TextView) child.findViewById(R.id.sample);
					vh.nameView = (TextView) child.findViewById(R.id.fontname);
					vh.checkBox = (CheckBox) child.findViewById(R.id.check);
					convertView.setTag(vh);

					if (!TextUtils.isEmpty(sampleText)) {
						vh.sampleView.setText(sampleText);
					} else {
						vh.sampleView.setText(R.string.sample_text);
					}

					// The size extra is in pixels; 0 or a missing extra keeps the layout's size.
					int size = getActivity().getIntent().getIntExtra("PickTypefaceActivity.extra.SIZE", 0);

					if (size > 0) {
						vh.sampleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
					}
				}

				ViewHolder vh = (ViewHolder) convertView.getTag();
				String fontName = getItem(position);
				Typeface typeface = FontUtils.getTypeface(getContext(), fontName);

				vh.sampleView.setTypeface(typeface, ((PickTypefaceActivity) getActivity()).getStyle());
				vh.nameView.setText(FontUtils.getFontLabel(getContext(), fontName, 0));
				// Only custom fonts get an enabled box, which matches the rule that built-in fonts
				// cannot be selected.
				vh.checkBox.setEnabled(FontUtils.isCustomFont(fontName));

				if (isSelectionMode()) {
					vh.checkBox.setVisibility(View.VISIBLE);
				} else {
					// Outside selection mode, a recycled row is forced unchecked so that no stale
					// tick remains.
					vh.checkBox.setVisibility(View.INVISIBLE);
					((Checkable) convertView).setChecked(false);
				}

				return convertView;
			}
		};

		listView.setAdapter(adapter);

		// Restores the positions written by onSaveInstanceState; a saved "selectionMode" flag
		// implies the list of selections is present.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("selectionMode")) {
				listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

				ArrayList<Integer> selected = savedInstanceState.getIntegerArrayList("selections");

				for (int i = 0; i < selected.size(); i++) {
					listView.setItemChecked(selected.get(i), true);
				}
			}
		}

		return listView;
	}

	@Override
	public void onDestroy() {
		FontUtils.release(this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Removing the pending load and clearing the field means a run that still fires fails its
		// identity check and leaves the destroyed view alone.
		if (fontLoadTask != null) {
			AppSettings2.getInstance(getActivity()).getTaskQueue().remove(fontLoadTask);
			fontLoadTask = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In multiple choice mode the list has already toggled the tapped row. A built-in font is
		// unchecked again, and dropping to zero checked rows leaves selection mode.
		if (isSelectionMode()) {
			ListView listView = (ListView) getView();
			String fontName = (String) listView.getItemAtPosition(position);

			if (!FontUtils.isCustomFont(fontName)) {
				listView.setItemChecked(position, false);
			}

			if (listView.getCheckedItemCount() == 0) {
				exitSelectionMode();
			} else {
				getActivity().invalidateOptionsMenu();
				updateButtons();
			}
		} else {
			// In manage mode a tap acts like a long press and starts selecting, instead of
			// returning a font.
			if (getActivity().getIntent().getBooleanExtra("PickTypefaceActivity.extra.MANAGE_MODE", false)) {
				onItemLongClick(parent, view, position, id);
			} else {
				// The caller receives the font name as the path extra, together with the current
				// style bits.
				Intent intent = new Intent();
				PickTypefaceActivity a = (PickTypefaceActivity) getActivity();
				intent.putExtra("PickTypefaceActivity.extra.PATH", (String) parent.getItemAtPosition(position));
				intent.putExtra("PickTypefaceActivity.extra.STYLE", a.getStyle());
				a.setResult(Activity.RESULT_OK, intent);
				a.finish();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView) getView();
		String fontName = (String) listView.getItemAtPosition(position);

		// Selection mode can only start from a custom font; any other long press is left
		// unhandled.
		if (!isSelectionMode() && FontUtils.isCustomFont(fontName)) {
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			listView.setItemChecked(position, true);
			getActivity().invalidateOptionsMenu();
			updateButtons();
			return true;
		}

		return false;
	}

	@Override
	@SuppressLint("NonConstantResourceId")
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuSelectAll: {
				ListView listView = (ListView) getView();

				for (int i = 0; i < listView.getCount(); i++) {
					// Select all checks every custom font and unchecks built-in ones.
					listView.setItemChecked(i, FontUtils.isCustomFont((String) listView.getItemAtPosition(i)));
				}

				break;
			}

			case R.id.menuImport: {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				try {
					// Fails when no app handles folder picking; the exception message is shown in
					// a toast.
					startActivityForResult(intent, R.id.menuImport);
				} catch (Exception ex) {
					Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				}

				break;
			}

			case R.id.menuBold: {
				PickTypefaceActivity activity = (PickTypefaceActivity) getActivity();
				int style = activity.getStyle();
				// The item's checked state was set from the style bits in updateMenuItems. If it
				// is checked, bold is cleared by keeping only italic; otherwise bold is added.
				activity.setStyle(item.isChecked() ? style & (Typeface.ITALIC) : style | (Typeface.BOLD));
				break;
			}

			case R.id.menuItalic: {
				PickTypefaceActivity activity = (PickTypefaceActivity) getActivity();
				int style = activity.getStyle();
				activity.setStyle(item.isChecked() ? style & (Typeface.BOLD) : style | (Typeface.ITALIC));
				break;
			}

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// State is written only while the view exists, because isSelectionMode reads the ListView.
		if (getView() != null) {
			outState.putBoolean("selectionMode", isSelectionMode());

			if (isSelectionMode()) {
				ArrayList<Integer> selected = new ArrayList<>();
				ListView listView = (ListView) getView();

				for (int i = 0; i < fontNames.size(); i++) {
					if (listView.isItemChecked(i)) {
						selected.add(i);
					}
				}

				outState.putIntegerArrayList("selections", selected);
			}
		}
	}
}
