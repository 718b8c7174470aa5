/*
 * A preference row in the folder editor that picks either the folder's small icon or its full
 * image. The key "appFolderFullImage" selects which Folder field is read and written. A click
 * opens a three-entry popup: reset to default, pick from an icon pack, or pick an image. The
 * pickers are started through the edit activity with R.string.icon or R.string.image as request
 * codes. Their results come back through the public on*ActivityResult methods. Each change updates
 * the Folder, refreshes the preview and marks the activity modified.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import app.result.ResultHost;

import com.android.cts.squarehomepro.BitmapLoader;
import com.android.cts.squarehomepro.EditAppFolderActivity;
import com.android.cts.squarehomepro.Folder;
import com.android.cts.squarehomepro.PickImageActivity;
import com.android.cts.squarehomepro.R;
import com.ss.iconpack.PickIconActivity;
import com.ss.view.ListPopup;

public class AppFolderIconImagePreference extends Preference {
    /**
     * Stays null until onCreateView runs; refreshIcon does nothing until then.
     */
    private ImageView iconView;
	public AppFolderIconImagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        setWidgetLayoutResource(R.layout.l_ip_layout_image_view);
	}

    private EditAppFolderActivity getEditActivity() {
        return (EditAppFolderActivity) getContext();
    }

    private Drawable defaultDrawable() {
        Folder f = getEditActivity().getFolder();
        // The default is the bitmap the Folder generates itself: the full image for the full-image
        // key, the icon bitmap for any other key.
        if (getKey().equals("appFolderFullImage")) {
            return new BitmapDrawable(getContext().getResources(), f.getFullImage(getContext()));
        } else {
            return new BitmapDrawable(getContext().getResources(), f.getIconBitmap(getContext()));
        }
    }

    private void handleIconPicked(ResultHost resulthost, int requestCode, int resultCode, Intent data) {
        final int requestCode_ = requestCode;
        // Only the icon request code is handled; results for any other code are ignored.
        switch(requestCode_) {
        case R.string.icon:
            // -1 is Activity.RESULT_OK; cancelled picks change nothing.
            if (resultCode == -1) {
                String iconPack = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON_PACK");
                String resName = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON");
                try {
                    // A context for the icon-pack package is needed to resolve the returned
                    // drawable name to a resource id inside that package.
                    Context context = ((Context) resulthost).createPackageContext(iconPack, Context.CONTEXT_IGNORE_SECURITY);
                    int id = context.getResources().getIdentifier(resName, "drawable", iconPack);
                    Intent.ShortcutIconResource r = Intent.ShortcutIconResource.fromContext(context, id);
                    // The resolved resource name is turned into the path form that BitmapLoader
                    // and Folder use for icons.
                    resName = BitmapLoader.getIconPath(r.resourceName);
                    
                    Folder f = getEditActivity().getFolder();
                    if (getKey().equals("appFolderFullImage")) {
                        f.setImage(resName);
                    } else {
                        f.setIcon(resName);
                    }
                    refreshIcon();
                    getEditActivity().setModified(true);
                } catch(Exception ex) {
                    // Any failure here, such as a missing pack or null extras, is logged and
                    // reported with a toast. The folder is then left unchanged unless the failure
                    // comes after the setter.
                    ex.printStackTrace();
                    Toast.makeText(getEditActivity(), R.string.failed, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
    }

    private void handleImagePicked(ResultHost resulthost, int requestCode, int resultCode, Intent data) {
        final int requestCode_ = requestCode;
        switch(requestCode_) {
        case R.string.image:
            if (resultCode == -1) {
                // The image picker's selection string is stored as-is, with no resolution step
                // like the icon-pack branch.
                String selection = data.getStringExtra("PickImageActivity.extra.SELECTION");
                Folder f = getEditActivity().getFolder();
                if (getKey().equals("appFolderFullImage")) {
                    f.setImage(selection);
                } else {
                    f.setIcon(selection);
                }
                refreshIcon();
                getEditActivity().setModified(true);
            }
            break;
        }
    }

    @Override
    protected void onClick() {
        // The popup position is its array index: 0 reset, 1 icon pack, 2 image. This must match
        // both the order of the menu_pick_icon_image_entries strings and the switch in
        // onPopupItemSelected.
        Integer[] iconIds = new Integer[3];
        iconIds[0] = R.drawable.ic_cancel;
        iconIds[1] = R.drawable.ic_mall;
        iconIds[2] = R.drawable.ic_image;
        
        Resources res = getContext().getResources();
        String[] items = res.getStringArray(R.array.menu_pick_icon_image_entries);
        ListPopup.showListWithChoice(getContext(), (Activity)getContext(), null, getTitle().toString(), iconIds, items, null, 1, 0, res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding), false, 0, new AppFolderIconClickListener(this), null);
    }

    private void onPopupItemSelected(AdapterView parent, View view, int position, long id) {
        Folder f = getEditActivity().getFolder();
        // Any position other than 0, 1 or 2 does nothing.
        switch(position) {
        case 0:
            if (getKey().equals("appFolderFullImage")) {
                // A null value means use the default; refreshIcon then shows the default text and
                // the generated bitmap.
                f.setImage(null);
            } else {
                f.setIcon(null);
            }
            refreshIcon();
            getEditActivity().setModified(true);
            break;
        case 1:
            {
                Intent intent = new Intent(getEditActivity(), PickIconActivity.class);
                // The request code here must match the case in handleIconPicked, or the result is
                // dropped.
                getEditActivity().startActivityWithCallback(intent, R.string.icon, new AppFolderIconResultListener(this));
            }
            break;
        case 2:
            {
                Intent intent = new Intent(getEditActivity(), PickImageActivity.class);
                // Likewise, R.string.image must match the case in handleImagePicked.
                getEditActivity().startActivityWithCallback(intent, R.string.image, new AppFolderIconTypefaceListener(this));
            }
            break;
        }
    }

    public void onIconActivityResult(ResultHost resulthost, int requestCode, int resultCode, Intent data) {
	    handleIconPicked(resulthost, requestCode, resultCode, data);
    }

    public void onImageActivityResult(ResultHost resulthost, int requestCode, int resultCode, Intent data) {
        handleImagePicked(resulthost, requestCode, resultCode, data);
    }

    public void onMenuItemClick(AdapterView parent, View view, int position, long id) {
        onPopupItemSelected(parent, view, position, id);
    }

    public void refreshIcon() {
        // Guards calls made before the row's view exists, for example from the result handlers.
        if (iconView == null) return;
        Folder f = getEditActivity().getFolder();
        String icon = (getKey().equals("appFolderFullImage")) ? f.getImage() : f.getIcon();
        // Null shows the default summary and the Folder's own bitmap.
        if (icon == null) {
            setSummary(R.string.text_default);
            iconView.setImageDrawable(defaultDrawable());
        } else {
            setSummary(BitmapLoader.getLabelFor(getContext(), icon));
            int iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.icon_size);
            // If the stored path can no longer be loaded, the default bitmap is shown while the
            // summary still names the stored icon.
            Drawable drawable = BitmapLoader.loadDrawable(getContext(), icon, iconSize, iconSize, true);
            iconView.setImageDrawable(drawable == null ? defaultDrawable() : drawable);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Exceptions during binding are swallowed, so a broken icon path cannot stop the row from
        // displaying.
        try {
            refreshIcon();
        } catch(Exception ex) {}
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        iconView = (ImageView) view.findViewById(R.id.imageView);
        // The checkered background shows through transparent parts of the image; FIT_XY stretches
        // the drawable to fill the view.
        iconView.setBackgroundResource(R.drawable.l_cp_check_repeat);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        int p = getContext().getResources().getDimensionPixelSize(R.dimen.menu_button_padding);
        iconView.setPadding(p, p, p, p);
        try {
            refreshIcon();
        } catch(Exception ex) {}
        return view;
    }
}
