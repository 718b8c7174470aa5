/*
 * Lets the user set one tile's background to the default, a color or a picked image, stored as a
 * single string. The value is null for the default, BitmapLoader's hex string for a color, or the
 * path returned by PickImageActivity for an image. onClick shows a three-item list popup.
 * onItemClick, onMenuChoice and onActivityResult are the public entry points for the menu
 * position, the chosen color and the image result, and each forwards to a private handler.
 * refreshPreview redraws the widget image and the summary from the stored value, and it does
 * nothing until onCreateView has found the preview view.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.android.cts.squarehomepro.BitmapLoader;
import com.android.cts.squarehomepro.PickImageActivity;
import com.android.cts.squarehomepro.R;
import com.ss.colorpicker.ColorPickerDialog;
import com.ss.view.ListPopup;

import app.result.ResultHost;

public class TileBackgroundPreference extends Preference {

    /**
     * Stays null until onCreateView runs; refreshPreview checks for that.
     */
    private ImageView previewView;

    public TileBackgroundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.l_ip_layout_image_view);
    }

    private ColorDrawable getDefaultColor() {
        String key = getKey();
        // The key must be "tileBackground_" followed by an integer, e.g. "tileBackground_4" gives
        // tile 4. Any other suffix throws NumberFormatException.
        int tile = Integer.parseInt(key.substring("tileBackground_".length()));
        // default tile colors are consecutive color resources starting at this id
        return new ColorDrawable(getContext().getResources().getColor(tile + 2131034223));
    }

    private void saveChoice(int choice) {
        // Storing the color's hex string replaces any earlier image path or default.
        persistString(BitmapLoader.toHexString(choice));
        refreshPreview();
    }

    private void onImagePicked(ResultHost permHost, int requestCode, int resultCode, Intent data) {
        // R.string.image doubles as the request code, matching the one passed when the picker is
        // started in handleMenuChoice.
        if (requestCode == R.string.image) {
            // handle result of pick image chooser
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("PickImageActivity.extra.SELECTION");
                persistString(path);
                refreshPreview();
            }
        }
    }

    private void handleMenuChoice(AdapterView parent, View view, int position, long id) {
        switch (position) {
            case 0: {
                // Position 0 stores null, which refreshPreview shows as the default color and
                // summary.
                persistString(null);
                refreshPreview();
            } break;

            case 1: {
                // select color
                String currentValue = getPersistedString(null);
                int curColor;
                // With nothing stored, the picker starts at the tile's default color. Otherwise
                // the stored value is parsed, with the default color as the fallback.
                if (currentValue == null) {
                    curColor = getDefaultColor().getColor();
                } else {
                     curColor = BitmapLoader.colorFromValue(currentValue, getDefaultColor().getColor());
                }

                new ColorPickerDialog(getContext(), new ColorPickedCallback(this), curColor).show();
            } break;

            case 2: {
                // select image
                Intent intent = new Intent(getContext(), PickImageActivity.class);
                // The host context must implement ResultHost, or this cast fails.
                ResultHost permHost = (ResultHost) getContext();
                permHost.startActivityWithCallback(intent, R.string.image,
                        new ImagePickCallback(this));
            } break;
        }
    }

    public void onMenuChoice(int choice) {
        saveChoice(choice);
    }

    public void onActivityResult(ResultHost permHost, int requestCode, int resultCode, Intent data) {
        onImagePicked(permHost, requestCode, resultCode, data);
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        handleMenuChoice(parent, view, position, id);
    }

    public void refreshPreview() {
        if (previewView == null) {
            return;
        }

        String value = getPersistedString(null);
        // A null value means the default background, so the summary says default and the preview
        // shows the tile's default color.
        if (value == null) {
            setSummary(R.string.text_default);
            previewView.setImageDrawable(getDefaultColor());

        } else {
            // set summary to a readable string that describes the value
            setSummary(BitmapLoader.getLabelFor(getContext(), value));

            // load image
            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.icon_size);
            Drawable d = BitmapLoader.loadDrawable(getContext(), value, padding, padding, true);
            // If loading returns null, e.g. for an image that cannot be read, the default color is
            // shown instead.
            previewView.setImageDrawable(d != null ? d : getDefaultColor());
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Exceptions from the refresh are swallowed, so a bad stored value or key cannot break
        // binding of the row.
        try {
            refreshPreview();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void onClick() {
        // The order of these icons must line up with the labels array and with positions 0 to 2 in
        // handleMenuChoice.
        Integer icons[] = new Integer[]{
                R.drawable.ic_cancel,
                R.drawable.ic_color,
                R.drawable.ic_image,
        };

        Resources res = getContext().getResources();
        String labels[] = res.getStringArray(R.array.menu_pick_tile_background_entries);
        int padding = res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding);

        ListPopup.showListWithChoice(getContext(), (Activity) getContext(), null,
                getTitle().toString(), icons, labels, null, 1,
                0, padding, false, 0, new TileMenuCallback(this), null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        // R.id.imageView comes from the widget layout set in the constructor, so the preview view
        // exists only after this call.
        previewView = (ImageView) view.findViewById(R.id.imageView);
        previewView.setBackgroundResource(R.drawable.l_cp_check_repeat);
        previewView.setScaleType(ImageView.ScaleType.FIT_XY);
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.menu_button_padding);
        previewView.setPadding(padding, padding, padding, padding);

        // The preview is refreshed here because refreshPreview returns early while previewView is
        // still null.
        try {
            refreshPreview();
        } catch (Exception e) {
            // ignored
        }

        return view;
    }
}
