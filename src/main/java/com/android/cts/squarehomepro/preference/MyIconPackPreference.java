/*
 * Icon pack picker whose dialog content is wrapped in a padded frame and passed, with the
 * preference title, to CommonUtils.createAlertDialogView. An IconPackDrawableProvider built with
 * this preference is installed as the icon supplier. getIconDrawable returns the default drawable
 * from AppSettings2.
 */
package com.android.cts.squarehomepro.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;
import com.ss.iconpack.AppPickerPreference;

public class MyIconPackPreference extends AppPickerPreference {

    public MyIconPackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setIconSupplier(new IconPackDrawableProvider(this));
    }

    private Drawable loadIconDrawable() {
        return AppSettings2.getInstance(getContext()).getDefaultDrawable();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // The builder's title is removed because the title is already passed into the dialog view
        // built in onCreateDialogView.
        builder.setTitle(null);
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout layout = new FrameLayout(getContext());
        int margin = (int) CommonUtils.dpToPx(getContext(), 20);
        // Adds 20 dp of padding on the left, top and right, and none at the bottom.
        layout.setPadding(margin,margin,margin,0);
        layout.addView(super.onCreateDialogView());

        return CommonUtils.createAlertDialogView(getContext(), getTitle(), layout);
    }

    public Drawable getIconDrawable() {
        return loadIconDrawable();
    }
}
