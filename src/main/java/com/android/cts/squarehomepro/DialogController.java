/*
 * Shows a square tile that holds six faces of a page-turning cube. Each face is either another
 * tile or an AddTileView placeholder that opens an add menu. Host calls from the faces (placing,
 * moving, checking, refreshing) go to the parent AppSorter with the cube itself as the item.
 * Lifecycle, style, slot-size and selection changes fan out from the cube to all six faces, while
 * menu, info and unlock actions go to the front face read through getPageAt(0). Cube settings
 * (rotation, stay-on-back, no-flip) persist in the tile JSON and are edited in a dialog fragment
 * that finds its cube through the static activeInstance, which is set just before the dialog is
 * shown.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.ss.view.ListPopup;
import com.ss.view.MenuLayout;
import com.ss.view.PageTurnLayout;

import app.display.WeakRefList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogController extends BaseTile implements WorkspaceHost, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Cube whose options dialog is open. showOptionsDialog sets it, and the fragment clears it
     * when it stops or is dismissed, so only one cube's options can be edited at a time.
     */
    @SuppressLint("StaticFieldLeak")
    private static DialogController activeInstance;
    private PageTurnLayout cube;
    /**
     * Spinner position from the options dialog. In the cube overrides, 1 forbids turning up, 2
     * forbids turning left, and 0 allows both.
     */
    private int rotation;
    /**
     * When true, detaching from a slot keeps the cube on whatever face it was turned to instead of
     * resetting it.
     */
    private boolean stayOnBack;
    /**
     * When true, the automatic turn toward a fixed-size neighbour face is skipped, both after
     * loading and when the page is shown.
     */
    private boolean noFlipToNoti;
    /**
     * Copy of the "locked" preference, kept current by the constructor, onAttachedToWindow and the
     * preference listener.
     */
    private boolean locked;
    /**
     * Deferred showVisibleTile posted by onShown. A touch-down removes it, so the user's own turn
     * is not overridden.
     */
    private Runnable pendingRunnable;
    /**
     * Created only when the showCubeIcon setting is on, so each use checks for null.
     */
    private ImageView cubeIcon;

    /**
     * Placeholder face for an empty slot. It is saved as null and, while the lock preference is
     * on, reported to the cube as an empty page.
     */
    class AddTileView extends SlashedPageView {
        public AddTileView(Context context) {
            super(context, R.drawable.ic_add, null);
            AddTileView.this.setLongClickable(true);
        }

        @Override
        protected boolean shouldDrawOverlay() {
            return false;
        }

        /**
         * Where a normal tile applies its settings, the placeholder opens the add menu instead.
         */
        @Override
        protected void onSettingsApplied() {
            showAddMenu();
        }

        @Override
        protected void addOptions(List<MenuEntry> rst) {
        }

        @Override
        protected boolean supportsChecked() {
            return true;
        }

        /**
         * Only the release is forwarded, which hides the cube's tile menu through
         * showTileMenu(false); presses are ignored.
         */
        @Override
        protected void setPressedVisual(boolean isShow) {
            if (!isShow) {
                DialogController.this.setPressedVisual(false);
            }
        }

        @Override
        protected void onMenuEntrySelected(MenuEntry e) {
        }
    }

    @SuppressLint("RtlHardcoded")
    public DialogController(Context context) {
        super(context);
        this.locked = AppSettings.getBoolean(context, "locked", false);
        this.cube = new PageTurnLayout(context) {
            @Override
            public boolean canScrollLeft() {
                // Rotation 2 disables turning left even when the layout itself could turn.
                return super.canScrollLeft() && DialogController.this.rotation != 2;
            }

            @Override
            public boolean canScrollUp() {
                return super.canScrollUp() && DialogController.this.rotation != 1;
            }

            // With the lock preference on, placeholder faces count as empty pages, the same as
            // missing ones.
            @Override
            protected boolean isEmptyPage(View view) {
                if (!DialogController.this.locked) {
                    return view == null;
                }
                return view == null || (view instanceof AddTileView);
            }
        };
        addView(this.cube, -1, -1);
        if (AppSettings.getBoolean(context, "showCubeIcon", false)) {
            // Each part is truncated separately. With 8.4px spacing and 3dp giving 6.0px, pad is 8
            // + 6 = 14, so a 200px tile gives a 200 / 5 + 14 = 54px square icon.
            int pad = ((int) BaseTile.getTileSpacing(context)) + ((int) CommonUtils.dpToPx(context, 3.0f));
            int sz = (BaseTile.getTileSize(context) / 5) + pad;
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(sz, sz);
            // 53 is Gravity.TOP | Gravity.RIGHT, which pins the icon to the top-right corner; that
            // is why the padding goes on the top and right sides only.
            fp.gravity = 53;
            this.cubeIcon = new ImageView(context);
            this.cubeIcon.setImageResource(R.drawable.ic_cube);
            this.cubeIcon.setPadding(0, pad, pad, 0);
            this.cubeIcon.setAlpha(0.8f);
            addView(this.cubeIcon, fp);
            this.cube.setOnTurnedCallback(new FolderRefreshRunnable(this));
        }
        setOnClickListener(null);
        setFocusable(false);
    }

    /**
     * Puts a tile on the given face, but only over a placeholder and only while the cube sits in
     * an AppSorter; otherwise it shows a failure toast and leaves the cube unchanged. The tile
     * first takes the cube's slot geometry so it lays out at the cube's size.
     */
    private void placeTile(BaseTile tile, int frontIndex) {
        if (!(this.cube.getPageRaw(frontIndex) instanceof AddTileView) || !(getParent() instanceof AppSorter)) {
            Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
        } else {
            tile.copySlotsFrom(this);
            tile.onSlotSizeChanged();
            this.cube.setPage(frontIndex, tile);
            ((AppSorter) getParent()).refresh();
        }
    }

    /**
     * Fresh placeholder styled like the cube, used wherever a face is vacated or a new cube is
     * filled.
     */
    private BaseTile newEmptyTile() {
        BaseTile btn = new AddTileView(getContext());
        btn.setStyle(getStyle());
        return btn;
    }

    public static DialogController create(Context context) {
        return new DialogController(context);
    }

    /**
     * Resets the cube layout and stops any running animation on each of the six faces. Called on
     * attach, on lock changes, after options are applied, and on slot detach when stayOnBack is
     * off.
     */
    private void clearChildAnimations() {
        this.cube.reset();
        for (int i = 0; i < 6; i++) {
            View v = this.cube.getPageRaw(i);
            if (v != null) {
                v.clearAnimation();
            }
        }
    }

    /**
     * Does nothing while the activity is busy or a menu is open. It checks the left, right, top
     * and bottom neighbour faces in that order and issues one turn for the first one holding a
     * fixed-size tile. If none qualifies but face 2 holds a fixed-size tile, it issues two turns
     * with the same direction value, the first with false and the second with true.
     */
    @SuppressLint("RtlHardcoded")
    private void showVisibleTile() {
        if (!((MainActivity) getContext()).isBusy() && !MenuLayout.isShowing()) {
            View v = this.cube.getLeftVisible();
            if (v instanceof BaseTile) {
                BaseTile b = (BaseTile) v;
                if (b.isFixedSize()) {
                    this.cube.turn(3, true);
                    return;
                }
            }
            v = this.cube.getRightVisible();
            if (v instanceof BaseTile) {
                BaseTile b = (BaseTile) v;
                if (b.isFixedSize()) {
                    this.cube.turn(5, true);
                    return;
                }
            }
            v = this.cube.getTopVisible();
            if (v instanceof BaseTile) {
                BaseTile b = (BaseTile) v;
                if (b.isFixedSize()) {
                    this.cube.turn(48, true);
                    return;
                }
            }
            v = this.cube.getBottomVisible();
            if (v instanceof BaseTile) {
                BaseTile b = (BaseTile) v;
                if (b.isFixedSize()) {
                    this.cube.turn(80, true);
                    return;
                }
            }
            v = this.cube.getPageAt(2);
            if (v instanceof BaseTile) {
                BaseTile b = (BaseTile) v;
                if (b.isFixedSize()) {
                    this.cube.turn(48, false);
                    this.cube.turn(48, true);
                }
            }
        }
    }

    /**
     * Set by playEnterAnimation so the next attach does not reset the left-side turn started
     * there; onAttachedToWindow consumes it once.
     */
    private boolean skipClear = false;
    /**
     * Registered with MainActivity while the cube is attached; only onShown acts.
     */
    private MainActivity.PageLifecycle activityListener = new MainActivity.PageLifecycle() {
        public void runDeferred() {
            showVisibleTileAndReset();
        }

        @Override
        public void onShown() {
            // Nothing is posted while the activity is busy or noFlipToNoti is on. The runnable is
            // kept in pendingRunnable so a touch-down within the 800 ms delay can cancel it.
            if (!((MainActivity) DialogController.this.getContext()).isBusy() && !DialogController.this.noFlipToNoti) {
                DialogController.this.clearAnimation();
                DialogController.this.postDelayed(DialogController.this.pendingRunnable = this::runDeferred, 800);
            }
        }

        // Clears pendingRunnable after running, so dispatchTouchEvent has nothing left to remove.
        private void showVisibleTileAndReset() {
            DialogController.this.showVisibleTile();
            DialogController.this.pendingRunnable = null;
        }

        @Override
        public void onHidden() {
        }
    };
    /**
     * Objects that reported an update from notifications and have not yet reported the opposite.
     * They are held weakly, and the top edge stays locked while any remain.
     */
    private WeakRefList<Object> refList = new WeakRefList<>();

    /**
     * Edits one cube's rotation and its two flags. Initial values come from the arguments, but
     * results are written into activeInstance rather than returned.
     */
    public static class OptionsDialogFragment extends DialogFragment {
        public void onPositiveClick(DialogInterface dialog, int which) {
            applySettings(dialog, which);
        }

        /**
         * Does nothing once activeInstance is null. Otherwise it reads the three views back from
         * the dialog, resets the cube's faces and asks the parent to refresh.
         */
        private void applySettings(DialogInterface dialog, int which) {
            if (DialogController.activeInstance != null) {
                DialogController.activeInstance.rotation = ((Spinner) getDialog().findViewById(R.id.spinnerRotation)).getSelectedItemPosition();
                DialogController.activeInstance.stayOnBack = ((CheckBox) getDialog().findViewById(R.id.checkStayOnBack)).isChecked();
                DialogController.activeInstance.noFlipToNoti = ((CheckBox) getDialog().findViewById(R.id.checkNoFlipToNoti)).isChecked();
                DialogController.activeInstance.clearChildAnimations();
                DialogController.activeInstance.refresh();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new TitledDialogBuilder(getActivity());
            builder.setTitle(R.string.options);
            View view = View.inflate(getActivity(), R.layout.dlg_tile_cube_options, null);
            builder.setView(view);
            Spinner spinner = (Spinner) view.findViewById(R.id.spinnerRotation);
            String[] labels = getActivity().getResources().getStringArray(R.array.cube_rotation_entries);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // The spinner position is the stored rotation value, so the order of
            // cube_rotation_entries decides what each rotation number means.
            spinner.setSelection(getArguments().getInt("rotation"));
            ((CheckBox) view.findViewById(R.id.checkStayOnBack)).setChecked(getArguments().getBoolean("stayOnBack"));
            ((CheckBox) view.findViewById(R.id.checkNoFlipToNoti)).setChecked(getArguments().getBoolean("noFlipToNoti"));
            builder.setPositiveButton(android.R.string.ok, new CubeDialogClickListener(this));
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            DialogController.activeInstance = null;
        }

        /**
         * Because onStop and onDismiss clear activeInstance, a dialog restarted after its activity
         * was stopped has no cube to write to and dismisses itself.
         */
        @Override
        public void onStart() {
            super.onStart();
            if (DialogController.activeInstance == null) {
                dismiss();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            DialogController.activeInstance = null;
        }
    }

    /**
     * Returns the icon of the first saved face, in "t" order, that produces one; non-object
     * entries are skipped. A missing "t" array, a JSON error or no usable face falls back to the
     * cube drawable. For example, t = [null, {app}, …] yields the app's icon if createIconDrawable
     * returns one for it.
     */
    public static Drawable loadIcon(Context context, JSONObject jo) {
        try {
            JSONArray ja = jo.getJSONArray("t");
            for (int i = 0; i < ja.length(); i++) {
                Object obj = ja.get(i);
                if (obj instanceof JSONObject) {
                    Drawable d = BaseTile.createIconDrawable(context, (JSONObject) obj);
                    if (d != null) {
                        return d;
                    }
                }
            }
        } catch (JSONException e) {
        }
        return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_cube);
    }

    public static void refreshCubeTint(DialogController dc) {
        dc.applyCubeTint();
    }

    /**
     * The list position indexes the same key array the menu was built from, so the key is the
     * drawable id that handleMenuChoice switches on.
     */
    private void pickMenuItem(Integer[] values, AdapterView parent, View view, int position, long id) {
        handleMenuChoice(values[position]);
    }

    /**
     * Removes the whole cube tile and closes the tile menu.
     */
    private void dismissAndClose(DialogInterface dialog, int which) {
        removeTile();
        MenuLayout.dismiss();
    }

    /**
     * Drawable ids serve both as menu icons and as action keys for handleMenuChoice. The paste
     * entry is put first only when the item collector reports hasOnlyPlainItem. Each label array
     * must list its entries in the same order as its key array, because positions are matched one
     * to one.
     */
    private void showAddMenu() {
        MainActivity ma = (MainActivity) getContext();
        Resources res = ma.getResources();
        Integer[] keys;
        String[] labels;
        if (ma.getItemCollector().hasOnlyPlainItem()) {
            keys = new Integer[]{Integer.valueOf(R.drawable.ic_paste), Integer.valueOf(R.drawable.ic_android), Integer.valueOf(R.drawable.ic_shortcut), Integer.valueOf(R.drawable.ic_launcher_white), Integer.valueOf(R.drawable.ic_widget), Integer.valueOf(R.drawable.ic_tile_group), Integer.valueOf(R.drawable.ic_apps), Integer.valueOf(R.drawable.ic_contacts)};
            labels = res.getStringArray(R.array.menu_add_on_cube_with_paste_entries);
        } else {
            keys = new Integer[]{Integer.valueOf(R.drawable.ic_android), Integer.valueOf(R.drawable.ic_shortcut), Integer.valueOf(R.drawable.ic_launcher_white), Integer.valueOf(R.drawable.ic_widget), Integer.valueOf(R.drawable.ic_tile_group), Integer.valueOf(R.drawable.ic_apps), Integer.valueOf(R.drawable.ic_contacts)};
            labels = res.getStringArray(R.array.menu_add_on_cube_entries);
        }
        // keys is still passed as the icon list, while the converted finalKeys go to the selection
        // listener that maps positions back to actions.
        Integer[] finalKeys = com.android.cts.squarehomepro.compat.SettingsCompat.asIntegerArray(ma, keys);
        ListPopup.showListWithChoice(ma, ma, null, res.getString(R.string.add), keys, com.android.cts.squarehomepro.compat.SettingsCompat.asStringArray(ma, labels), null, 1, 0, res.getDimensionPixelSize(R.dimen.popupmenu_icon_padding), false, 0, new MenuItemSelectionListener(this, finalKeys), null);
    }

    /**
     * Publishes this cube through activeInstance before showing the dialog, because the fragment
     * writes its results there.
     */
    private void showOptionsDialog() {
        activeInstance = this;
        Bundle args = new Bundle();
        args.putInt("rotation", this.rotation);
        args.putBoolean("stayOnBack", this.stayOnBack);
        args.putBoolean("noFlipToNoti", this.noFlipToNoti);
        DialogFragment dialog = new OptionsDialogFragment();
        dialog.setArguments(args);
        dialog.show(((Activity) getContext()).getFragmentManager(), "TileCube.OptionsDlgFragment");
    }

    /**
     * Counts the faces holding real tiles. With more than one, the user confirms before the whole
     * cube is removed; with one or none, it is removed and the menu closed at once.
     */
    private void removeCurrentTile() {
        int itemCount = 0;
        for (int i = 0; i < 6; i++) {
            if (!(this.cube.getPageRaw(i) instanceof AddTileView)) {
                itemCount++;
            }
        }
        if (itemCount > 1) {
            TitledDialogBuilder b = new TitledDialogBuilder(getContext());
            b.setTitle(R.string.remove).setMessage(R.string.remove_this);
            b.setPositiveButton(android.R.string.yes, new DialogClickForwarder4(this));
            b.setNegativeButton(android.R.string.no, null);
            b.show();
            return;
        }
        removeTile();
        MenuLayout.dismiss();
    }

    /**
     * Takes everything out of the item collector and places it on the front face only when exactly
     * one tile came out; placeTile still refuses a face that is not a placeholder.
     */
    private void pasteTile() {
        ArrayList<BaseTile> tiles = new ArrayList<>();
        ((MainActivity) getContext()).getItemCollector().drainTo(tiles);
        if (tiles.size() == 1) {
            placeTile(tiles.get(0), this.cube.getFrontIndex());
        }
    }

    /**
     * Issues two turns, first with 5 and false, then with 3 and true: the same values
     * showVisibleTile pairs with the right and left neighbours.
     */
    @SuppressLint("RtlHardcoded")
    private void showLeftSide() {
        this.cube.turn(5, false);
        this.cube.turn(3, true);
    }

    /**
     * Tints the corner icon with the text colour of the front face's style. Does nothing when the
     * icon was not created or there is no front face.
     */
    private void applyCubeTint() {
        if (this.cubeIcon != null) {
            BaseTile current = getCurrent();
            if (current != null) {
                this.cubeIcon.setColorFilter(BaseTile.getTextColor(getContext(), current.getStyle()));
            }
        }
    }

    /**
     * The face at the front as currently turned (getPageAt), unlike getPageRaw, which indexes
     * faces by storage slot.
     */
    private BaseTile getCurrent() {
        return (BaseTile) this.cube.getPageAt(0);
    }

    @Override
    protected void showOptionsMenu() {
        // A placeholder has no options of its own, so the cube options dialog opens directly.
        if (getCurrent() instanceof AddTileView) {
            showOptionsDialog();
        } else {
            super.showOptionsMenu();
        }
    }

    /**
     * On a placeholder front this removes the whole cube, with confirmation when needed. On a real
     * tile it cuts only that face: the face becomes a placeholder, the tile is passed to the item
     * collector through replaceItems, and the parent refreshes.
     */
    @Override
    protected void onRemove() {
        BaseTile current = getCurrent();
        if (current instanceof AddTileView) {
            removeCurrentTile();
        } else if (current != null) {
            LinkedList<BaseTile> temp = new LinkedList<>();
            temp.add(current);
            this.cube.setPage(this.cube.indexOfPage(current), newEmptyTile());
            ((MainActivity) getContext()).getItemCollector().replaceItems(temp);
            refresh();
        }
    }

    /**
     * If adv is one of the faces, its face is replaced by a placeholder, the parent refreshes and
     * the result is true. Any other tile returns false and changes nothing.
     */
    @Override
    public boolean isDraggable(BaseTile adv) {
        for (int i = 0; i < 6; i++) {
            if (this.cube.getPageRaw(i) == adv) {
                this.cube.setPage(i, newEmptyTile());
                refresh();
                return true;
            }
        }
        return false;
    }

    /**
     * After the base class and all six faces have loaded, turns toward a fixed-size neighbour
     * unless noFlipToNoti is set.
     */
    @Override
    protected void onLoaded() {
        super.onLoaded();
        for (int i = 0; i < 6; i++) {
            ((BaseTile) this.cube.getPageRaw(i)).onLoaded();
        }
        if (!this.noFlipToNoti) {
            showVisibleTile();
        }
    }

    @Override
    public void addNewTile(BaseTile tile) {
        placeTile(tile, this.cube.getFrontIndex());
    }

    /**
     * The front face decides the menu. A placeholder hides the info button; a real tile customises
     * the menu itself, and the remove button shows the cut icon, matching onRemove moving that
     * tile to the collector.
     */
    @Override
    protected void onMenuLayoutCreated(MenuLayout ml) {
        super.onMenuLayoutCreated(ml);
        BaseTile current = getCurrent();
        if (current != null) {
            if (current instanceof AddTileView) {
                ml.findViewById(R.id.btnInfo).setVisibility(View.GONE);
                return;
            }
            current.onMenuLayoutCreated(ml);
            if (ml != null) {
                ((ImageButton) ml.findViewById(R.id.btnRemove)).setImageResource(R.drawable.ic_btn_cut);
            }
        }
    }

    /**
     * Adds the cube-options entry ahead of the front tile's own entries; onMenuEntrySelected
     * recognises it by its ic_cube icon.
     */
    @Override
    protected void addOptions(List<MenuEntry> rst) {
        BaseTile current = getCurrent();
        if (!(current instanceof AddTileView)) {
            rst.add(new MenuEntry(R.drawable.ic_cube, getContext().getString(R.string.cube_options)));
            current.addOptions(rst);
        }
    }

    @Override
    protected void onRemoved() {
        super.onRemoved();
        for (int i = 0; i < 6; i++) {
            ((BaseTile) this.cube.getPageRaw(i)).onRemoved();
        }
    }

    @Override
    public boolean isTileGrid() {
        return false;
    }

    /**
     * If the cube is turned away from raw face 0, the tile plays the enter-from-back animation;
     * the faces are then reset unless stayOnBack is set.
     */
    @Override
    protected void onSlotDetached() {
        super.onSlotDetached();
        if (this.cube.getPageAt(0) != this.cube.getPageRaw(0)) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_back));
        }
        if (!this.stayOnBack) {
            clearChildAnimations();
        }
    }

    /**
     * Writes six entries under "t", with null for empty or placeholder faces, plus "f" to mark the
     * face order that loadSubclassJson checks for. Defaults are omitted: rotation 0 and false
     * flags write nothing, which loading reads back the same way. Also refreshes the corner-icon
     * tint from the front face.
     */
    @Override
    protected void putExtraJson(JSONObject jo) throws JSONException {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < 6; i++) {
            BaseTile tile = (BaseTile) this.cube.getPageRaw(i);
            ja.put((tile == null || (tile instanceof SlashedPageView)) ? null : tile.toJson());
        }
        jo.put("t", ja);
        jo.put("f", true);
        if (this.rotation != 0) {
            jo.put("r", this.rotation);
        }
        if (this.stayOnBack) {
            jo.put("s", this.stayOnBack);
        }
        if (this.noFlipToNoti) {
            jo.put("n", this.noFlipToNoti);
        }
        applyCubeTint();
    }

    @Override
    protected void onSelectionChanged() {
        super.onSelectionChanged();
        for (int i = 0; i < 6; i++) {
            ((BaseTile) this.cube.getPageRaw(i)).onSelectionChanged();
        }
    }

    /**
     * Public bridge so a selection listener can reach pickMenuItem.
     */
    public void onPickItem(Integer[] keys, AdapterView parent, View view, int position, long id) {
        pickMenuItem(keys, parent, view, position, id);
    }

    /**
     * Positions the cube itself in the parent; the given tile, isExplicitCoordinates and
     * resetOccupied are not passed on.
     */
    @Override
    public void placeItemAt(BaseTile tile, int x, int y, boolean isExplicitCoordinates, boolean animate, boolean resetOccupied, int defaultSpanX, int defaultSpanY) {
        if (getParent() instanceof AppSorter) {
            ((AppSorter) getParent()).placeItemAt(this, x, y, animate, false, false, defaultSpanX, defaultSpanY);
        }
    }

    @Override
    protected boolean isUnlockable() {
        BaseTile tile = getCurrent();
        return tile != null ? tile.isUnlockable() : false;
    }

    @Override
    public boolean isLocked() {
        return isCheckedRender();
    }

    /**
     * Public bridge for the remove confirmation: removes the cube and closes the menu.
     */
    public void onRemoveDismiss(DialogInterface dialog, int which) {
        dismissAndClose(dialog, which);
    }

    /**
     * Keys are the drawable ids from showAddMenu. App and contacts tiles are placed on the front
     * face at once, while the picker actions receive this cube as host and come back through
     * addNewTile. Unknown ids do nothing.
     */
    @SuppressLint("NonConstantResourceId")
    protected void handleMenuChoice(int which) {
        MainActivity ma = (MainActivity) getContext();
        switch (which) {
            case R.drawable.ic_android:
                AddItemActions.pickApplication(ma, this);
                return;
            case R.drawable.ic_apps:
                addNewTile(new AppTile(getContext(), 1));
                return;
            case R.drawable.ic_contacts:
                addNewTile(new AppTile(getContext(), 2));
                return;
            case R.drawable.ic_launcher_white:
                AddItemActions.pickLauncherAction(ma, this);
                return;
            case R.drawable.ic_paste:
                pasteTile();
                return;
            case R.drawable.ic_shortcut:
                AddItemActions.pickShortcut(ma, this);
                return;
            case R.drawable.ic_tile_group:
                AddItemActions.pickTileGroup(ma, this);
                return;
            case R.drawable.ic_widget:
                AddItemActions.pickWidgetOrAddon(ma, this);
                return;
            default:
                return;
        }
    }

    @Override
    public void onClear() {
        setChecked(false);
    }

    @Override
    public void onModeChanged(boolean edit, int threshold) {
    }

    @Override
    public boolean isEditing() {
        // Faces hosted here always see their host as editing.
        return true;
    }

    @Override
    public void onItemsChanged(boolean added, List<BaseTile> tiles) {
    }

    @Override
    public void initPadding() {
    }

    /**
     * Action 0 (down) cancels a pending automatic turn and, for each axis the cube can turn on,
     * blocks the matching launcher gestures; the horizontal axis also blocks page transitions, and
     * the vertical axis notifies the parent. Action 2 (move) blocks again while a turn is in
     * progress. Actions 1 and 3 (up, cancel) release transitions and tell the parent the update
     * ended. The event is then always dispatched as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        MainActivity ma = (MainActivity) getContext();
        switch (ev.getAction()) {
            case 0:
                if (this.pendingRunnable != null) {
                    removeCallbacks(this.pendingRunnable);
                    this.pendingRunnable = null;
                }
                if (this.cube.canScrollLeft()) {
                    ma.setTransitionBlocked(true);
                    ma.getGestureDetector().blockDirection('l');
                    ma.getGestureDetector().blockDirection('r');
                }
                if (this.cube.canScrollUp() && (getParent() instanceof AppSorter)) {
                    ((AppSorter) getParent()).onUpdate(true, this);
                    ma.getGestureDetector().blockDirection('u');
                    ma.getGestureDetector().blockDirection('d');
                }
                break;
            case 1:
            case 3:
                ma.setTransitionBlocked(false);
                if (getParent() instanceof AppSorter) {
                    ((AppSorter) getParent()).onUpdate(false, this);
                    break;
                }
                break;
            case 2:
                if (this.cube.isTurning()) {
                    ma.setTransitionBlocked(true);
                    if (getParent() instanceof AppSorter) {
                        ((AppSorter) getParent()).onUpdate(true, this);
                        break;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Asks the parent about the cube itself, not about tile; toggleChecked and setMoving
     * substitute the cube in the same way, so the parent treats the cube as one item.
     */
    @Override
    public boolean hasItem(BaseTile tile) {
        if (getParent() instanceof AppSorter) {
            return ((AppSorter) getParent()).hasItem(this);
        }
        return false;
    }

    @Override
    public void toggleChecked(BaseTile tile) {
        if (getParent() instanceof AppSorter) {
            ((AppSorter) getParent()).toggleChecked(this);
        }
    }

    @Override
    protected boolean hasNoIconShadow() {
        return true;
    }

    @Override
    protected boolean hasNoOutline() {
        return true;
    }

    @Override
    public int getType() {
        return 12;
    }

    @Override
    protected boolean hasNoTileShadow() {
        return true;
    }

    /**
     * Also invalidates the front face, so it redraws whenever the cube does.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        View page = this.cube.getPageAt(0);
        if (page != null) {
            page.invalidate();
        }
    }

    /**
     * A new cube starts with six placeholders, and skipClear keeps the left-side turn started here
     * from being reset by the next attach.
     */
    @Override
    protected void playEnterAnimation() {
        for (int i = 0; i < 6; i++) {
            this.cube.setPage(i, newEmptyTile());
        }
        super.playEnterAnimation();
        showLeftSide();
        this.skipClear = true;
    }

    /**
     * Unlike the other fan-outs, this does not call the base class; each face updates and redraws
     * itself.
     */
    @Override
    protected void onAppearanceChanged() {
        for (int i = 0; i < 6; i++) {
            BaseTile tile = (BaseTile) this.cube.getPageRaw(i);
            tile.onAppearanceChanged();
            tile.invalidate();
        }
    }

    @Override
    protected void onFocusStateChanged(boolean focused) {
    }

    @Override
    protected void onCheckedChanged(boolean checked) {
        super.onCheckedChanged(checked);
        for (int i = 0; i < 6; i++) {
            ((BaseTile) this.cube.getPageRaw(i)).onCheckedChanged(checked);
        }
    }

    @Override
    protected void onSettingsApplied() {
    }

    @Override
    protected void onAttachedToWindow() {
        // Rereads the lock preference, since the listener was unregistered while detached, then
        // registers for activity page events and preference changes. onDetachedFromWindow undoes
        // both registrations.
        super.onAttachedToWindow();
        this.locked = AppSettings.getBoolean(getContext(), "locked", false);
        if (this.skipClear) {
            this.skipClear = false;
        } else {
            clearChildAnimations();
        }
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).addLifecycle(this.activityListener);
        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).removeLifecycle(this.activityListener);
        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Null keys are ignored. Only a change of "locked" matters, and it resets the faces so the
        // new empty-page rule starts from a clean state.
        if (key != null) {
            if (key.equals("locked")) {
                this.locked = AppSettings.getBoolean(getContext(), "locked", false);
                clearChildAnimations();
            }
        }
    }

    @Override
    public void setMoving(BaseTile tile) {
        if (getParent() instanceof AppSorter) {
            ((AppSorter) getParent()).setMoving(this);
        }
    }

    @Override
    public void setStyle(int style) {
        super.setStyle(style);
        for (int i = 0; i < 6; i++) {
            ((BaseTile) this.cube.getPageRaw(i)).setStyle(style);
        }
    }

    @Override
    protected void loadSubclassJson(JSONObject jo) throws JSONException {
        // Rebuilds the faces from "t". Entries that fail to read, are not objects or fail
        // createTile become placeholders. A missing "r" means rotation 0, while "s" and "n" count
        // only by presence, whatever value is stored.
        JSONArray ja = jo.getJSONArray("t");
        for (int i = 0; i < ja.length(); i++) {
            Object obj = null;
            try {
                obj = ja.get(i);
            } catch (JSONException e) {
            }
            BaseTile tile = null;
            if (obj instanceof JSONObject) {
                tile = BaseTile.createTile(getContext(), (JSONObject) obj, 0);
            }
            if (tile == null) {
                tile = newEmptyTile();
            }
            this.cube.setPage(i, tile);
        }
        // Data saved without the "f" flag keeps the first four faces in another order
        if (!jo.has("f")) {
            // Moves the first four faces forward by one, so saved [A, B, C, D, E, F] becomes [B,
            // C, D, A, E, F]; faces 4 and 5 stay where they are.
            View first = this.cube.removePage(0);
            this.cube.setPage(0, this.cube.removePage(1));
            this.cube.setPage(1, this.cube.removePage(2));
            this.cube.setPage(2, this.cube.removePage(3));
            this.cube.setPage(3, first);
        }
        this.rotation = jo.has("r") ? jo.getInt("r") : 0;
        this.stayOnBack = jo.has("s");
        this.noFlipToNoti = jo.has("n");
    }

    @Override
    public void refresh() {
        // Nothing is refreshed locally; the parent rebuilds, so outside an AppSorter the call has
        // no effect.
        if (getParent() instanceof AppSorter) {
            ((AppSorter) getParent()).refresh();
        }
    }

    @Override
    protected void setPressedVisual(boolean isShow) {
        // Pressing shows the cube's tile menu and releasing hides it.
        showTileMenu(isShow);
    }

    @Override
    protected void onUnlockRequested() {
        BaseTile cur = getCurrent();
        if (cur != null) {
            cur.onUnlockRequested();
        }
    }

    @Override
    protected void onInfoClicked() {
        BaseTile cur = getCurrent();
        if (cur != null) {
            cur.onInfoClicked();
        }
    }

    @Override
    protected void onSlotSizeChanged() {
        super.onSlotSizeChanged();
        // Every face copies the cube's slots, so all six keep the cube's size.
        for (int i = 0; i < 6; i++) {
            BaseTile t = (BaseTile) this.cube.getPageRaw(i);
            t.copySlotsFrom(this);
            t.onSlotSizeChanged();
        }
    }

    @Override
    public boolean isAnimating() {
        return getContainer().isAnimating();
    }

    @Override
    public void onUpdate(boolean fromNotifications, Object notification) {
        // Passes the update to the container, then tracks the sender: true adds it to refList and
        // false removes it. The top edge stays locked while at least one tracked object remains;
        // for example, two senders reporting true and then one reporting false keep it locked.
        getContainer().onUpdate(fromNotifications, notification);
        if (fromNotifications) {
            this.refList.add(notification);
        } else {
            this.refList.remove(notification);
        }
        this.cube.setTopLocked(this.refList.purgeAndCount() > 0);
    }

    @Override
    protected void onMenuEntrySelected(MenuEntry entry) {
        // Any entry with the ic_cube icon opens the cube options; every other entry goes to the
        // front face.
        if (entry.iconRes == R.drawable.ic_cube) {
            showOptionsDialog();
            return;
        }
        BaseTile cur = getCurrent();
        if (cur != null) {
            cur.onMenuEntrySelected(entry);
        }
    }

    @Override
    protected void onHidden2() {
        super.onHidden2();
        for (int i = 0; i < 6; i++) {
            ((BaseTile) this.cube.getPageRaw(i)).onHidden2();
        }
    }

    @Override
    public void setEffectOnly(boolean effectOnly) {
        super.setEffectOnly(effectOnly);
        for (int i = 0; i < 6; i++) {
            ((BaseTile) this.cube.getPageRaw(i)).setEffectOnly(effectOnly);
        }
    }
}
