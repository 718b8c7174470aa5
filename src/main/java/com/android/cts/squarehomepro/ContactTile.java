/*
 * Tile view that shows one contact through an inflated layout holding a photo, a round initial
 * badge and a name label. The constructor sizes the badge and the label text from settings and
 * grid geometry, then calls onAppearanceChanged. That method colours the views and records whether
 * the background is opaque, which hasNoIconShadow reports. setContact fills the views and must run
 * before onSettingsApplied, which opens the contact's quick-contact screen and records the use.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

public class ContactTile extends BaseTile {
    private CloudSyncHelper.ContactItem contact;
    private ContactPhotoView photoView;
    private boolean isStyleFlagSet;
    private TextView iconView;
    private TextView labelView;

    public ContactTile(Context context) {
        super(context);
        isStyleFlagSet = false;
        addView(View.inflate(context, R.layout.layout_tile_contact, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iconView = findViewById(R.id.icon);
        labelView = findViewById(R.id.textLabel);
        photoView = findViewById(R.id.photoView);
        BaseTile.setTextGravity(labelView, Gravity.CENTER_VERTICAL);
        BaseTile.setTextTypeface(iconView);
        BaseTile.setTextTypeface(labelView);
        // textSize is a percent of the normal label size, so 120 with a 40px dimen gives
        // 40*120/100 = 48px. Multiplying before dividing keeps integer precision, and 100 leaves
        // the layout's size untouched.
        int textSize = AppSettings.getInt(context, "textSize", 100);
        if (textSize != 100) {
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.text_normal) * textSize / 100);
        }
        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
        // The badge is square, and its side comes from the current orientation and column count.
        layoutParams.width = layoutParams.height = getIconSize(BaseTile.getOrientation(context),
                BaseTile.getColumnCount(context));
        ((ViewGroup) iconView.getParent()).updateViewLayout(iconView, layoutParams);
        // The initial letter fills 70% of the badge, so a 100px badge gets 70px text.
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutParams.width * 7 / 10);
        // Applies the current style once so a new tile is coloured before any later style change.
        onAppearanceChanged();
    }

    /**
     * Contact tiles add no fields of their own to the saved JSON.
     */
    @Override
    protected void putExtraJson(JSONObject jsonObject) {
    }

    @Override
    protected boolean isUnlockable() {
        return AppSettings.getBoolean(getContext(), "longClickCall", true);
    }

    @Override
    protected boolean hasNoIconShadow() {
        return isStyleFlagSet;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected void onAppearanceChanged() {
        int style = getStyle();
        CommonUtils.setViewBackground(getChildAt(0),
                BaseTile.getBackgroundDrawable(getContext(), isEffectOnly(), style));
        // Cached here and returned by hasNoIconShadow, so it always reflects the style applied
        // last.
        isStyleFlagSet = BaseTile.isOpaqueBackground(getContext(), isEffectOnly(), style);
        int textColor = BaseTile.getTextColor(getContext(), style);
        labelView.setTextColor(textColor);
        BaseTile.setTextShadow(labelView);
        iconView.setTextColor(textColor);
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        // Keeps the text colour's RGB and replaces its alpha with 0x50, so 0xFFFFFFFF becomes
        // 0x50FFFFFF, a translucent disc behind the letter.
        drawable.getPaint().setColor((textColor & 0x00FFFFFF) | 0x50000000);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setAntiAlias(true);
        CommonUtils.setViewBackground(iconView, drawable);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Zero sizes are skipped. Otherwise the text is 70% of the smaller of tile width and badge
        // width, so width 60 with a 100px badge gives 42px.
        if (width > 0 && height > 0) {
            ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(width, layoutParams.width) * 7 / 10);
        }
    }

    @Override
    protected void onFocusStateChanged(boolean hasFocus) {
        // Focus enlarges the badge by 15% and the photo by 3.75%, and losing focus restores both
        // to 1.
        iconView.setScaleX(hasFocus ? 1.15F : 1.0F);
        iconView.setScaleY(hasFocus ? 1.15F : 1.0F);
        photoView.setScaleX(hasFocus ? 1.0375F : 1.0F);
        photoView.setScaleY(hasFocus ? 1.0375F : 1.0F);
    }

    @Override
    protected void onSettingsApplied() {
        // contact is set only by setContact, so this needs a contact bound first.
        Intent intent = new Intent(ContactsContract.QuickContact.ACTION_QUICK_CONTACT);
        intent.setData(contact.getLookupUri());
        // The tile's screen rectangle goes with the launch, and after the start the contact's
        // lookupKey is reported as used.
        CommonUtils.startActivityFromIntent(getContext(), intent, CommonUtils.getViewScreenRect(this));
        AppSettings2.getInstance(getContext()).onContactUsed(contact.lookupKey);
    }

    protected void hideLabel() {
        labelView.setVisibility(View.INVISIBLE);
    }

    public void setContact(CloudSyncHelper.ContactItem contact) {
        // This compares references, so rebinding the same object skips redrawing the photo and
        // texts.
        if (this.contact != contact) {
            this.contact = contact;
            photoView.setPhoto(contact);
            // The badge shows the upper-cased first character, so "alice" gives "A", and a null or
            // empty name shows "?".
            iconView.setText(TextUtils.isEmpty(contact.displayName) ? "?" :
                    Character.toString(Character.toUpperCase(contact.displayName.charAt(0))));
            labelView.setText(contact.displayName);
        }
    }

    protected void setShowNameOnPhoto(boolean toFront) {
        ViewGroup overlay = (ViewGroup) getChildAt(0);
        if (overlay != null) {
            // Acts on the inflated root. true raises the label above the photo, and false raises
            // the photo over the label.
            overlay.bringChildToFront(toFront ? labelView : photoView);
        }
    }

    /**
     * Nothing extra is read back for this tile type.
     */
    @Override
    protected void loadSubclassJson(JSONObject item) {
    }

    /**
     * Pressing draws no extra visual on this tile.
     */
    @Override
    protected void setPressedVisual(boolean pressed) {
    }
}
