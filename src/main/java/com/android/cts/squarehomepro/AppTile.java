/*
 * A launcher tile that shows one launch target (app entry, pinned shortcut, intent action, contact
 * or other shortcut) or an AppInfo set through setItem, and feeds icon, label, notification and
 * image data to a SquareTileView. Tile state lives in target, longClickTarget, appInfo and the
 * user customisations; putExtraJson and loadSubclassJson save and restore it under short JSON
 * keys, and createTarget rebuilds targets from their stored strings. The setters and
 * setTarget/setItem route through clearState and resetAll2, which drop the icon cache, the
 * notification panel and the loaded images. Full images are loaded by FullImageFactory, which is
 * queued on the shared TaskQueue: execute loads and run refreshes the layout. When a target is set
 * and the setting allows it, a MediaSquareView can replace the icon layout with a cross-fade.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import app.result.ResultHost;
import app.display.TaskQueue;
import com.ss.launcher.counter.BadgeCounter2;
import com.ss.launcher.counter.NotificationsPanel;
import com.ss.launcher.utils.ComponentUtils;
import com.ss.launcher.utils.LaunchItem;
import com.ss.launcher.utils.LaunchableItem;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.view.MenuLayout;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppTile extends BaseTile implements SquareTileView.TileData {
    /**
     * Tile whose options dialog is showing; the dialog fragment has no reference of its own and
     * writes its results here. It is set in the default branch of onMenuEntrySelected just before
     * the fragment is shown, and cleared in onDismiss and onStop. Being static, it can point at
     * only one tile at a time.
     */
    private static AppTile pendingOptionsOwner;

    public static class OptionsDialogFragment extends DialogFragment {
        /**
         * Copies the dialog's controls into pendingOptionsOwner. The banner index is copied only
         * when showBanner is true, so a disabled "N/A" spinner never overwrites the stored index.
         * refreshImage runs before refresh so the tile redraws with a full image loaded under the
         * new banner setting.
         */
        private void applyOptions(boolean showBanner, DialogInterface dialogInterface,
                int button) {
            // Null once the dialog has been stopped or dismissed; in that case there is no tile
            // left to update.
            if (pendingOptionsOwner != null) {
                if (showBanner) {
                    Spinner bannerSpinner = getDialog().findViewById(R.id.spinnerBanner);
                    pendingOptionsOwner.bannerIndex = bannerSpinner.getSelectedItemPosition();
                }
                CheckBox stayOnFullImageView = getDialog().findViewById(R.id.checkStayOnFullImage);
                CheckBox noMarqueeView = getDialog().findViewById(R.id.checkNoMarqueeFullImage);
                pendingOptionsOwner.stayOnFullImage = stayOnFullImageView.isChecked();
                pendingOptionsOwner.noMarquee = noMarqueeView.isChecked();

                pendingOptionsOwner.refreshImage();
                pendingOptionsOwner.refresh();
            }
        }

        public void onOptionsConfirmed(boolean showBanner, DialogInterface dialogInterface,
                int button) {
            applyOptions(showBanner, dialogInterface, button);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the bundle written in onMenuEntrySelected: "banner", "stayOnFullImage",
            // "noMarqueeFullImage" and "bannerAvailable".
            AlertDialog.Builder builder = new TitledDialogBuilder(getActivity());
            builder.setTitle(R.string.options);

            View diagView = View.inflate(getActivity(), R.layout.dlg_tile_general_options, null);
            builder.setView(diagView);
            boolean bannerSpinEnabled;

            bannerSpinEnabled = getArguments().getBoolean("bannerAvailable");
            Spinner bannerSpinner = diagView.findViewById(R.id.spinnerBanner);
            // Without a banner the spinner gets the single entry "N/A", is set to position 0 and
            // is disabled. The stored index is shown only when banners exist, and it must then
            // fall within the banner_entries array.
            String[] bannerTypes = bannerSpinEnabled
                    ? getActivity().getResources().getStringArray(R.array.banner_entries)
                    : new String[]{"N/A"}
                    ;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, bannerTypes);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bannerSpinner.setAdapter(adapter);
            bannerSpinner.setSelection(
                    bannerSpinEnabled ? getArguments().getInt("banner") : 0);
            bannerSpinner.setEnabled(bannerSpinEnabled);
            CheckBox stayOnFullImageView = diagView.findViewById(R.id.checkStayOnFullImage);
            stayOnFullImageView.setChecked(getArguments().getBoolean("stayOnFullImage"));
            CheckBox noMarqueeView = diagView.findViewById(R.id.checkNoMarqueeFullImage);
            noMarqueeView.setChecked(getArguments().getBoolean("noMarqueeFullImage"));

            // The lambda captures bannerSpinEnabled, which tells applyOptions whether to read the
            // spinner back.
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> onOptionsConfirmed(bannerSpinEnabled, dialog, which));
            builder.setNegativeButton(android.R.string.cancel, null);

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Clearing here and in onStop ties the static owner to one showing of the dialog. If
            // the activity stops and then restarts, onStart finds no owner and closes the restored
            // dialog rather than letting it write to a tile it no longer knows.
            pendingOptionsOwner = null;
        }

        @Override
        public void onStart() {
            super.onStart();

            if (pendingOptionsOwner == null)
                dismiss();
        }

        @Override
        public void onStop() {
            super.onStop();
            pendingOptionsOwner = null;
        }
    }

    /**
     * Keeps "not loaded yet" (holder is null) separate from "loaded, nothing found" (holder
     * present with a null value), so a failed load is not retried on every draw.
     */
    private static class ValueHolder {
        Object value;

        ValueHolder(Object value) {
            this.value = value;
        }

        Object getValue() {
            return value;
        }
    }

    /**
     * Provides the tile's large image. fullImageHolder holds the custom image file, the app banner
     * or the contact photo. itemImageHolder holds the app's notification picture, which getImage
     * shows first. reload clears both holders. recycle clears only the notification picture, so
     * the next getImage queues the task again and execute reuses the full image it already has.
     */
    private class FullImageFactory extends TaskQueue.Task implements SquareTileView.ImageFactory {
        private ValueHolder fullImageHolder;
        private ValueHolder itemImageHolder;

        @Override
        public boolean isAnimated() {
            // Returns false for an AppInfo tile. With a custom path it checks the extension after
            // lowercasing with the settings locale, so "Photo.JPG" gives true and "a.png" gives
            // false. With no path it returns true.
            if (appInfo != null)
                return false;
            else if (fullImagePath != null) {
                String path = fullImagePath.toLowerCase(AppSettings2
                        .getInstance(getContext()).getLocale());
                return path.endsWith(".jpg")
                        || path.endsWith(".jpeg");

            } else
                return true;
        }

        @Override
        public void reload() {
            fullImageHolder = null;
            itemImageHolder = null;
        }

        @Override
        public boolean isLoaded() {
            // A holder that carries null does not count, so a tile whose notification picture was
            // found to be empty still reports not loaded.
            return itemImageHolder != null && itemImageHolder.getValue() != null;
        }

        @Override
        public void recycle() {
            itemImageHolder = null;
        }

        @Override
        public Drawable getImage() {
            Context context = getContext();

            // A folder shows its AppInfo bitmap directly; this path neither caches nor queues
            // anything.
            if (isFolder() && AppSettings.getBoolean(context, "fullImageOnFolder", true)) {
                Bitmap bitmap = appInfo.getBitmap2(context);
                if (bitmap != null)
                    return new BitmapDrawable(context.getResources(), bitmap);
                else
                    return null;
            }

            // The task fills both holders, so once execute has run, later calls stop queuing until
            // reload or recycle clears a holder again.
            if (fullImageHolder == null || itemImageHolder == null)
                AppSettings2.getInstance(context).getTaskQueue().add(this);

            if (itemImageHolder != null && itemImageHolder.getValue() != null)
                return (Drawable) itemImageHolder.getValue();
            else if (fullImageHolder != null)
                return (Drawable) fullImageHolder.getValue();
            else
                return null;
        }

        @Override
        public void execute() {
            Context context = getContext();
            // fullImageFromItem is reset only when the full image will be looked up again; after a
            // recycle it keeps its value because the full image is reused.
            if (fullImageHolder == null)
                fullImageFromItem = false;
            // Images are decoded at the size the tile currently draws, which is why
            // onSlotSizeChanged reloads them.
            int tileSize = BaseTile.getTileSize(context);
            int orientation = BaseTile.getOrientation(context);
            int columnCount = BaseTile.getColumnCount(context);
            int width = getDrawnWidth(tileSize, orientation, columnCount);
            int height = getDrawnHeight(tileSize, orientation, columnCount);

            if (fullImageHolder == null) {
                // A custom image file comes first. When it yields nothing the holder stays null,
                // so the target-based sources below can still fill it.
                Drawable image = BitmapLoader.loadDrawable(context, fullImagePath, width, height, true);
                if (image != null)
                    fullImageHolder = new ValueHolder(image);
            }

            if (target != null) {
                // Target type 0 is an app entry. It uses the notification picture only while the
                // app has visible notifications. With "disablePicture" an empty holder is stored,
                // so the picture is not fetched again.
                if (target.getType() == 0) {
                    AppInfo appInfo = getItem();
                    if (itemImageHolder == null && appInfo != null && appInfo.getVisibleCount(context) > 0) {
                        if (AppSettings.getBoolean(context, "disablePicture", false))
                            itemImageHolder = new ValueHolder(null);
                        else
                            itemImageHolder = new ValueHolder(appInfo.getNotiPicture(context));
                    }

                    // The app banner is used only when no custom image loaded and the banner
                    // setting or slot shape calls for it (see isPrimaryImageNeeded).
                    if (fullImageHolder == null && appInfo != null && isPrimaryImageNeeded(orientation, columnCount)) {
                        Drawable image = appInfo.getBannerDrawable(context);
                        // fullImageFromItem is reset whenever the full image is loaded again and is
                        // true only when the item's banner was actually obtained. isBadgeShown()
                        // reports it.
                        fullImageFromItem = (image != null);
                        fullImageHolder = new ValueHolder(image);
                    }
                } else if (target.getType() == 2) {
                    // Type 2 is a plain shortcut. For a call or contact intent, the contact's
                    // photo becomes the full image, and getLabel then hides the name unless
                    // "showNameOnPhoto" is set.
                    Intent intent = ((ShortcutItem) target).getIntent();
                    if (CommonUtils.isCallOrContactIntent(intent)) {
                        Bitmap photo = CommonUtils.loadContactPhoto(context,
                                CommonUtils.getContactLookupKey(context, intent), 1);

                        if (photo != null) {
                            fullImageHolder = new ValueHolder(new BitmapDrawable(context.getResources(), photo));
                        }
                    }
                }
            }

            // Missing images are recorded as empty holders, which stops getImage from queuing the
            // task again for the same result.
            if (fullImageHolder == null)
                fullImageHolder = new ValueHolder(null);

            if (itemImageHolder == null)
                itemImageHolder = new ValueHolder(null);
        }

        @Override
        public void run() {
            // Runs after execute and makes the layout pick up the images just loaded.
            iconLayout.onResumeRefresh();
        }
    }

    /**
     * Main content view; it stays in the tile and is only hidden while the media player is
     * showing.
     */
    private SquareTileView iconLayout;
    /**
     * Created lazily by updateMediaController and removed by resetAll2 when the target is cleared.
     */
    private MediaSquareView mediaController;
    /**
     * Primary launch item. It is ignored for icon, label and launch whenever appInfo is set.
     */
    private PanelItem target;
    /**
     * Optional item launched by onUnlockRequested. Its presence alone makes the tile unlockable.
     */
    private PanelItem longClickTarget;
    /**
     * Set only through setItem, which clears target first. It is cleared again by setTarget,
     * setTargetFromResult and loadSubclassJson.
     */
    private AppInfo appInfo;
    private boolean showMatchedLabel;
    private String customLabel;
    private String iconPath;
    private String fullImagePath;
    /**
     * 0 shows the banner only on a slot twice as wide as it is tall, and 1 always shows it;
     * isPrimaryImageNeeded accepts no other value.
     */
    private int bannerIndex = 0;
    private boolean stayOnFullImage;
    private boolean noMarquee;

    /**
     * Built on demand by getNotiPanel and dropped by resetAll2 so it follows the current target.
     */
    private NotificationsPanel notiPanel;
    /**
     * Icon built by getIcon for non-AppInfo tiles. Anything that changes the icon source sets it
     * to null.
     */
    private ValueHolder iconCache;
    /**
     * True only when execute got the full image from the app's banner; isBadgeShown reports it.
     */
    private boolean fullImageFromItem;

    public AppTile(Context context) {
        super(context);
        iconLayout = new SquareTileView(context);
        addView(iconLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The layout is bound before any constructor below sets a target, because setTarget and
        // resetAll2 call into iconLayout.
        iconLayout.bind(this, this);
    }

    public AppTile(Context context, LaunchableItem res) {
        this(context);
        // setTarget releases any previous target and resets the caches, so each constructor starts
        // from a clean tile.
        setTarget(AppShortcutItem.fromAppEntry(res));
    }

    public AppTile(Context context, LaunchItem res) {
        this(context);
        setTarget(PinnedShortcutItem.create(res));
    }

    public AppTile(Context context, int res) {
        this(context);
        setTarget(AppIntentActionItem.create(context, res));
    }

    public AppTile(Context context, Intent ia) {
        this(context);
        setTargetFromResult(ia);
    }

    @SuppressLint("InlinedApi")
    public AppTile(Context context, CloudSyncHelper.ContactItem photo) {
        this(context);
        // The target is assigned directly, without setTarget. stayOnFullImage is set so
        // isHomeEnabled reports true for this contact tile.
        target = ShortcutItem.fromContact(photo);
        stayOnFullImage = true;
        iconLayout.onAttach();
    }

    private void releaseLongClickTarget() {
        if (longClickTarget != null)
            longClickTarget.release(getContext());
    }

    private void releaseTarget() {
        if (target != null)
            target.release(getContext());
    }

    /**
     * The notification panel is reloaded before the media controller is updated, so both reflect
     * the loaded state.
     */
    @Override
    protected void onLoaded() {
        super.onLoaded();
        if (notiPanel != null)
            notiPanel.reload();
        iconLayout.onDetach();
        updateMediaController();
    }

    @Override
    protected void onMenuLayoutCreated(MenuLayout menuLayout) {
        super.onMenuLayoutCreated(menuLayout);

        // The info button is hidden when there is no target or the target is not resizable.
        if (target == null || !target.isResizable())
            menuLayout.findViewById(R.id.btnInfo).setVisibility(GONE);
    }

    @Override
    protected void addOptions(List<MenuEntry> out) {
        // Each icon is paired by position with an entry of menu_tile_general_options_entries, and
        // onMenuEntrySelected dispatches on the icon resource. ic_more has no case of its own and
        // falls to the default branch, which opens the options dialog.
        addMenuEntries(out, new Integer[]{
                R.drawable.ic_play,
                R.drawable.ic_pressing,
                R.drawable.ic_color,
                R.drawable.ic_icon,
                R.drawable.ic_text,
                R.drawable.ic_full_image,
                R.drawable.ic_launch_options,
                R.drawable.ic_more,
        }, getResources().getStringArray(R.array.menu_tile_general_options_entries));
    }

    @Override
    protected void onRemoved() {
        super.onRemoved();
        releaseTarget();
        releaseLongClickTarget();
    }

    public boolean isFolder() {
        return appInfo != null && appInfo.isShortcut();
    }

    @Override
    protected void putExtraJson(JSONObject jo) throws JSONException {
        // Targets are stored as nested JSON strings. Each key is written only when it differs from
        // its default, and loadSubclassJson uses has() checks to restore the defaults when a key
        // is absent.
        if (target != null)
            jo.put("t", target.toJson().toString());

        if (longClickTarget != null)
            jo.put("t1", longClickTarget.toJson().toString());

        if (customLabel != null)
            jo.put("l", customLabel);

        if (iconPath != null)
            jo.put("i", iconPath);

        if (fullImagePath != null)
            jo.put("f", fullImagePath);

        if (bannerIndex != 0)
            jo.put("b", bannerIndex);

        if (stayOnFullImage)
            jo.put("sf", true);

        if (noMarquee)
            jo.put("nm", true);
    }

    public boolean startIntentAction(Intent intent) {
        return startIntent(intent);
    }

    @Override
    public boolean isNotiDisabled() {
        // Reports notifications as disabled whenever no AppInfo was set through setItem, whatever
        // the target is.
        return appInfo == null;
    }

    @Override
    public boolean isNotiIconPreferred() {
        if (appInfo != null)
            return appInfo.isNotiIconVisible();
        else if (target != null && target.getType() == 0) {
            AppInfo appInfo = getItem();
            return appInfo != null && appInfo.isNotiIconVisible();
        } else
            return false;
    }

    public boolean launch(PanelItem launchItem) {
        return performLaunch(launchItem);
    }

    @Override
    protected boolean isUnlockable() {
        // Covers the same cases onUnlockRequested handles, in the same order: long-click target,
        // app with several notifications in a fixed-size tile, app with launcher shortcuts, and
        // call or contact shortcut when "longClickCall" is on (default true).
        if (longClickTarget != null) return true;

        if (target != null) {
            if (isFixedSize() && target.getType() == 0) {
                NotificationsPanel notiPanel = getNotiPanel();
                if (notiPanel != null && notiPanel.hasMultipleNotifications())
                    return true;
            }

            if (target.getType() == 0) {
                LaunchableItem item = ((AppShortcutItem) target).getAppEntry(getContext());
                if (item != null && LauncherCompat.getInstance().hasShortcuts(getContext(), item.getComponentName(), item.getUser()))
                    return true;
            }

            if (target.getType() == 2) {
                if (CommonUtils.isCallOrContactIntent(((ShortcutItem) target).getIntent())
                        && AppSettings.getBoolean(getContext(), "longClickCall", true))
                    return true;
            }
        }

        return super.isUnlockable();
    }

    @Override
    protected boolean isFixedSize() {
        // Delegates to the layout's isAnimating; the notification panel branches depend on it.
        return iconLayout.isAnimating();
    }

    public void setLongClickTarget(PanelItem longClickTarget) {
        applyLongClickTarget(longClickTarget);
    }

    public void setIconPath(String iconPath) {
        applyIconPath(iconPath);
    }

    public void setCustomLabel(String customLabel) {
        applyCustomLabel(customLabel);
    }

    public void setFullImagePath(String fullImagePath) {
        applyFullImagePath(fullImagePath);
    }

    public void resetAll() {
        // Every customisation is cleared before resetAll2 drops caches; with the target now null,
        // resetAll2 also removes the media controller.
        clearState();
        resetAll2();
    }

    @Override
    public void initPadding() {
    }

    @Override
    protected boolean hasNoIconShadow() {
        return iconLayout.isVisibleNode();
    }

    @Override
    public boolean isHomeEnabled() {
        // True when stayOnFullImage is set, or for a folder AppInfo while "fullImageOnFolder" is
        // on (default true).
        return stayOnFullImage || (appInfo != null && appInfo.isShortcut()
                && AppSettings.getBoolean(getContext(), "fullImageOnFolder", true));
    }

    @Override
    protected boolean hasNoOutline() {
        return iconLayout.hasFocusableContent();
    }

    @Override
    public Drawable getBubbleIcon() {
        // The icon follows the same order as onUnlockRequested, so the bubble shows the action a
        // long press will take. A call icon appears only when the contact resolves to a phone
        // number; otherwise the menu icon is shown.
        if (!isUnlockable())
            return null;
        if (longClickTarget != null)
            return longClickTarget.getIcon(getContext());

        if (target.getType() == 2
                && CommonUtils.isCallOrContactIntent(((ShortcutItem) target).getIntent())) {
            String number = CommonUtils.getContactLookupKey(getContext(), ((ShortcutItem) target).getIntent());
            String callableNumber = number != null ? CommonUtils.getContactPhoneNumber(getContext(), number) : null;
            return !TextUtils.isEmpty(callableNumber)
                    ? androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_call) : null;
        }

        return androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_menu);
    }

    @Override
    public SquareTileView.ImageFactory getFullImageFactory() {
        return new FullImageFactory();
    }

    /**
     * An AppInfo tile asks its item on every call. Other tiles build the icon once into iconCache,
     * trying in order the custom icon file, the target's icon, then the question-mark drawable.
     */
    @Override
    public Drawable getIcon() {
        Context context = getContext();
        if (appInfo != null)
            return appInfo.getDrawable2(context);

        if (iconCache == null) {
            int size = AppSettings2.getInstance(context).getIconSize();
            Drawable icon = BitmapLoader.loadDrawable(getContext(), iconPath, size, size, true);
            boolean genericIcon = false;

            if (icon == null && target != null) {
                icon = target.getIcon(context);
                // An icon that came from an app-entry target is left as is. Every other icon,
                // including a custom file, goes through applyUniformIcon.
                genericIcon = target.getType() == 0 && icon != null;
            }

            if (icon == null)
                icon = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_question);

            if (icon != null && !genericIcon)
                icon = applyUniformIcon(icon);

            iconCache = new ValueHolder(icon);
        }

        return (Drawable) iconCache.getValue();
    }

    public AppInfo getItem() {
        // For an app-entry target the AppInfo is resolved on every call, so callers that need it
        // twice keep it in a local.
        if (appInfo != null)
            return appInfo;
        else if (target != null && target.getType() == 0)
            return ((AppShortcutItem) target).resolveItem(getContext());
        else
            return null;
    }

    @Override
    public CharSequence getLabel() {
        Context context = getContext();
        // Label order: AppInfo (matched title or plain label, chosen by showMatchedLabel), then
        // the custom label, then a label per target type, then the "unknown" string.
        if (appInfo != null)
            return showMatchedLabel ? appInfo.getDisplayTitle(context) : appInfo.getDisplayLabel(context);
        else if (customLabel != null)
            return customLabel;
        else if (target != null) {
            if (target.getType() == 0) {
                AppInfo appInfo = getItem();
                if (appInfo != null)
                    return showMatchedLabel ? appInfo.getDisplayTitle(context) : appInfo.getDisplayLabel(context);
                else
                    return context.getString(R.string.unknown);
            } else if (target.getType() == 2) {
                // Calling getImage here can queue the full-image task when the image is not loaded
                // yet.
                if (CommonUtils.isCallOrContactIntent(((ShortcutItem) target).getIntent())
                        && iconLayout.getFullImageFactory().getImage() != null
                        && !AppSettings.getBoolean(getContext(), "showNameOnPhoto", false))
                    // no label if photo is shown and name won't be shown on photo
                    return null;
                else
                    return target.getLabel(context);
            } else
                return target.getLabel(context);
        } else
            return context.getString(R.string.unknown);
    }

    @Override
    public int getNotiCount() {
        AppInfo appInfo = this.appInfo;
        // Without an AppInfo only app-entry targets are counted; every other target type, and no
        // target at all, gives 0.
        if (appInfo == null) {
            if (target == null)
                return 0;
            if (target.getType() != 0) {
                if (target.getType() == 100 && ((AppIntentActionItem) target).getType2() == 1) {
                }
                return 0;
            }
            appInfo = getItem();
            if (appInfo == null)
                return 0;
        }
        return appInfo.getVisibleCount(getContext());
    }

    @Override
    public Icon getNotiLargeIcon() {
        AppInfo appInfo = getItem();
        return appInfo != null ? appInfo.getNotiLargeIcon() : null;
    }

    @Override
    public Icon getNotiSmallIcon() {
        AppInfo appInfo = getItem();
        return appInfo != null ? appInfo.getNotiSmallIcon() : null;
    }

    @Override
    public CharSequence getNotiText() {
        AppInfo appInfo;

        // Only an app-entry target with visible notifications gives text. A tile set through
        // setItem has a null target, so it gets none; "disableTicker" also suppresses the text.
        if (target != null && target.getType() == 0 && (appInfo = getItem()) != null && appInfo.getVisibleCount(getContext()) > 0) {
            if (AppSettings.getBoolean(getContext(), "disableTicker", false))
                return null;

            return appInfo.getNotiText();
        } else
            return null;
    }

    @Override
    public int getPrimaryColor() {
        // && binds tighter than ||, so the condition reads as (AppInfo with app info) or
        // (app-entry target). Any other tile, or an unresolved item, gets color 0.
        if (appInfo != null && appInfo.hasAppInfo() || target != null && target.getType() == 0) {
            AppInfo appInfo = getItem();
            if (appInfo != null)
                return appInfo.resolveThemeColor(getContext());
            else
                return 0;
        } else
            return 0;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected boolean hasNoTileShadow() {
        return iconLayout.isEmpty();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        (mediaController != null && mediaController.getVisibility() == VISIBLE ? mediaController
                : iconLayout).invalidate();
    }

    @Override
    public boolean isSquareLayout() {
        return noMarquee;
    }

    @Override
    protected boolean allowsHalfWidth() {
        return true;
    }

    @Override
    public boolean isBadgeShown() {
        // True only after execute has actually used the app's banner as the full image.
        return fullImageFromItem;
    }

    @Override
    protected void onAppearanceChanged() {
        iconLayout.onResume();

        if (mediaController != null)
            mediaController.applyTheme();
    }

    @Override
    public boolean isTvIcon() {
        return target != null && target.getType() == 0
                && getItem() != null && getItem().isFlagged();
    }

    @Override
    protected boolean drawBadge(Canvas canvas) {
        return iconLayout.drawFrame(canvas, lastActivityTime);
    }

    @Override
    protected void onFocusStateChanged(boolean focused) {
        iconLayout.setEnabledState(focused);
    }

    @Override
    protected void onSettingsApplied() {
        // An AppInfo that is an app starts its parsed launch intent behind a page-launch
        // animation; otherwise it opens that key's folder page. The early return keeps the target
        // branch from running for AppInfo tiles.
        if (appInfo != null) {
            if (getContext() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getContext();

                if (appInfo.hasAppInfo()) {
                    Intent launchIntent = LauncherCompat.getInstance().parseLaunchIntent(appInfo.getPackageKey());
                    activity.animatePageLaunch(this, () -> startIntentAction(launchIntent), true);
                } else {
                    activity.slideInPage(this, activity.getFolderPage(appInfo.getPackageKey()));
                }
            }

            return;
        }

        if (getContext() instanceof MainActivity && target != null) {
            // The lambda uses this local, so it launches the item that was current when the tile
            // was activated. The animation flag is true only when the layout shows neither
            // notification nor image and the target reports itself available.
            PanelItem launchItem = target;
            ((MainActivity) getContext()).animatePageLaunch(this,
                    () -> launch(launchItem), !iconLayout.isShowingNotiOrImage() && target.isAvailable(getContext()));
        }
    }

    @Override
    protected void onSlotSizeChanged() {
        super.onSlotSizeChanged();
        // Images were decoded for the old slot size, so they are reloaded.
        iconLayout.getFullImageFactory().reload();
        iconLayout.onHide();

        if (mediaController != null) {
            mediaController.refreshSize();
            // The player visibility is checked again because isCompact depends on the new size.
            // The change is animated only when the tile is on screen.
            animateMediaController(CommonUtils.isViewVisibleOnScreen(this));
        }
    }

    @Override
    protected void onHidden2() {
        super.onHidden2();
        // The icon is rebuilt on the next getIcon.
        iconCache = null;
        iconLayout.onAttach();
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        if (!focusable)
            iconLayout.getLayoutIcon().setLayoutTransition(null);
    }

    public void setItem(AppInfo appInfo) {
        clearState();
        // clearState leaves target null before appInfo is set, so resetAll2 removes any media
        // controller and the AppInfo alone drives the tile.
        this.appInfo = appInfo;
        iconLayout.showDefaultContent();
        resetAll2();
    }

    public void setShowMatchedLabel(boolean showMatchedLabel) {
        this.showMatchedLabel = showMatchedLabel;
    }

    public void setTarget(PanelItem target) {
        // Only target and appInfo change; custom label, icon path, full image and options are
        // kept, so a new target keeps the tile's customisations.
        releaseTarget();
        this.target = target;
        appInfo = null;
        resetAll2();
    }

    public void setTargetFromResult(Intent data) {
        PinnedShortcutItem item;

        try {
            // A SecurityException leaves the previous target in place, because the method returns
            // before releaseTarget.
            item = PinnedShortcutItem.fromPinRequest(data);
        } catch (SecurityException e) {
            Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
            return;
        }

        releaseTarget();
        if (item != null)
            target = item;
        else {
            // For a legacy shortcut, a launcher intent becomes an app-entry target keyed by its
            // component and, when EXTRA_USER is present, by its user. Any other intent becomes a
            // generic shortcut built from the whole result.
            Intent shortcut = (Intent) data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
            target = shortcut != null && LauncherCompat.getInstance().isLauncherIntent(shortcut) ?
                    AppShortcutItem.fromComponentName(ComponentUtils.flattenKey(shortcut.getComponent(),
                            shortcut.hasExtra(Intent.EXTRA_USER) ? (UserHandle) shortcut.getParcelableExtra(Intent.EXTRA_USER) : null))
                    : ShortcutItem.fromShortcut(getContext(), data, true);
        }
        appInfo = null;
        resetAll2();
    }

    public void setTvIconEnabled(boolean enabled) {
        iconLayout.setTvIconEnabled(enabled);
    }

    @Override
    protected void loadSubclassJson(JSONObject jo) throws URISyntaxException, JSONException {
        longClickTarget = null;
        target = null;

        // "oi" and "ol" are read here only for intent-URI targets, as the overlay icon and label
        // passed to createTarget.
        String targetData = jo.has("t") ? jo.getString("t") : null;
        String overlayIcon = jo.has("oi") ? jo.getString("oi") : null;
        String label = jo.has("ol") ? jo.getString("ol") : null;
        target = createTarget(getContext(), targetData, overlayIcon, label);

        String targetData1 = jo.has("t1") ? jo.getString("t1") : null;
        longClickTarget = createTarget(getContext(), targetData1, null, null);

        appInfo = null;
        customLabel = jo.has("l") ? jo.getString("l") : null;
        iconPath = jo.has("i") ? jo.getString("i") : null;
        fullImagePath = jo.has("f") ? jo.getString("f") : null;
        bannerIndex = jo.has("b") ? jo.getInt("b") : 0;
        // Either "af" or "sf" turns stayOnFullImage on; putExtraJson writes "sf".
        stayOnFullImage = jo.has("af") || jo.has("sf");
        noMarquee = jo.has("nm");

        // Caches and the full image are dropped because the icon and image sources may have
        // changed.
        iconCache = null;
        iconLayout.getFullImageFactory().reload();
        iconLayout.onHide();
        updateMediaController();
    }

    @Override
    protected void setPressedVisual(boolean pressed) {
        showTileMenu(pressed);
    }

    @Override
    protected void onUnlockRequested() {
        if (!isUnlockable())
            return;

        // Actions are tried in the same order as in isUnlockable and getBubbleIcon.
        if (longClickTarget != null) {
            launchTarget(longClickTarget);
        } else if (target.getType() == 2
                && CommonUtils.isCallOrContactIntent(((ShortcutItem) target).getIntent())) {
            // The contact lookup key is used to find a callable number, and that same key is what
            // recordCall stores.
            String number = CommonUtils.getContactLookupKey(getContext(), ((ShortcutItem) target).getIntent());
            if (number != null) {
                String callableNumber = CommonUtils.getContactPhoneNumber(getContext(), number);
                if (!TextUtils.isEmpty(callableNumber)) {
                    // In a tel: URI a bare '#' would start a fragment, so it is percent-encoded
                    // first: "*31#5" becomes "*31%235".
                    callableNumber = callableNumber.replace("#", Uri.encode("#"));
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callableNumber));
                    CommonUtils.startActivityFromIntent(getContext(), intent, CommonUtils.getViewScreenRect(this));
                    AppSettings2.getInstance(getContext()).recordCall(number);
                }
            }
        } else if (isFixedSize() && target.getType() == 0 && getNotiPanel() != null
                && getNotiPanel().hasMultipleNotifications()) {
            // The panel is shown with the tile's label and icon and a "launch app" action.
            NotificationsPanel notiPanel = getNotiPanel();
            if (notiPanel != null && notiPanel.hasMultipleNotifications())
                notiPanel.show4(getLabel(), getIcon(), getContext().getString(R.string.launch_app));

        } else if (target.getType() == 0) {
            LaunchableItem item = ((AppShortcutItem) target).getAppEntry(getContext());
            // Shows the app's launcher shortcuts; picking one starts it with this tile as the
            // anchor view.
            if (item != null)
                LauncherCompat.getInstance().showShortcutMenu(getContext(), (Activity) getContext(), this,
                        getLabel(), item.getComponentName(), item.getUser(), new LauncherCompat.ShortcutListener() {
                            @Override
                            public void onShortcutSelected(LaunchItem item) {
                                item.startShortcut(getContext(), AppTile.this);
                            }

                            @Override
                            public void onIconSelected(int pos) {
                            }
                        });
        }
    }

    @Override
    protected void onInfoClicked() {
        // Any exception from showing app details ends in a "failed" toast.
        try {
            target.showAppDetails(getContext(), CommonUtils.getViewScreenRect(this));
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onMenuEntrySelected(MenuEntry entry) {
        // Menu actions run only when the tile lives in MainActivity, because they need its pickers
        // and dialogs.
        if (getContext() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getContext();

            switch (entry.iconRes) {
                case R.drawable.ic_play:
                    mainActivity.pickTargetMenu(this);
                    break;

                case R.drawable.ic_pressing:
                    LaunchTargetHelper.showTargetMenu(mainActivity, item -> setLongClickTarget(item),
                            getContext().getString(R.string.long_click_action),
                            getContext().getString(R.string.clear));
                    break;

                case R.drawable.ic_icon:
                    if (getContext() instanceof MainActivity)
                        ((MainActivity) getContext()).showIconMenu(getContext().getString(R.string.icon),
                                path -> setIconPath(path));
                    break;

                case R.drawable.ic_launch_options:
                    showGeneralOptions();
                    break;

                case R.drawable.ic_color:
                    registerTileOptions();
                    break;

                case R.drawable.ic_full_image:
                    if (getContext() instanceof MainActivity)
                        ((MainActivity) getContext()).showIconMenu(getContext().getString(R.string.full_image),
                                path -> setFullImagePath(path));
                    break;

                case R.drawable.ic_text: {
                    Context context = getContext();
                    // The target's label is offered as the hint, so clearing the text falls back
                    // to it.
                    CharSequence hint = target.getLabel(context);
                    CommonUtils.showTextInputDialog((ResultHost) context, null,
                            context.getString(R.string.label), customLabel,
                            hint, null, label -> setCustomLabel(label));
                    break;
                }

                default:
                    // The owner must be set before show(), because the fragment reads it in
                    // onStart and applies the results to it.
                    pendingOptionsOwner = this;
                    Bundle args = new Bundle();
                    args.putInt("banner", bannerIndex);
                    args.putBoolean("stayOnFullImage", stayOnFullImage);
                    args.putBoolean("noMarqueeFullImage", noMarquee);
                    AppInfo appInfo = getItem();
                    // The banner spinner is enabled only when the resolved item reports a banner.
                    args.putBoolean("bannerAvailable", appInfo != null && appInfo.hasBanner(getContext()));
                    OptionsDialogFragment fragment = new OptionsDialogFragment();
                    fragment.setArguments(args);
                    fragment.show(((Activity) getContext()).getFragmentManager(), "TileGeneral.OptionsDlgFragment");
                    break;
            }
        }
    }

    private void applyLongClickTarget(PanelItem target) {
        // The previous long-click item is released before it is replaced.
        releaseLongClickTarget();
        longClickTarget = target;
        iconLayout.onAttach();
        refresh();

        // Clearing the long-click action shows a plain success toast; setting one shows the
        // explanatory message.
        String message = getContext().getString(longClickTarget == null ? R.string.success
                : R.string.long_click_action_message);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    private void applyIconPath(String path) {
        iconPath = path;
        iconCache = null;
        iconLayout.onAttach();
        refresh();
    }

    private void applyCustomLabel(String label) {
        // An empty label is stored as null so getLabel falls back to the item or target label.
        customLabel = TextUtils.isEmpty(label) ? null : label;
        iconLayout.onAttach();
        refresh();
    }

    private void applyFullImagePath(String path) {
        fullImagePath = path;
        iconLayout.getFullImageFactory().reload();
        iconLayout.onAttach();
        // invalidate is needed as well as refresh, because the image source changed even when the
        // layout stays the same.
        invalidate();
        refresh();
    }

    /**
     * Decodes a stored target string by prefix: "{" is JSON, "a-" a flattened component name, "c-"
     * a numbered action, "s-" a JSON shortcut key, and anything else an intent URI. Null input
     * gives null. Parse errors propagate as URISyntaxException, JSONException or
     * NumberFormatException.
     */
    private static PanelItem createTarget(Context context, String targetData, String overlayIcon, String label) throws URISyntaxException, JSONException {
        PanelItem target = null;
        if (targetData != null) {
            if (targetData.startsWith("{"))
                target = PanelItem.fromJson(context, new JSONObject(targetData));
            else if (targetData.startsWith("a-")) {
                target = AppShortcutItem.fromComponentName(ComponentUtils.flattenKey(
                        ComponentName.unflattenFromString(targetData.substring(2)), null));
            } else if (targetData.startsWith("c-")) {
                int targetNo = Integer.parseInt(targetData.substring(2));
                // Numbers of 10000 and above are launcher actions offset by 10000, so "c-10003"
                // gives LauncherActionItem 3, while "c-5" gives AppIntentActionItem 5.
                target = targetNo >= 10000
                        ? LauncherActionItem.create(targetNo - 10000)
                        : AppIntentActionItem.create(context, targetNo);
            } else if (targetData.startsWith("s-")) {
                JSONObject key = new JSONObject(targetData.substring(2));
                target = PinnedShortcutItem.create(LauncherCompat.getInstance().parseShortcut(context, key));
            } else
                target = ShortcutItem.create(Intent.parseUri(targetData, 0), overlayIcon, label);
        }
        return target;
    }

    /**
     * Resets only the stored fields, without releasing targets or dropping caches; callers follow
     * it with resetAll2.
     */
    private void clearState() {
        longClickTarget = null;
        target = null;
        appInfo = null;
        customLabel = null;
        iconPath = null;
        fullImagePath = null;
        bannerIndex = 0;
        stayOnFullImage = false;
        noMarquee = false;
    }

    /**
     * Builds an icon from saved tile JSON without creating a tile: custom icon file first, then
     * the target's icon. Any failure gives null, and no uniform styling is applied.
     */
    static Drawable loadIcon(Context context, JSONObject jo) {
        int size = AppSettings2.getInstance(context).getIconSize();
        String iconPath;
        try {
            iconPath = jo.has("i") ? jo.getString("i") : null;
        } catch (JSONException e) {
            iconPath = null;
        }
        if (iconPath != null) {
            Drawable icon = BitmapLoader.loadDrawable(context, iconPath, size, size, true);
            if (icon != null)
                return icon;
        }
        String targetData;
        try {
            targetData = jo.has("t") ? jo.getString("t") : null;
        } catch (JSONException e) {
            targetData = null;
        }
        if (targetData != null) {
            try {
                return createTarget(context, targetData, jo.has("oi") ? jo.getString("oi") : null, null).getIcon(context);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Only app-entry targets give an AppInfo; every other target type, and any parse error, gives
     * null.
     */
    public static AppInfo createItem(Context context, JSONObject jo) {
        AppInfo info = null;
        String targetData;
        try {
            targetData = jo.has("t") ? jo.getString("t") : null;
        } catch (JSONException e) {
            targetData = null;
        }
        if (targetData != null) {
            try {
                PanelItem target = createTarget(context, targetData, null, null);
                if (target != null && target.getType() == 0)
                    info = ((AppShortcutItem) target).resolveItem(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    private boolean isPrimaryImageNeeded(int orientation, int columnCount) {
        // With bannerIndex 0 a 2×1 slot (width 2, height 1) needs the banner, while a 1×1 slot
        // does not; bannerIndex 1 always needs it.
        return (bannerIndex == 1) || (bannerIndex == 0 && getSlotWidth(orientation, columnCount) == getSlotHeight(orientation, columnCount) * 2);
    }

    private boolean startIntent(Intent intent) {
        return CommonUtils.startActivityFromIntent(getContext(), intent, null);
    }

    private boolean performLaunch(PanelItem target) {
        return launchTarget(target);
    }

    private void refreshImage() {
        iconLayout.getFullImageFactory().reload();
        iconLayout.onAttach();
    }

    private void updateMediaController() {
        // Only tiles without an AppInfo get a player, and only while the gated "mediaController"
        // setting is on.
        if (appInfo == null && AppSettings.getGatedBoolean(getContext(), "mediaController", true, false)) {
            if (mediaController == null) {
                mediaController = MediaSquareView.create(getContext(), this);
                if (mediaController != null) {
                    // A new player starts invisible and is added over the icon layout;
                    // animateMediaController decides whether to show it.
                    mediaController.setVisibility(INVISIBLE);
                    addView(mediaController, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
            } else
                mediaController.onRefresh();

            animateMediaController(CommonUtils.isViewVisibleOnScreen(this));
        }
    }

    private void resetAll2() {
        // Everything derived from the old target or item is dropped here so the next draw rebuilds
        // it.
        notiPanel = null;
        iconCache = null;
        iconLayout.getFullImageFactory().reload();
        iconLayout.onAttach();
        iconLayout.refreshStyle();

        if (target == null) {
            // With no target the player is removed and the icon layout is made visible again,
            // because the player may have hidden it.
            if (mediaController != null) {
                iconLayout.setVisibility(VISIBLE);
                removeView(mediaController);
                mediaController = null;
            }
        } else
            updateMediaController();
    }

    private void animateMediaController(boolean animation) {
        if (mediaController != null) {
            // The player is shown only while it is connected and the tile is not compact at the
            // current orientation and column count.
            boolean playerVisible = mediaController.isConnected() && !isCompact(
                    BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext()));

            if (playerVisible) {
                if (mediaController.getVisibility() != VISIBLE) {
                    mediaController.setVisibility(VISIBLE);
                    iconLayout.setVisibility(INVISIBLE);

                    // Both views cross-fade over 1500 ms, but only when asked to; otherwise the
                    // visibility just switches.
                    if (animation) {
                        Animation anim = new AlphaAnimation(0, 1);
                        anim.setDuration(1500);
                        mediaController.startAnimation(anim);
                        anim = new AlphaAnimation(1, 0);
                        anim.setDuration(1500);
                        iconLayout.startAnimation(anim);
                    }
                }
            } else {
                if (mediaController.getVisibility() == VISIBLE) {
                    mediaController.setVisibility(INVISIBLE);
                    iconLayout.setVisibility(VISIBLE);

                    if (animation) {
                        Animation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(1500);
                        mediaController.startAnimation(anim);
                        anim = new AlphaAnimation(0, 1);
                        anim.setDuration(1500);
                        iconLayout.startAnimation(anim);
                    }
                }
            }
        }
    }

    private NotificationsPanel getNotiPanel() {
        if (notiPanel == null) {
            // A panel exists only for a fixed-size tile with an app-entry target whose entry
            // resolves. It stays cached until resetAll2.
            if (isFixedSize() && target.getType() == 0) {
                LaunchableItem item = ((AppShortcutItem) target).getAppEntry(getContext());
                if (item != null)
                    notiPanel = new NotificationsPanel((Activity) getContext(), item, new NotificationsPanel.NotificationsPanelCallback() {
                        @Override
                        public View createCustomView(Context context, NotificationsPanel panel) {
                            return null;
                        }

                        @Override
                        public void onNotificationClick(StatusBarNotification noti, boolean launched) {
                            // Only a notification that failed to launch gets feedback, a "failed"
                            // toast.
                            if (!launched)
                                Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public AlertDialog.Builder createDialogBuilder() {
                            return new TitledDialogBuilder(getContext());
                        }
                    });
            }
        }
        return notiPanel;
    }

    private boolean launchTarget(PanelItem target) {
        if (target == null)
            return false;

        // When the tile's own app target is showing a notification or image and
        // isMatchingNotification accepts that notification, the launch counts as handled and
        // target.launch is skipped. An exception from that check falls through to the normal
        // launch.
        if (target == this.target && target.getType() == 0 && ((AppShortcutItem) target).getAppEntry(getContext()) != null
                && iconLayout.isShowingNotiOrImage()) {
            StatusBarNotification noti = getItem().getNotification();
            if (BadgeCounter2.hasContentIntent(noti)) {
                try {
                    if (BadgeCounter2.isMatchingNotification(noti))
                        return true;
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return target.launch(this);
    }
}
