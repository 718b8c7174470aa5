/*
 * Shows a home-screen tile that stands for a group of other tiles, whose members are kept as a
 * JSON array in `tiles`. On screen it shows either a single square tile, when a full image or
 * custom icon is set or the layout is compact, or a grid of member thumbnails. Activating it
 * either slides in a FolderView popup page or expands a MenuPanel in place inside the ancestor
 * AppSorter, and collapses that panel again later. Edits made from the tile menu return through
 * callback objects that call the public set*Text and set*Layout methods, which store the value and
 * rebuild the content view through refresh3. The options dialog reaches the tile through the
 * static `instance` field, which is set just before the dialog is shown.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.result.ResultHost;
import androidx.core.content.ContextCompat;

import com.ss.view.MenuLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group tile; its settings persist through putExtraJson and loadSubclassJson, and its member list
 * is held separately under `layoutId`.
 */
public class TileGroup extends BaseTile {
    private String layoutId;
    private String label;
    private String iconPath;
    private String fullImagePath;
    private boolean disableAnimation;
    private String tapAction;
    /**
     * Lazily filled cache of member thumbnails, indexed like `tiles`: a null slot is not loaded
     * yet, and emptyDrawable marks a slot that was loaded and had no icon. It is set back to null
     * whenever `tiles` is replaced and in onHidden2, so indexes never point at stale items.
     */
    private Drawable[] thumbnails;
    private Drawable fullImage;
    private Drawable customIcon;
    /**
     * Sentinel compared by identity in getThumbnail, never drawn.
     */
    private final Drawable emptyDrawable = new ColorDrawable(0);
    private boolean oldForm;
    private boolean openOnNewWindow;
    private boolean stayOnFullImage;
    private boolean noMarqueeFullImage;

    /**
     * Each element is a member item's JSON; getTileAt turns it into a new AppInfo on every access,
     * so nothing here caches AppInfo objects.
     */
    private JSONArray tiles;
    private RelativeLayout container;
    private ImageView expandIcon;
    /**
     * Either a SquareTileView or a TileGridView; updateContentView replaces it only when the
     * needed kind changes.
     */
    private PageViewNode contentView;

    /**
     * Non-null exactly while the group is expanded in place; isExpanded tests it and collapse
     * clears it.
     */
    private MenuPanel expandedGroup;
    /**
     * Prepared group supplied from outside; onSettingsApplied casts it to FolderView and expand
     * casts it to MenuPanel, and either one is reused instead of building a new group from
     * `tiles`.
     */
    private Object pendingGroup;

    /**
     * The container is the only direct child; expandIcon is not attached until updateContentView
     * puts it into the container.
     */
    public TileGroup(Context context) {
        super(context);

        container = new RelativeLayout(context);
        addView(container);

        expandIcon = new ImageView(context);
        expandIcon.setImageResource(R.drawable.ic_expanded);
        expandIcon.setScaleType(ImageView.ScaleType.CENTER);
    }

    /**
     * Gives the new group a fresh hex id and turns the app list into member JSON: through a
     * FolderView when the tabletMode setting is on, otherwise through a MenuPanel's layout.
     * refresh3 then builds the first content view.
     */
    public static TileGroup create(Context context, List<AppInfo> tiles) {
        TileGroup group = new TileGroup(context);
        group.layoutId = HexIdGenerator.nextHexId();
        JSONArray resultArray;

        if (AppSettings.getBoolean(context, "tabletMode", false)) {
            FolderView layout = new FolderView(context, group.layoutId, null, null);
            layout.addItems(tiles);
            resultArray = layout.toJSONArray();
        } else {
            MenuPanel layout = new MenuPanel(context, group, null);
            layout.addItems(tiles);
            resultArray = layout.getLayout().toJSONArray();
        }

        group.tiles = resultArray;
        group.refresh3();

        return group;
    }

    private Icon getSmallTileIcon(int index) {
        AppInfo info = getTileAt(index);
        return info == null ? null : info.getNotiSmallIcon();
    }

