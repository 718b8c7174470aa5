/*
 * Lets the user pick a foreground effect from a three-column grid of preview images, and shows the
 * chosen effect as a thumbnail in the preference row. The grid shows UiUtils.effectIds in the
 * order given by UiUtils.sortOrder. A tapped cell persists its sortOrder value as a string, which
 * refreshPreview later parses back into an effectIds index. The preview ImageView is captured in
 * onCreateView, so refreshPreview must not run before it. For pro-only keys without a purchase, a
 * click opens the purchase dialog instead of the grid.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;
import com.android.cts.squarehomepro.UiUtils;

public class ForegroundEffectPreference extends DialogPreference {

    /**
     * Thumbnail inside the row's widget layout; it stays null until onCreateView has run.
     */
    private ImageView previewImage;

    public ForegroundEffectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The title and the OK button are cleared because the title goes to createAlertDialogView
        // instead, and a tap on a cell both saves and dismisses.
        setDialogTitle(null);
        setWidgetLayoutResource(R.layout.layout_tile_preview_widget);
        setPositiveButtonText(null);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        saveSelection(parent, view, position, id);
    }

    private void saveSelection(AdapterView<?> parent, View view, int position, long id) {
        // The grid position is mapped through sortOrder, so the stored value is an effectIds
        // index, not the position. For example, if sortOrder[2] is 5, tapping the third cell
        // stores "5".
        String value = Integer.toString(UiUtils.sortOrder[position]);
        persistString(value);

        refreshPreview();
        getDialog().dismiss();
    }

    public void refreshPreview() {
        // With nothing stored, the default "0" selects effectIds[0]. A stored value that is not a
        // number throws NumberFormatException.
        int index = Integer.parseInt(getPersistedString("0"));
        previewImage.setImageResource(UiUtils.effectIds[index]);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        refreshPreview();
    }

    @Override
    protected void onClick() {
        String key = getKey();
        // Casting the context to Activity requires the preference to be hosted by an Activity.
        if (AppSettings.isProOnlyKey(key) && !AppSettings2.isPurchased(getContext())) {
            CommonUtils.showPurchaseDialog((Activity) getContext());
        } else {
            super.onClick();
        }
    }

    @Override
    protected View onCreateDialogView() {
        GridView gridView = new GridView(getContext());
        gridView.setNumColumns(3);
        gridView.setGravity(Gravity.CENTER_HORIZONTAL);

        // cell size is 70% of 100dp
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.dp100) * 7 / 10;
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return UiUtils.effectIds.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only freshly inflated cells get resized; recycled views keep the size they were
                // given when created.
                if (convertView == null) {
                    convertView = View.inflate(getContext(),
                            R.layout.layout_tile_preview_widget, null);
                    View view = convertView.findViewById(R.id.imageView);
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    // The image fills the cell minus the cell layout's padding; with a 210 px cell
                    // and 10 px padding on each side, it becomes 190 px square.
                    params.width = width - convertView.getPaddingLeft() - convertView.getPaddingRight();
                    params.height = width - convertView.getPaddingTop() - convertView.getPaddingBottom();
                    ((ViewGroup) convertView).updateViewLayout(view, params);
                }
                // This uses the same sortOrder mapping as saveSelection, so the cell a user taps
                // shows the effect that gets saved.
                int value = UiUtils.sortOrder[position];
                ImageView image = (ImageView) convertView.findViewById(R.id.imageView);
                image.setImageResource(UiUtils.effectIds[value]);
                return convertView;
            }
        };
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new ForegroundEffectClickListener(this));

        FrameLayout layout = new FrameLayout(getContext());
        int margin = (int) CommonUtils.dpToPx(getContext(), 20);
        // Adds 20 dp of padding on the left, top and right; the bottom stays at zero.
        layout.setPadding(margin,margin,margin,0);
        // The grid is exactly three cells wide and centred. For example, if dp100 is 300 px, each
        // cell is 210 px and the grid is 630 px wide.
        layout.addView(gridView, new FrameLayout.LayoutParams(
                width * 3, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return CommonUtils.createAlertDialogView(getContext(), getTitle(), layout);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        previewImage = (ImageView) view.findViewById(R.id.imageView);
        // FIT_XY stretches each effect image to fill the thumbnail.
        previewImage.setScaleType(ImageView.ScaleType.FIT_XY);

        refreshPreview();

        return CommonUtils.wrapWithTrialOverlay(getContext(), getKey(), view);
    }
}
