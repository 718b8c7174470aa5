/*
 * Spinner that shows one adapter entry, the comma-joined selected items, and opens a multi-choice
 * AlertDialog instead of the usual dropdown. Ticks in the dialog edit the selected array in place
 * and refresh the summary right away. OK copies selected into previousSelected and notifies the
 * listener; Cancel restores the array and the summary text saved when the dialog opened. setItems
 * must run before any method that reads items or selected, and it selects the first item.
 */
package com.ss.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultiSpinner extends Spinner implements
		DialogInterface.OnMultiChoiceClickListener {

	public interface SelectionListener {
		public void onIndicesChanged(List<Integer> selectedIndices, MultiSpinner spinner);
		public void onSelectionChanged(List<String> selectedStrings, MultiSpinner spinner);
	}

	private String[] items = null;
	private String title;
	/**
	 * Working state that the dialog edits directly, because this array is passed to
	 * setMultiChoiceItems.
	 */
	private boolean[] selected = null;
	/**
	 * Last applied selection, restored on Cancel.
	 */
	private boolean[] previousSelected = null;
	private String selectedText = null;

	/**
	 * Always holds a single string, the summary text.
	 */
	private ArrayAdapter<String> adapter;

	private MultiSpinner.SelectionListener selectionListener;

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		// Calls the superclass because this class's own setAdapter throws.
		super.setAdapter(adapter);
	}

	public void setListener(MultiSpinner.SelectionListener listener) {
		this.selectionListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Throws when no items are set or the index is past the end.
		if (selected != null && which < selected.length) {
			selected[which] = isChecked;

			adapter.clear();
			adapter.add(buildSelectedText());
		} else {
			throw new IllegalArgumentException(
					"Argument 'which' is out of bounds.");
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean performClick() {
		// Returns true without calling super, so the standard spinner popup never opens.
		AlertDialog.Builder builder = getAlertDialogBuilder();

		if (getTitle() != null) {
			builder.setTitle(getTitle());
		}

		builder.setMultiChoiceItems(items, selected, this);

		// save selected text on open dialog
		selectedText = getSelectedItemsAsString();

		if (getSelectAllText() != null) {
			builder.setNeutralButton(getSelectAllText(), new MultiSpinner.SelectAllClickListener(this));
		}

		builder.setPositiveButton(android.R.string.ok, new MultiSpinner.ApplyClickListener(this));
		builder.setNegativeButton(android.R.string.cancel, new MultiSpinner.RestoreClickListener(this));

		builder.show();
		return true;
	}

	/**
	 * Override to supply a differently configured builder.
	 */
	protected AlertDialog.Builder getAlertDialogBuilder() {
		return new AlertDialog.Builder(getContext());
	}

	/**
	 * Subclasses return a label to get a select-all neutral button; null means no button.
	 */
	protected CharSequence getSelectAllText() {
		return null;
	}

	private class SelectAllClickListener implements DialogInterface.OnClickListener {

		MultiSpinner multiSpinner;

		public SelectAllClickListener(MultiSpinner multiSpinner) {
			this.multiSpinner = multiSpinner;
		}

		public void onClick(DialogInterface dialog, int which) {
			this.multiSpinner.onSelectAllClick(dialog, which);
		}
	}

	private class ApplyClickListener implements DialogInterface.OnClickListener {

		MultiSpinner multiSpinner;

		public ApplyClickListener(MultiSpinner multiSpinner) {
			this.multiSpinner = multiSpinner;
		}

		public void onClick(DialogInterface dialog, int which) {
			this.multiSpinner.applySelection(dialog, which);
		}
	}

	private class RestoreClickListener implements DialogInterface.OnClickListener {
		MultiSpinner multiSpinner;

		public RestoreClickListener(MultiSpinner multiSpinner) {
			this.multiSpinner = multiSpinner;
		}

		public void onClick(DialogInterface dialog, int which) {
			this.multiSpinner.restoreSelection(dialog, which);
		}
	}

	/**
	 * The listener gets the indices first, then the strings, both read from the newly applied
	 * selection.
	 */
	void applySelection(DialogInterface dialog, int which) {
		// save applied selection
		System.arraycopy(selected, 0, previousSelected, 0, selected.length);

		if (selectionListener != null) {
			selectionListener.onIndicesChanged(getSelectedIndices(), this);
			selectionListener.onSelectionChanged(getSelectedStrings(), this);
		}
	}

	/**
	 * Puts back the text snapshot taken in performClick along with the last applied flags.
	 */
	void restoreSelection(DialogInterface dialog, int which) {
		adapter.clear();
		adapter.add(selectedText);

		// restore applied selection
		System.arraycopy(previousSelected, 0, selected, 0, previousSelected.length);
	}

	/**
	 * Changes only the working array, so previousSelected and the listener stay untouched until
	 * OK.
	 */
	private void selectAll() {
		// select all items
		Arrays.fill(selected, true);

		adapter.clear();
		adapter.add(buildSelectedText());
	}

	void onSelectAllClick(DialogInterface dialog, int which){
		selectAll();
	}

	/**
	 * Joins the selected items with ", " in item order; the flag is set once an item is appended.
	 * Example: items {A, B, C} with {true, false, true} give "A, C", and no selection gives "".
	 */
	private String buildSelectedText() {
		StringBuilder spinnerBuilder = new StringBuilder();
		boolean someUnselected = false;

		for (int i = 0; i < items.length; i++) {
			if (selected[i]) {
				if (someUnselected) {
					spinnerBuilder.append(", ");
				}

				spinnerBuilder.append(items[i]);
				someUnselected = true;
			}
		}
		return spinnerBuilder.toString();
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		throw new RuntimeException(
				"setAdapter is not supported by MultiSelectSpinner.");
	}

	/**
	 * An empty array throws at items[0]; otherwise the first item becomes the selected and applied
	 * default.
	 */
	public void setItems(String[] items) {
		this.items = items;
		selected = new boolean[items.length];
		previousSelected = new boolean[items.length];

		adapter.clear();
		adapter.add(this.items[0]);

		Arrays.fill(selected, false);
		selected[0] = true;
		previousSelected[0] = true;
	}

	public void setItems(List<String> items) {
		this.items = items.toArray(new String[0]);
		selected = new boolean[this.items.length];
		previousSelected = new boolean[this.items.length];

		adapter.clear();
		adapter.add(this.items[0]);

		Arrays.fill(selected, false);
		selected[0] = true;
		previousSelected[0] = true;
	}

	@Override
	public void setSelection(int index) {
		// Clears every flag first, so an out-of-range index throws with both arrays all false and
		// the summary not refreshed.
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
			previousSelected[i] = false;
		}

		if (index >= 0 && index < selected.length) {
			selected[index] = true;
			previousSelected[index] = true;
		} else {
			throw new IllegalArgumentException("Index " + index
					+ " is out of bounds.");
		}

		adapter.clear();
		adapter.add(buildSelectedText());
	}

	/**
	 * Sets only the indexes that are in the <code>selectedIndices</code> list.
	 * @param selectedIndices
	 */
	public void setSelection(int[] selectedIndices) {

		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
			previousSelected[i] = false;
		}
		// Indices before a bad one stay set when the exception is thrown.
		for (int index : selectedIndices) {
			if (index >= 0 && index < selected.length) {
				selected[index] = true;
				previousSelected[index] = true;
			} else {
				throw new IllegalArgumentException("Index " + index
						+ " is out of bounds.");
			}
		}

		adapter.clear();
		adapter.add(buildSelectedText());
	}

	/**
	 * Sets only the strings that are in the <code>selection</code> list.
	 * @param selection
	 */
	public void setSelection(List<String> selection) {
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
			previousSelected[i] = false;
		}

		// Each string is compared with every item, so duplicate items all match and unknown
		// strings are ignored.
		for (String sel : selection) {
			for (int j = 0; j < items.length; ++j) {
				if (items[j].equals(sel)) {
					selected[j] = true;
					previousSelected[j] = true;
				}
			}
		}

		adapter.clear();
		adapter.add(buildSelectedText());
	}

	/**
	 * Same matching as the List overload, for an array.
	 */
	public void setSelection(String[] selection) {
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
			previousSelected[i] = false;
		}

		for (String sel : selection) {
			for (int j = 0; j < items.length; ++j) {
				if (items[j].equals(sel)) {
					selected[j] = true;
					previousSelected[j] = true;
				}
			}
		}

		adapter.clear();
		adapter.add(buildSelectedText());
	}

	/**
	 * Returned in item order, not in the order the items were selected.
	 */
	public List<String> getSelectedStrings() {
		List<String> selection = new LinkedList<String>();

		for (int i = 0; i < items.length; ++i) {
			if (selected[i]) {
				selection.add(items[i]);
			}
		}

		return selection;
	}

	public List<Integer> getSelectedIndices() {
		List<Integer> selection = new LinkedList<Integer>();

		for (int i = 0; i < items.length; ++i) {
			if (selected[i]) {
				selection.add(i);
			}
		}

		return selection;
	}

	/**
	 * Gives the same text as buildSelectedText; performClick stores it for Cancel to restore.
	 */
	public String getSelectedItemsAsString() {
		StringBuilder sb = new StringBuilder();
		boolean foundOne = false;

		for (int i = 0; i < items.length; ++i) {
			if (selected[i]) {
				if (foundOne) {
					sb.append(", ");
				}
				foundOne = true;

				sb.append(items[i]);
			}
		}
		return sb.toString();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public CharSequence getTitle() {
		return this.title;
	}
}