    /**
     * Returns the member icon at `index`, building it once from the item JSON. For example, with 4
     * members the first call allocates 4 slots, and a later getThumbnail(5) returns null without
     * reading JSON. If createIconDrawable yields null, the slot stores emptyDrawable so the load
     * is not retried until the cache is reset.
     */
    private Drawable getThumbnail(int index) {
        if (thumbnails == null)
            thumbnails = new Drawable[tiles.length()];
        if (index >= thumbnails.length)
            return null;

        Drawable iconDrawable = thumbnails[index];

        if (iconDrawable != null) {
            // emptyDrawable marks an entry that was loaded but has no thumbnail.
            return iconDrawable == emptyDrawable ? null : iconDrawable;
        }

        JSONObject info;
        try {
            info = tiles.getJSONObject(index);
        } catch (JSONException e) {
            return null;
        }

        iconDrawable = BaseTile.createIconDrawable(getContext(), info);
        thumbnails[index] = iconDrawable == null ? emptyDrawable : iconDrawable;
        return iconDrawable;
    }

    /**
     * An index out of range, or an entry that is not an object, raises JSONException and gives
     * null.
     */
    private AppInfo getTileAt(int index) {
        JSONObject info;
        try {
            info = tiles.getJSONObject(index);
        } catch (JSONException e) {
            return null;
        }

        return BaseTile.createItem(getContext(), info);
    }

    private int getNotiCountAt(int index) {
        AppInfo info = getTileAt(index);
        return info == null ? 0 : info.getVisibleCount(getContext());
    }

    /**
     * Reloads the custom icon and full image on every call, then picks the view kind. Because the
     * view is only swapped when its class differs, repeated calls keep the existing view and data
     * source; those sources read the fields live, so option changes show without a rebuild.
     */
    private void updateContentView() {
        Context context = getContext();
        loadIcon();
        loadFullImage();

        // A full image or custom icon forces the square view, even in a non-compact layout.
        boolean turnOff = fullImage != null || customIcon != null;

        if (turnOff || isCompact(getOrientation(context), getColumnCount(context))) {
            if (!(contentView instanceof SquareTileView)) {
                // expandIcon is re-added before the content view, so in the RelativeLayout's
                // drawing order it sits beneath the content. It stays invisible until expand shows
                // it.
                container.removeAllViews();
                container.addView(expandIcon, -1, -1);
                expandIcon.setVisibility(View.INVISIBLE);

                contentView = new SquareTileView(context);
                ((SquareTileView)contentView).bind(this, new SquareTileView.TileData() {
                    @Override
                    public boolean isSquareLayout() {
                        return noMarqueeFullImage;
                    }

                    @Override
                    public boolean isBadgeShown() {
                        return false;
                    }

                    @Override
                    public boolean isTvIcon() {
                        return false;
                    }

                    @Override
                    public boolean isHomeEnabled() {
                        return stayOnFullImage;
                    }

                    @Override
                    public Icon getNotiLargeIcon() {
                        return null;
                    }

                    @Override
                    public Icon getNotiSmallIcon() {
                        return null;
                    }

                    @Override
                    public CharSequence getNotiText() {
                        return null;
                    }

                    @Override
                    public boolean isNotiDisabled() {
                        return true;
                    }

                    @Override
                    public boolean isNotiIconPreferred() {
                        return false;
                    }

                    @Override
                    public int getNotiCount() {
                        return TileGroup.this.getNotiCount();
                    }

                    @Override
                    public int getPrimaryColor() {
                        return 0;
                    }

                    @Override
                    public Drawable getIcon() {
                        // Falls back to the generic group drawable when no custom icon was loaded.
                        return customIcon == null ? ContextCompat.getDrawable(context, R.drawable.ic_tile_group) : customIcon;
                    }

                    @Override
                    public Drawable getBubbleIcon() {
                        // The bubble shows the icon of the long-press action target held in
                        // `tapAction`.
                        return LaunchTargetHelper.loadTargetIcon(getContext(), tapAction);
                    }

                    @Override
                    public CharSequence getLabel() {
                        return TileGroup.this.label;
                    }

                    @Override
                    public SquareTileView.ImageFactory getFullImageFactory() {
                        // reload and recycle do nothing, because the image is the `fullImage`
                        // field that loadFullImage replaces.
                        return new SquareTileView.ImageFactory() {
                            @Override
                            public void reload() {
                            }

                            @Override
                            public void recycle() {
                            }

                            @Override
                            public boolean isLoaded() {
                                return false;
                            }

                            @Override
                            public boolean isAnimated() {
                                boolean result = true;
                                if (fullImagePath != null) {
                                    String lower = fullImagePath.toLowerCase(AppSettings2.getInstance(getContext()).getLocale());
                                    if (! lower.endsWith(".jpg") && ! lower.endsWith(".jpeg")) {
                                        result = false;
                                    }
                                }
                                return result;
                            }

                            @Override
                            public Drawable getImage() {
                                return fullImage;
                            }
                        };
                    }
                });
                container.addView(contentView.getView(), -1, -1);
            }
        } else if (!(contentView instanceof TileGridView)) {
            container.removeAllViews();
            container.addView(expandIcon, -1, -1);
            expandIcon.setVisibility(View.INVISIBLE);

            // Items in this source are Integer indexes into `tiles`; every per-item accessor maps
            // a null item to null, 0 or false.
            contentView = new TileGridView(getContext(), this, new TileGridView.TileDataSource() {
                @Override
                public boolean isDense() {
                    return oldForm;
                }

                @Override
                public int size() {
                    return tiles.length();
                }

                @Override
                public boolean isEligible(Object item) {
                    return getIcon(item) != null;
                }

                @Override
                public Object getItem2(int index) {
                    // A slot whose thumbnail is missing is reported as a null item, so isEligible
                    // rejects it.
                    return getThumbnail(index) == null ? null : Integer.valueOf(index);
                }

                @Override
                public Icon getPrimaryIcon(Object item) {
                    return item == null ? null : getSmallTileIcon(((Integer)item).intValue());
                }
                @Override
                public Icon getSecondaryIcon(Object item) {
                    return item == null ? null : getLargeTileIcon(((Integer)item).intValue());
                }
                @Override
                public Drawable getIcon(Object item) {
                    return item == null ? null : getThumbnail(((Integer)item).intValue());
                }
                @Override
                public Drawable getFullImage(Object item) {
                    return null;
                }
                @Override
                public int getBadgeCount(Object item) {
                    return item == null ? 0 : getNotiCountAt(((Integer)item).intValue());
                }
                @Override
                public boolean isSelected(Object item) {
                    // "Selected" means that member's notification icon is visible.
                    return item != null && isTileActive(((Integer)item).intValue());
                }
                @Override
                public CharSequence getLabel() {
                    return label;
                }
                @Override
                public int getThumbnailLayout() {
                    return BaseTile.showCountOnBadge ? 2 : 0;
                }
                @Override
                public boolean isLoaded() {
                    return disableAnimation;
                }

                @Override
                public AppInfo getItemInfo(Object item) {
                    return item == null ? null : getTileAt(((Integer)item).intValue());
                }
            });
            container.addView(contentView.getView(), -1, -1);
        }
    }

