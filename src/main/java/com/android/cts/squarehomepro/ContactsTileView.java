/*
 * Shows a grid of contact photos inside a tile and serves as the grid's own data source.
 * reloadContacts refreshes a permission hint and queues a TaskQueue task: its execute() reads the
 * contacts provider through getCursor and keeps rows with a photo URI, and its run() publishes
 * them into contacts only if no newer task replaced it. size, getItem2 and getFullImage read that
 * list, and photos are decoded lazily through a weak-reference cache. A content observer
 * registered while attached triggers a reload on any contacts change. Tapping opens
 * OptionsDialogFragment, which reaches the tile through the static currentInstance to change the
 * two flags saved as "da" and "o".
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import app.display.TaskQueue;

public class ContactsTileView extends ActionTile implements TileGridView.TileDataSource {
	
	/**
	 * Set by onDefaultTap and read by OptionsDialogFragment; it holds one tile at a time and is
	 * cleared on dialog stop or dismiss.
	 */
	@SuppressLint("StaticFieldLeak")
	private static ContactsTileView currentInstance;

	/**
	 * Both flags are written to JSON only when true and restored from key presence alone; oldForm
	 * is also what isDense reports.
	 */
	private boolean disableAnimation;
	private boolean oldForm;
	private TileGridView contentView;	
	private TextView hintView;

	/**
	 * The pending load; replacing it makes an older task stop reading rows and skip publishing,
	 * because both its methods compare themselves with this field.
	 */
	private TaskQueue.Task loadTask;
	/**
	 * Replaced as a whole when a load task publishes; it backs size and getItem2.
	 */
	private ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
	/**
	 * Callbacks run on the AppSettings2 handler; any change reloads the whole list rather than
	 * patching it.
	 */
	private ContentObserver contactsObserver = new ContentObserver(AppSettings2.getInstance(getContext()).getHandler()) {

		@Override
		public void onChange(boolean selfChange) {
			reloadContacts();
		}
		
	};

	/**
	 * ContactEntry has no equals or hashCode, so lookups match by object identity and entries from
	 * an older load never hit. Weak references let bitmaps be reclaimed; a cleared entry is
	 * decoded again on next access.
	 */
	private HashMap<Object, WeakReference<Bitmap>> bitmapCache = new HashMap<Object, WeakReference<Bitmap>>();
	
	private String[] permissions = new String[]{"android.permission.READ_CONTACTS"};

	public ContactsTileView(Context context) {
		super(context);		
		contentView = new TileGridView(context, this, this);
		addView(contentView);
		
		hintView = new TextView(context);
		hintView.setGravity(Gravity.CENTER);
		hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);		
		addView(hintView);
		
		// Loading starts at construction, so the context must already be a MainActivity here.
		reloadContacts();
	}
	
	private void reloadContacts() {
		
		final MainActivity activity = (MainActivity)getContext();
		// A non-empty hint later tells onSettingsApplied that the last load ran without
		// permission.
		if (activity.getPermissionHelper().hasPermissions(permissions))
			hintView.setText(null);
		else
			hintView.setText(R.string.tap_to_grant_permissions);
		
		// Drops the previous task from the queue; if it is already executing, the identity check
		// in its loop stops it instead.
		if (loadTask != null)
			AppSettings2.getInstance(activity).getTaskQueue().remove(loadTask);
		loadTask = new TaskQueue.Task() {

			private LinkedList<ContactEntry> results = new LinkedList<ContactEntry>();
			
			// Collects contacts that have a photo; stops early once this task is replaced
			@Override
			public void execute() {
				// A null cursor means the query threw; getCursor has then posted a ReloadRunnable
				// and this task publishes an empty list.
				Cursor cursor = getCursor();
				if (cursor != null) {
					while (this == loadTask && cursor.moveToNext()) {
						// Per-row try: a row whose columns cannot be read is skipped and the loop
						// goes on with the next one.
						try {
							String key = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
							String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));							
							// Rows without a photo are left out, e.g. 10 contacts of which 3 have
							// a photo URI give a grid of 3.
							if (!TextUtils.isEmpty(photoUri)) {
								ContactEntry entry = new ContactEntry();
								entry.lookupKey = key;
								entry.photoUri = photoUri;
								results.add(entry);								
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}		
					// Reached both when the rows run out and when the task was replaced mid-loop.
					cursor.close();
				}
			}

			// Publishes the results only if this is still the current task
			@Override
			public void run() {
				if (this == loadTask) {
					// Clearing the field marks that nothing is pending, so the next reload has no
					// finished task to remove.
					loadTask = null;
					contacts.clear();
					contacts.addAll(results);
					results.clear();					
					// Called only after the list swap, so the grid sees the complete new set.
					contentView.onAttach();					
				}
			}			
		};
		AppSettings2.getInstance(activity).getTaskQueue().add(loadTask);
	}
	
	/**
	 * Order: cache, then the photo URI, then CommonUtils.loadContactPhoto by lookup key.
	 * Non-ContactEntry keys and failed decodes return null and are not cached, so they are tried
	 * again on every call.
	 */
	private Bitmap loadPhoto(Object key) {
		WeakReference<Bitmap> bmp = bitmapCache.get(key);
		if (bmp != null && bmp.get() != null)
			return bmp.get();
		if (key instanceof ContactEntry) {
			ContactEntry c = (ContactEntry) key;
			Bitmap bitmap = ContactPhotoView.decodeUri(getContext(), c.photoUri);
			if (bitmap == null)
				bitmap = CommonUtils.loadContactPhoto(getContext(), c.lookupKey, 2);			
			if (bitmap != null) {
				bitmapCache.put(key, new WeakReference<Bitmap>(bitmap));
				return bitmap;
			}
		}
		return null;
	}
	
	private void showQueryError() {
		Toast.makeText(getContext(), R.string.failed_to_query_contacts, Toast.LENGTH_LONG).show();
	}
	
	private static class ContactEntry {
		String lookupKey;
		String photoUri;
	}
	
	/**
	 * Queries _ID, LOOKUP_KEY and PHOTO_URI with no sort order, so contacts appear in whatever
	 * order the provider returns.
	 */
	private Cursor getCursor() {
		try {
			String[] projectionFields = new String[]{
					ContactsContract.Contacts._ID,						
					ContactsContract.Contacts.LOOKUP_KEY,
					ContactsContract.Contacts.PHOTO_URI
			};
			CharSequence selection = getQuerySelection();
			return getContext().getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					projectionFields,
					selection == null ? null : selection.toString(),
					null,
					null);
		} catch(Exception e) {
			e.printStackTrace();
			post(new ReloadRunnable(this));
		}
		return null;
	}
	
	/**
	 * With "showNoNumber" false (default true) this yields the filter HAS_PHONE_NUMBER>0,
	 * excluding contacts without a number; otherwise no condition is added.
	 */
	private String getQuerySelection() {
		boolean showNumber = AppSettings.getBoolean(getContext(), "showNoNumber", true);
		StringBuilder sb = new StringBuilder();
		if (!showNumber) {
			if (sb.length() > 0)
				sb.append(" and ");
			sb.append(ContactsContract.Contacts.HAS_PHONE_NUMBER);
			sb.append(">0");
		}
		return sb.toString();
	}
	
	/**
	 * Falls back to the ic_contacts drawable whenever the base loader yields no icon.
	 */
	static Drawable loadIcon(Context context, JSONObject obj) {
		Drawable drawable = ActionTile.loadIcon(context, obj);
		if (drawable != null)
			return drawable;
		return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_contacts);	
	}

	@Override
	public Drawable getFullImage(Object item) {
		Bitmap bmp = loadPhoto(item);
		if (bmp != null) {			
			if (BaseTile.roundEnabled)
				return BitmapLoader.roundBitmap(bmp, BaseTile.cornerRadius);
			return new BitmapDrawable(getContext().getResources(), bmp);		
		}		
		return null;
	}

	@Override
	public Icon getPrimaryIcon(Object item) {
		return null;
	}

	@Override
	public Icon getSecondaryIcon(Object item) {
		return null;
	}

	@Override
	public boolean isLoaded() {
		return disableAnimation;
	}
	
	@Override
	protected void onLoaded() {
		super.onLoaded();
		contentView.onDetach();
	}
	
	@Override
	protected void putExtraJson(JSONObject obj) throws JSONException {
		super.putExtraJson(obj);
		if (disableAnimation)
			obj.put("da", true);		
		if (oldForm)
			obj.put("o", true);		
	}

	public void onQueryFailed() {
		showQueryError();
	}

	@Override
	public int getBadgeCount(Object item) {
		return 0;
	}

	@Override
	protected boolean isFixedSize() {
		return contentView == null? false : contentView.isAnimating();
	}

	@Override
	protected boolean hasNoIconShadow() {
		return contentView == null ? false : contentView.isVisibleNode();
	}

	@Override
	protected boolean hasNoOutline() {
		return contentView == null ? false : contentView.isFocusable();
	}

	@Override
	protected Intent getDefaultIntent() {
		return null;
	}

	@Override
	public CharSequence getLabel() {
		return null;
	}

	@Override
	public int getThumbnailLayout() {
		return 1;
	}

	@Override
	public int getType() {
		return 14;
	}

	@Override
	public boolean isEligible(Object item) {
		return true;
	}

	@Override
	public boolean isSelected(Object item) {
		return false;
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
		contentView.invalidate();
	}

	@Override
	public AppInfo getItemInfo(Object item) {
		return null;
	}

	@Override
	protected boolean hasNoTileShadow() {
		return contentView == null ? false : contentView.isEmpty();
	}

	@Override
	public Drawable getIcon(Object item) {
		return null;
	}

	@Override
	public void initPadding() {

	}

	@Override
	protected void loadSubclassJson(JSONObject obj) throws JSONException {
		super.loadSubclassJson(obj);
		// Only presence matters, matching putExtraJson, which omits a key when its flag is false.
		disableAnimation = obj.has("da");
		oldForm = obj.has("o");
		contentView.onAttach();
	}

	@Override
	public int size() {		
		return contacts.size();
	}
	
	@Override
	protected boolean allowsHalfSteps() {		
		return false;
	}

	@Override
	public Object getItem2(int position) {	
		return contacts.get(position);
	}
	
	@Override
	protected void onAppearanceChanged() {
		if (contentView != null)
			contentView.onResume();
		// The hint color follows the tile style so it stays readable after appearance changes.
		hintView.setTextColor(BaseTile.getTextColor(getContext(), getStyle()));
	}
	
	@Override
	protected boolean drawBadge(Canvas canvas) {
		// The grid draws in place of the badge whenever it exists, using lastActivityTime.
		if (contentView != null)
			return contentView.drawFrame(canvas, lastActivityTime);
		return super.drawBadge(canvas);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		try {
			// Registered for descendant URIs too; failures are ignored, leaving the tile without
			// live updates. Each attach registers and each detach unregisters.
			getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
		} catch(Exception e) {
			
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			getContext().getContentResolver().unregisterContentObserver(contactsObserver);
		} catch(Exception e) {
			
		}
	}
	
	@Override
	protected void onFocusStateChanged(boolean hasFocus) {
		if (contentView != null)
			contentView.setEnabledState(hasFocus);
		
	}
	
	
	@Override
	protected void onSettingsApplied() {
		// Without an unlock the purchase dialog is shown and nothing else happens.
		if (!AppSettings2.isUnlocked(getContext())) {
			CommonUtils.showPurchaseDialog((Activity)getContext());
			return;
		} else {
			final MainActivity activity = (MainActivity)getContext();
			if (activity.getPermissionHelper().hasPermissions(permissions)) {
				// A hint still showing means contacts were loaded without permission, so they are
				// loaded again now that it is granted.
				if (!TextUtils.isEmpty(hintView.getText()))
					reloadContacts();
				// An empty target sends the tap to activity.showContacts; a set target uses the
				// base behavior.
				if (TextUtils.isEmpty(getTarget()))
					activity.showContacts(this);
				else
					super.onSettingsApplied();				
			} else {
				// Granting reloads the contacts; denying leaves the tile unchanged.
				activity.getPermissionHelper().showPermissionDialog(permissions, R.string.permission_for_this_widget, new PermissionHelper.PermissionCallback() {
					
					@Override
					public void onGranted() {
						reloadContacts();
					}
					
					@Override
					public void onDenied() {
						
					}
				});
			}
		}
	}
	
	@Override
	protected void onSlotSizeChanged() {
		super.onSlotSizeChanged();
		if (contentView != null)
			contentView.onHide();
	}


	@Override
	protected void onDefaultTap() {
		// Recorded before the dialog is shown because the fragment reaches the tile only through
		// this static field.
		currentInstance = this;
		Bundle args = new Bundle();
		// The flags travel in the arguments, so a recreated dialog can set its checkboxes without
		// the tile.
		args.putBoolean("disableAni", disableAnimation);
		args.putBoolean("oldForm", oldForm);
		DialogFragment d = new OptionsDialogFragment();
		d.setArguments(args);
		d.show(((Activity)getContext()).getFragmentManager(), "TileContacts.OptionsDlgFragment");
		if (contentView != null)
			contentView.onShow();
	}

	@Override
	public boolean isDense() {
		return oldForm;
	}
	
	/**
	 * Has no reference of its own to the tile; every change goes through currentInstance.
	 */
	public static class OptionsDialogFragment extends DialogFragment {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (currentInstance != null) {
				if (currentInstance.contentView != null)
					currentInstance.contentView.onDestroy();
				currentInstance = null;
			}
		}
		
		@Override
		public void onStart() {		
			super.onStart();
			// Dismisses itself when no tile is recorded, for example after onStop has cleared it.
			if (currentInstance == null)
				dismiss();
		}
		
		@Override
		public void onStop() {			
			super.onStop();
			currentInstance = null;
		}
		
		/**
		 * Copies both checkbox states into the recorded tile, then re-attaches its grid and
		 * refreshes it; without a recorded tile nothing is saved.
		 */
		private void saveOptions(DialogInterface dialog, int which) {
			if (currentInstance != null) {
				Dialog dlg = getDialog();
				currentInstance.disableAnimation = ((CheckBox)dlg.findViewById(R.id.checkDisableThumbnailAni)).isChecked();
				currentInstance.oldForm = ((CheckBox)dlg.findViewById(R.id.checkOldForm)).isChecked();				
				
				currentInstance.contentView.onAttach();				
				currentInstance.refresh();
			}
		}

		public void onPositiveClick(DialogInterface dialog, int which) {				
			saveOptions(dialog, which);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new TitledDialogBuilder(getActivity());
			builder.setTitle(R.string.options);
			
			View dlgLayout = View.inflate(getActivity(), R.layout.dlg_tile_live_contacts_options, null);
			builder.setView(dlgLayout);
			((CheckBox)dlgLayout.findViewById(R.id.checkDisableThumbnailAni)).setChecked(getArguments().getBoolean("disableAni"));
			((CheckBox)dlgLayout.findViewById(R.id.checkOldForm)).setChecked(getArguments().getBoolean("oldForm"));
			// OK reaches onPositiveClick through DialogButtonListener; Cancel has no listener and
			// only closes the dialog.
			builder.setPositiveButton(android.R.string.ok,  new DialogButtonListener(this));				
			builder.setNegativeButton(android.R.string.cancel, null);		
			return builder.create();
		}
		
	}



}
