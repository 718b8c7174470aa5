/*
 * A dialog preference that lets the user choose one of seven adaptive-icon shape styles. The
 * constructor renders every style once into iconDrawables. The dialog shows them in a three-column
 * grid, and a tap reaches selectIcon through onIconSelected. selectIcon stores the tapped index as
 * an int and redraws the small preview in the row's widget area. The stored index is used directly
 * as an index into iconDrawables.
 */
package com.android.cts.squarehomepro.preference;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;

@TargetApi(Build.VERSION_CODES.O)
public class AdaptiveIconPreference extends DialogPreference {
    private Drawable[] iconDrawables;
    private ImageView previewImage;

	public AdaptiveIconPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        setWidgetLayoutResource(R.layout.l_ip_layout_image_view);
        // The array index doubles as the style number passed to createAdaptiveIconForStyle, so the
        // persisted value must stay within 0..6.
        iconDrawables = new Drawable[7];
        for (int i=0; i<iconDrawables.length; ++i) {
            // Style 0 gets the ic_sys foreground; styles 1 to 6 get a transparent foreground over
            // the same gray background, so only the shape is visible.
            if (i == 0) {
                iconDrawables[i] = AppSettings.createAdaptiveIconForStyle(
                    new ColorDrawable(Color.GRAY), ContextCompat.getDrawable(getContext(), R.drawable.ic_sys), i);
            }
            else {
                iconDrawables[i] = AppSettings.createAdaptiveIconForStyle(
                    new ColorDrawable(Color.GRAY), ContextCompat.getDrawable(getContext(), R.drawable.ic_transparent), i);
            }
        }
	}
	
    private void selectIcon(AdapterView parent, View view, int position, long id) {
        // Storing and redrawing happen only when the choice changes; tapping the current style
        // just closes the dialog.
        if (getPersistedInt(0) != position) {
            persistInt(position);
            updatePreview();
        }
        getDialog().dismiss();
	}

	public void onIconSelected(AdapterView parent, View view, int position, long id) {
		selectIcon(parent, view, position, id);
	}

    public void updatePreview() {
        // A stored value outside 0..6 would throw ArrayIndexOutOfBoundsException on the next line.
        int style = AppSettings.getInt(getContext(), getKey(), 0);
        // previewImage is assigned in onCreateView. Preference builds a row by calling
        // onCreateView before onBindView, so it is set by the time onBindView gets here.
        previewImage.setImageDrawable(iconDrawables[style]);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updatePreview();
    }

    @Override
    protected View onCreateDialogView() {
        final Context context = getContext();

        GridView grid = new GridView(context);
        // The 20dp padding is converted to pixels and truncated to an int before use.
        int pad_size = (int)CommonUtils.dpToPx(context, 20);
        grid.setPadding(pad_size, pad_size, pad_size, pad_size);
        // With three columns, the seven styles lay out as rows of 3, 3 and 1.
        grid.setNumColumns(3);
        // The layout resource is 0 because getView below builds its own ImageView and never
        // inflates one.
        grid.setAdapter(new ArrayAdapter<Drawable>(context, 0, iconDrawables) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // New cells get 15dp padding and a fixed 80dp height at full column width;
                // recycled cells only have their drawable swapped.
                if (convertView == null) {
                    convertView = new ImageView(getContext());
                    int p = (int)CommonUtils.dpToPx(getContext(), 15);
                    convertView.setPadding(p, p, p, p);
                    int h = (int)CommonUtils.dpToPx(getContext(), 80);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h));
                }
                ((ImageView)convertView).setImageDrawable(getItem(position));
                return convertView;
            }
        });
        grid.setOnItemClickListener(new AdaptiveIconClickListener(this));

        // The title is passed into the custom view here, which pairs with onPrepareDialogBuilder
        // clearing the builder's own title.
        return CommonUtils.createAlertDialogView(context, getTitle(), grid);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // R.id.imageView comes from the widget layout set in the constructor; the 5dp padding
        // keeps the preview inset.
        previewImage = (ImageView) view.findViewById(R.id.imageView);
        int p = (int)CommonUtils.dpToPx(getContext(), 5);
        previewImage.setPadding(p, p, p, p);
        updatePreview();
        return view;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(null);
        super.onPrepareDialogBuilder(builder);
    }
}