    /**
     * False when the entry cannot be read.
     */
    private boolean isTileActive(int index) {
        AppInfo tileInfo = getTileAt(index);
        return tileInfo != null && tileInfo.isNotiIconVisible();
    }

    /**
     * Sets custom layout.
     */
    private void applyPopupLayout(final MenuPanel layout) {
        // The new member list may put different items at each index, so the thumbnail cache is
        // dropped before the view is refreshed.
        tiles = layout.getLayout().toJSONArray();
        thumbnails = null;

        refresh3();
    }

    private void applyViewLayout(FolderView layout) {
        tiles = layout.toJSONArray();
        thumbnails = null;

        refresh3();
    }

    /**
     * Climbs through View parents and returns the nearest AppSorter, or null when the tile is not
     * inside one, such as while detached.
     */
    private AppSorter getAncestorLayout() {
        ViewParent parentView = getParent();
        while (parentView instanceof View) {
            if (parentView instanceof AppSorter)
                return (AppSorter) parentView;
            parentView = parentView.getParent();
        }
        return null;
    }

    /**
     * Adds up visible counts of all members; unreadable entries add 0. For example, members with
     * counts 2, 0 and 3 give 5.
     */
    private int getNotiCount() {
        if (tiles == null)
            return 0;

        int result = 0;
        int length = tiles.length();

        for (int i = 0; i < length; ++i) {
            try {
                JSONObject info = tiles.getJSONObject(i);
                AppInfo tileInfo = BaseTile.createItem(getContext(), info);
                result += tileInfo == null ? 0 : tileInfo.getVisibleCount(getContext());
            } catch (JSONException e) {
                // Ignored.
            }
        }
        return result;
    }

    /**
     * Releases the old target before replacing it. The toast shows success when the action is
     * cleared (null) and an explanatory message otherwise.
     */
    private void applyTapAction(String actionString) {
        LaunchTargetHelper.releaseJsonTarget(getContext(), tapAction);
        tapAction = actionString;
        refresh3();
        refresh();
        Toast.makeText(getContext(), tapAction == null ? R.string.success
                : R.string.long_click_action_message,
                Toast.LENGTH_LONG).show();
    }

    private void applyIconPath(String path) {
        iconPath = path;
        customIcon = null;

        refresh3();
        refresh();
    }

    private void applyLabel(String newLabel) {
        // An empty label is stored as null, so putExtraJson omits "l" and getContentDescription
        // uses the default string.
        label = TextUtils.isEmpty(newLabel) ? null : newLabel;

        refresh3();
        refresh();
    }

    private void applyFullImagePath(String newPath) {
        fullImagePath = newPath;
        // Clearing fullImage is enough, because refresh3 reaches updateContentView, which reloads
        // it from the new path.
        fullImage = null;

        refresh3();
        refresh();
    }

    /**
     * Only the in-place expanded state hides the content view.
     */
    private void hideContent() {
        if (isExpanded())
            contentView.getView().setVisibility(INVISIBLE);
    }

    @Override
    public void initPadding() {
        // Need to do nothing.
    }

    @Override
    protected boolean hasNoIconShadow() {
        // These three checks defer to the content view and report false before one exists.
        return contentView != null && contentView.isVisibleNode();
    }

    @Override
    protected boolean hasNoOutline() {
        return contentView != null && contentView.hasFocusableContent();
    }

    @Override
    protected boolean hasNoTileShadow() {
        return contentView != null && contentView.isEmpty();
    }

    @Override
    protected boolean allowsHalfWidth() {
        return true;
    }

    @Override
    @SuppressLint("GetContentDescriptionOverride")
    public CharSequence getContentDescription() {
        return TextUtils.isEmpty(label) ? getContext().getString(R.string.tile_group) : label;
    }

    protected String getLayoutId() {
        return layoutId;
    }

    @Override
    protected void onMenuLayoutCreated(final MenuLayout menuView) {
        super.onMenuLayoutCreated(menuView);
        // The group has no app info to show, so the info button is hidden.
        menuView.findViewById(R.id.btnInfo).setVisibility(View.GONE);
    }

    @Override
    protected void onAppearanceChanged() {
        if (contentView != null)
            contentView.onResume();
    }
    @Override
    protected boolean drawBadge(Canvas canvas) {
        // While expandIcon is animating (during expand or collapse) the base badge is drawn;
        // otherwise the content view draws its frame using lastActivityTime.
        if (contentView != null && expandIcon.getAnimation() == null)
            return contentView.drawFrame(canvas, lastActivityTime);
        return super.drawBadge(canvas);
    }

    @Override
    protected boolean isFixedSize() {
        return contentView != null && contentView.isAnimating();
    }

    @Override
    protected void onLoaded() {
        super.onLoaded();
        contentView.onDetach();
    }

    /**
     * Reloads the custom icon and drops thumbnails so they are rebuilt on the next draw, then
     * reattaches the content view.
     */
    @Override
    protected void onHidden2() {
        super.onHidden2();
        loadIcon();
        thumbnails = null;
        contentView.onAttach();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        contentView.invalidate();
    }

    /**
     * The full image's pixel bounds depend on the slot size, so it is reloaded here before the
     * view kind is chosen again.
     */
    @Override
    protected void onSlotSizeChanged() {
        super.onSlotSizeChanged();
        loadFullImage();
        updateContentView();
        if (contentView != null)
            contentView.onHide();
    }

    /**
     * Activation has three paths. In popup mode a pending FolderView's popup, or a new FolderView
     * built from `tiles`, is slid in as a page; this needs a MainActivity context. If expanded in
     * place, the panel collapses and a direct AppSorter parent is told. Otherwise the group
     * expands.
     */
    @Override
    protected void onSettingsApplied() {
        if (usesPopupLayout()) {
            if (pendingGroup != null)
                ((MainActivity)getContext()).slideInPage(this, ((FolderView) pendingGroup).getPopupView());
            else {
                FolderView layout = new FolderView(getContext(), layoutId, new ItemCallbackAdapter(this), label);
                layout.loadJSONArray(tiles, true);
                ((MainActivity)getContext()).slideInPage(this, layout.getPopupView());
            }

        } else if (isExpanded()) {
            collapse(true);
            if (getParent() instanceof AppSorter)
                ((AppSorter)getParent()).onGroupCollapsed();
        } else
            expand();
    }

    @Override
    protected void onCheckedChanged(final boolean checked) {
        super.onCheckedChanged(checked);
        // The panel drops its selection before collapse, because collapse nulls expandedGroup.
        if (isExpanded() && checked) {
            expandedGroup.onClear();
            collapse(true);
        }
    }

    @Override
    protected void onFocusStateChanged(boolean isFocused) {
        if (contentView != null)
            contentView.setEnabledState(isFocused);
    }

    @Override
    protected void onSelectionChanged() {
        // In tablet mode usesPopupLayout is true, so the group never expands in place and there is
        // nothing to collapse.
        if (AppSettings.getBoolean(getContext(), "tabletMode", false))
            return;
        if (isExpanded())
            collapse(true);
    }

    /**
     * Any one of the three conditions sends activation to a popup page instead of in-place
     * expansion.
     */
    private boolean usesPopupLayout() {
        return openOnNewWindow || AppSettings.getBoolean(getContext(), "tabletMode", false)
                || !getContainer().canExpandInPlace();
    }

    /**
     * Does nothing unless expanded. Otherwise it has the panel's AppSorter remove it and clears
     * expandedGroup. With animation, the icon animation runs only when the tile is on screen and
     * animateExpand slides the thumbnails back; without it, the content view is simply shown
     * again.
     */
    protected void collapse(boolean animate) {
        if (expandedGroup == null)
            return;

        AppSorter parent = (AppSorter) expandedGroup.getParent();
        if (parent != null)
            parent.collapseGroup(expandedGroup, animate);
        expandedGroup = null;

        expandIcon.setVisibility(INVISIBLE);
        if (animate) {
            if (CommonUtils.isViewVisibleOnScreen(this))
                expandIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.on_collapse_tilegroup));
            animateExpand();
        } else
            contentView.getView().setVisibility(VISIBLE);
    }

    /**
     * Collapses every other group in the ancestor first, so only one is open. A pending MenuPanel
     * is reused as-is, otherwise a new one is loaded from `tiles`. expandedGroup is set even if no
     * ancestor exists to show the panel.
     */
    protected void expand() {
        AppSorter ancestor = getAncestorLayout();
        if (ancestor != null)
            ancestor.collapseAllGroups(true);
        MenuPanel container = expandedGroup = pendingGroup != null
                ? (MenuPanel) pendingGroup : new MenuPanel(getContext(), this, new ModelCallbackForwarder(this));
        if (pendingGroup == null)
            container.getLayout().loadJSONArray(tiles, true);

        if (ancestor != null)
            ancestor.showExpandedGroup(this, container);
        expandIcon.setVisibility(VISIBLE);
        expandIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.on_expand_tilegroup));
        animateCollapse();
    }

    protected boolean isExpanded() {
        return expandedGroup != null;
    }

    public Icon getLargeTileIcon(int index) {
        AppInfo itemInfo = getTileAt(index);
        return itemInfo == null ? null : itemInfo.getNotiLargeIcon();
    }

    protected boolean isPendingGroup(Object group) {
        return pendingGroup == group;
    }

    protected void setPendingGroup(Object group) {
        pendingGroup = group;
    }

    protected void clearPendingGroup() {
        pendingGroup = null;
    }

    /**
     * The tile's own style is always set. In popup mode nothing else changes. When expanded, the
     * live panel's layout is restyled; otherwise `tiles` is passed through a temporary FolderView,
     * restyled and written back.
     */
    @Override
    public void setEffectAndStyle(boolean overwrite, int style) {
        setStyle(style);

        if (usesPopupLayout())
            return;

        if (isExpanded())
            expandedGroup.getLayout().applyStyle(overwrite, style);
        else {
            FolderView layout = new FolderView(getContext(), layoutId, null, label);
            layout.loadJSONArray(tiles, true);
            layout.applyStyle(overwrite, style);
            tiles = layout.toJSONArray();
        }
    }

    /**
     * Slides each visible member view down by getHeight() minus its top, to the tile's bottom
     * edge; for example, height 200 and top 50 move it 150px. fillAfter keeps the views there, and
     * ApplyRunnable is posted to run after the same scaled 150ms.
     */
    public void animateCollapse() {
        long duration = UiUtils.scaleDuration(getContext(), 150L);
        postDelayed(new ApplyRunnable(this), duration);
        for (int i = 0, size = contentView.getLeafViewCount(); i < size; ++i) {
            View child = contentView.getChildView(i);
            if (child.getVisibility() == View.VISIBLE) {
                TranslateAnimation ani = new TranslateAnimation(0, 0, 0, getHeight() - child.getTop());
                ani.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                        android.R.anim.accelerate_interpolator));
                ani.setDuration(duration);
                ani.setFillAfter(true);
                child.startAnimation(ani);
            }
        }
    }

    /**
     * Plays the reverse of animateCollapse: each child starts at the bottom edge and returns with
     * an overshoot over a scaled 250ms, after a delay of half that time. Children that are not
     * visible, or not on screen, have their animation cleared so the position kept by fillAfter is
     * dropped.
     */
    public void animateExpand() {
        contentView.getView().setVisibility(VISIBLE);
        long duration = UiUtils.scaleDuration(getContext(), 250L);
        for (int i = 0, size = contentView.getLeafViewCount(); i < size; ++i) {
            View child = contentView.getChildView(i);
            if (child.getVisibility() == View.VISIBLE && CommonUtils.isViewVisibleOnScreen(this)) {
                TranslateAnimation ani = new TranslateAnimation(0, 0, getHeight() - child.getTop(), 0);
                ani.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                        android.R.anim.overshoot_interpolator));
                ani.setDuration(duration);
                ani.setStartOffset(duration / 2);
                child.startAnimation(ani);
            } else
                child.clearAnimation();
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    protected void onMenuEntrySelected(MenuEntry entry) {
        // Every menu action below needs MainActivity features, so other hosts ignore the
        // selection.
        if (!(getContext() instanceof MainActivity)) {
            return;
        }

        // Cases match the drawable ids registered in addOptions; ic_more falls through to the
        // default options dialog.
        switch (entry.iconRes) {
            case R.drawable.ic_icon:
                ((MainActivity) getContext()).showIconMenu(getContext().getString(R.string.icon), new TitleCallback(this));
                break;

            case R.drawable.ic_full_image:
                if (getContext() instanceof MainActivity) {
                    final MainActivity activity = (MainActivity) getContext();
                    activity.showIconMenu(getContext().getString(R.string.full_image), new StringCallbackAdapter2(this));
                }
                break;

            case R.drawable.ic_text:
                CommonUtils.showTextInputDialog((ResultHost) getContext(), null, getContext().getString(R.string.label),
                        label, null, null, new NameCallback(this));
                break;

            case R.drawable.ic_pressing:
                final MainActivity activity = (MainActivity) getContext();
                LaunchTargetHelper.showTargetMenuWithDefault(activity, activity.getString(R.string.long_click_action),

                        activity.getString(R.string.clear), new TextCallbackForwarder(this));
                break;

            case R.drawable.ic_color:
                registerTileOptions();
                break;

            default:
                // The dialog fragment finds this tile only through the static field, and the
                // Bundle carries the current flags so the checkboxes can be restored when the
                // fragment is recreated.
                TileGroup.instance = this;
                Bundle bundle = new Bundle();
                bundle.putBoolean("disableAni", disableAnimation);
                bundle.putBoolean("oldForm", oldForm);
                bundle.putBoolean("openNewWindow", openOnNewWindow);
                bundle.putBoolean("stayOnFullImage", stayOnFullImage);
                bundle.putBoolean("noMarqueeFullImage", noMarqueeFullImage);
                DialogFragment dlg = new OptionsDialogFragment();
                dlg.setArguments(bundle);
                dlg.show(((Activity) getContext()).getFragmentManager(),
                        "TileGroup.OptionsDlgFragment");
                if (contentView != null)
                    contentView.onShow();
        }
    }

    @Override
    protected void addOptions(List<MenuEntry> menuEntries) {
        // Drawable ids pair up by position with the string-array entries, so their order must
        // match the array.
        addMenuEntries(menuEntries, new Integer[]{
                R.drawable.ic_pressing,
                R.drawable.ic_color,
                R.drawable.ic_icon,
                R.drawable.ic_text,
                R.drawable.ic_full_image,
                R.drawable.ic_more
        }, getResources().getStringArray(R.array.menu_tile_group_options_entries));
    }

    @Override
    public int getType() {
        return 7;
    }

    /**
     * Member tiles are removed in either state: through the live panel, which is then cleared and
     * collapsed, or through a temporary FolderView loaded from `tiles`. The tap-action target is
     * released last.
     */
    @Override
    protected void onRemoved() {
        super.onRemoved();
        if (isExpanded()) {
            expandedGroup.onClear();
            expandedGroup.getLayout().removeAllTiles();
            collapse(true);
        } else {
            FolderView layout = new FolderView(getContext(), layoutId, null, null);
            layout.loadJSONArray(tiles, false);
            layout.removeAllTiles();
        }
        LaunchTargetHelper.releaseJsonTarget(getContext(), tapAction);
    }

    @Override
    protected void onUnlockRequested() {
        // Only runs when a non-empty tap action exists.
        if (isUnlockable())
            LaunchTargetHelper.launchTarget(this, tapAction, null);
    }

    @Override
    protected boolean isUnlockable() {
        return !TextUtils.isEmpty(tapAction);
    }

    /**
     * Uses short keys and writes boolean flags only when true, so loadSubclassJson can treat the
     * presence of a key as true.
     */
    @Override
    protected void putExtraJson(final JSONObject json) throws JSONException {
        if (layoutId != null)
            json.put("id", layoutId);

        if (!TextUtils.isEmpty(label))
            json.put("l", label);
        if (iconPath != null)
            json.put("i", iconPath);
        if (fullImagePath != null)
            json.put("f", fullImagePath);
        if (disableAnimation)
            json.put("da", true);
        if (tapAction != null)
            json.put("t1", tapAction);
        if (oldForm)
            json.put("o", true);
        if (openOnNewWindow)
            json.put("w", true);
        if (stayOnFullImage)
            json.put("sf", true);
        if (noMarqueeFullImage)
            json.put("nm", true);
    }

    @Override
    protected void loadSubclassJson(final JSONObject json) throws JSONException {
        // An existing id reloads the member list saved under it; without one a fresh id is made
        // and `tiles` is left unchanged.
        if (json.has("id")) {
            layoutId = json.getString("id");
            tiles = AppSorter.loadLayout(getContext(), layoutId);
        } else
            layoutId = HexIdGenerator.nextHexId();

        label = json.has("l") ? json.getString("l") : null;
        iconPath = json.has("i") ? json.getString("i") : null;
        fullImagePath = json.has("f") ? json.getString("f") : null;
        // Only the presence of "da", "o", "w" and "nm" is tested, while "sf" must also be true:
        // {"o":false} sets oldForm, but {"sf":false} leaves stayOnFullImage false.
        disableAnimation = json.has("da");
        tapAction = json.has("t1") ? json.getString("t1") : null;
        oldForm = json.has("o");
        openOnNewWindow = json.has("w");
        stayOnFullImage = json.has("sf") && json.getBoolean("sf");
        noMarqueeFullImage = json.has("nm");

        refresh3();
    }

    /**
     * Loads the item's "i" path at the icon_size dimension; a missing key, a JSON error or a null
     * load falls back to the generic group drawable.
     */
    public static Drawable loadIconDrawable(Context context, JSONObject item) {
        try {
            int iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size);
            Drawable result = BitmapLoader.loadDrawable(context, item.has("i") ? item.getString("i") : null, iconSize, iconSize, true);
            if (result != null)
                return result;
        } catch (JSONException ignored) {
        }

        return ContextCompat.getDrawable(context, R.drawable.ic_tile_group);
    }


    /**
     * The bounds are the tile's maximum width and rows, in cells, times the cell size; for
     * example, 2×2 cells of 100px allow up to 200×200.
     */
    private void loadFullImage() {
        int size = BaseTile.getTileSize(getContext());
        fullImage = BitmapLoader.loadDrawable(getContext(), fullImagePath, getMaxWidth() * size, getMaxRow() * size, true);
    }


    /**
     * Loads the custom icon.
     */
    private void loadIcon() {
        // The icon is loaded at the configured icon size and then passed through applyUniformIcon.
        AppSettings2 settings = AppSettings2.getInstance(getContext());
        int size = settings.getIconSize();
        customIcon = BitmapLoader.loadDrawable(getContext(), iconPath, size, size, true);
        customIcon = applyUniformIcon(customIcon);
    }

    /**
     * The content view must exist, or be rebuilt, before onAttach; every change to content calls
     * this before refresh.
     */
    private void refresh3() {
        updateContentView();
        contentView.onAttach();
    }

    @Override
    protected void setPressedVisual(boolean pressing) {
        // A press shows or hides the tile menu instead of a pressed look.
        showTileMenu(pressing);
    }

    /**
     * These public setters are the entry points the callback objects use to deliver edits back to
     * this tile.
     */
    public void setTapActionText(String actionString) {
        applyTapAction(actionString);
    }

    public void setIconPathText(String path) {
        applyIconPath(path);
    }

    public void setLabelText(String newLabel) {
        applyLabel(newLabel);
    }

    public void setFullImagePathText(String newPath) {
        applyFullImagePath(newPath);
    }

    public void setPopupLayout(MenuPanel layout) {
        applyPopupLayout(layout);
    }

    public void setViewLayout(FolderView layout) {
        applyViewLayout(layout);
    }

    public void hideContentView() {
        hideContent();
    }

    /**
     * The dialog fragment for the options and settings
     *
     */
    public static class OptionsDialogFragment extends DialogFragment {
        /**
         * Copies the five checkbox states into the tile held in `instance`, then rebuilds and
         * refreshes it. Nothing is saved if `instance` was cleared first, for example by onStop.
         */
        private void saveOptions(final DialogInterface dialog, int which) {
            if (instance != null) {
                instance.disableAnimation = ((CheckBox) getDialog().findViewById(R.id.checkDisableThumbnailAni)).isChecked();
                instance.oldForm = ((CheckBox) getDialog().findViewById(R.id.checkOldForm)).isChecked();
                instance.openOnNewWindow = ((CheckBox) getDialog().findViewById(R.id.checkOpenOnNewWindow)).isChecked();
                instance.stayOnFullImage = ((CheckBox) getDialog().findViewById(R.id.checkStayOnFullImage)).isChecked();
                instance.noMarqueeFullImage = ((CheckBox) getDialog().findViewById(R.id.checkNoMarqueeFullImage)).isChecked();
                instance.refresh3();
                instance.refresh();
            }
        }

        public void onPositiveClick(final DialogInterface dialog, int which) {
            saveOptions(dialog, which);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Checkboxes start from the fragment arguments rather than from the tile, so they
            // still show the flags after the fragment is recreated.
            AlertDialog.Builder builder = new TitledDialogBuilder(getActivity());
            builder.setTitle(R.string.options);

            View view = View.inflate(getActivity(), R.layout.dlg_tile_group_options, null);
            builder.setView(view);

            ((CheckBox) view.findViewById(R.id.checkDisableThumbnailAni)).setChecked(getArguments().getBoolean("disableAni"));
            ((CheckBox) view.findViewById(R.id.checkOldForm)).setChecked(getArguments().getBoolean("oldForm"));
            ((CheckBox) view.findViewById(R.id.checkOpenOnNewWindow)).setChecked(getArguments().getBoolean("openNewWindow"));
            ((CheckBox) view.findViewById(R.id.checkStayOnFullImage)).setChecked(getArguments().getBoolean("stayOnFullImage"));
            ((CheckBox) view.findViewById(R.id.checkNoMarqueeFullImage)).setChecked(getArguments().getBoolean("noMarqueeFullImage"));
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener2(this));
            builder.setNegativeButton(android.R.string.cancel, null);

            return builder.create();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            super.onDismiss(dialog);
            if (instance != null && instance.contentView != null)
                instance.contentView.onDestroy();
            instance = null;
        }

        @Override
        public void onStart() {
            super.onStart();
            // onStop clears `instance`, so a dialog that is stopped and then restarted closes
            // itself instead of editing a missing tile.
            if (instance == null)
                dismiss();
        }

        @Override
        public void onStop() {
            super.onStop();
            instance = null;
        }
    }

    /**
     * Shared between onMenuEntrySelected, which sets it, and OptionsDialogFragment, which reads
     * and clears it; it holds one tile at a time.
     */
    @SuppressLint("StaticFieldLeak")
    private static TileGroup instance;
}
