/*
 * Shows a slideshow tile that walks a user-picked document tree and shows its PNG and JPEG images
 * one after another at a set interval. A nested navigator keeps the walk position (current
 * directory, index and a stack of parent indices) and yields the next image. showNext queues a
 * TaskQueue task: its execute step asks the navigator for the next image and loads a bitmap, and
 * its run step puts the bitmap into the slide layout and schedules the next advance. Page-shown
 * and page-hidden callbacks start and stop the timer and save the navigator state to shared
 * preferences under a per-directory key. Tile JSON holds the directory and display options, which
 * are edited through a dialog fragment that reaches the tile via a static activeTile field.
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.ss.launcher.utils.ComponentUtils;
import com.ss.view.AnimateFrameLayout;
import com.ss.view.HTuner;
import com.ss.view.MarqueeImageView;

import app.display.TaskQueue;
import app.result.ResultHost;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSlideTile extends ActionTile {
    /**
     * Depth-first walk over a document tree. currentDir and index mark the last visited entry of
     * currentDir.listFiles(). For each level below the top directory, stack holds the index of the
     * subdirectory entry in its parent, so climbing back up resumes just after that entry.
     */
    private static class PhotoNavigator {
        private LinkedList<Integer> stack = new LinkedList<Integer>();
        private DocumentFile currentDir;
        private boolean shuffle;
        /**
         * Position of the last visited entry in currentDir's listing; -1 means nothing has been
         * visited yet, so the next advance starts at entry 0.
         */
        private int index;

        PhotoNavigator() {
            reset(null);
        }

        /**
         * Accepts non-hidden directories too, so the walk can descend into them. A file passes
         * only with a .png, .jpg or .jpeg name, compared in lower case, so PHOTO.JPG counts.
         */
        private boolean isImage(DocumentFile e) {
            if (e.getName().startsWith(".")) {
                return false;
            }
            if (e.isDirectory()) {
                return true;
            } else {
                final String s = e.getName().toLowerCase();
                return s.endsWith(".png") || s.endsWith(".jpg") || s.endsWith(".jpeg");
            }
        }

        /**
         * Serializes the walk position plus the shown photo's URI. current and dir are left out
         * when null, and a JSONException yields null instead of a string.
         */
        String toJson(DocumentFile currentPhoto) {
            try {
                final JSONObject json = new JSONObject();
                if (currentPhoto != null) {
                    json.put("current", currentPhoto.getUri().toString());
                }
                if (currentDir != null) {
                    json.put("dir", currentDir.getUri().toString());
                }
                json.put("index", index);
                final JSONArray list = new JSONArray();
                for (Integer i : stack) {
                    list.put(i.intValue());
                }
                json.put("stack", list);
                return json.toString();
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Starts the walk over at the given directory, before its first entry.
         */
        void reset(DocumentFile dir) {
            currentDir = dir;
            index = -1;
            stack.clear();
        }

        /**
         * Restores the state written by toJson and returns the photo it named. Keys are read in
         * order, so a missing key ends the restore through the caught JSONException and null is
         * returned, while fields assigned before the failing read keep their new values. A null
         * string returns null and changes nothing.
         */
        DocumentFile fromJson(Context context, String s) {
            DocumentFile e = null;
            if (s != null) try {
                final JSONObject json = new JSONObject(s);
                final Uri current = Uri.parse(json.getString("current"));
                final Uri dir = Uri.parse(json.getString("dir"));
                currentDir = (dir == null) ? null : DocumentFile.fromTreeUri(context, dir);
                index = json.getInt("index");
                final JSONArray list = json.getJSONArray("stack");
                stack.clear();
                for (int i = 0; i < list.length(); i++) {
                    stack.add(list.getInt(i));
                }
                if (current != null) {
                    e = DocumentFile.fromSingleUri(context, current);
                }
            } catch (JSONException ignored) {
            }
            return e;
        }

        /**
         * Returns the next image under topDir, or null when none is found. A saved currentDir that
         * is null, unreadable, or neither topDir nor below it is replaced by topDir with a fresh
         * walk.
         */
        private DocumentFile nextImage(DocumentFile topDir) {
            if (topDir == null) return null;
            if (currentDir == null || !currentDir.canRead() ||
                    (!isUnder(topDir, currentDir) && !sameDirectory(topDir, currentDir))) {
                currentDir = topDir;
                index = -1;
                stack.clear();
                if (!currentDir.canRead()) {
                    return null;
                }
            }
            // The starting position is kept so the loop can tell when stepping brings the walk
            // back to the same directory and index.
            DocumentFile prevDir = currentDir;
            int prevIndex = index;
            DocumentFile e = null;
            while (e == null) {
                try {
                    e = advance(topDir);
                    // This check also runs when an image was found. So when the walk comes back to
                    // its starting directory and index, null is returned even if that step landed
                    // on an image.
                    if (prevDir.equals(currentDir) && prevIndex == index) {
                        return null; // no progress, avoid looping forever
                    }
                } catch (Exception ex) {
                    // Any failure while listing or stepping ends the search. e is still null at
                    // that point, so null is returned.
                    ex.printStackTrace();
                    break;
                }
            }
            return e;
        }

        /**
         * Moves one step and returns the file landed on, or null when the step only changed
         * directory or position. Past the end of a listing it climbs to the parent and pops the
         * saved index, or, at topDir, restarts at index -1. A directory entry has its index pushed
         * and is then entered.
         */
        private DocumentFile advance(DocumentFile topDir) {
            if (currentDir == null) return null;
            DocumentFile[] list = currentDir.listFiles();
            // An empty listing is still processed below topDir, so the end-of-listing branch
            // climbs out of it; an empty topDir returns null without moving.
            if ((list != null && list.length != 0) || isUnder(topDir, currentDir)) {
                if (shuffle && list != null) {
                    // Shuffle first skips a random number of entries, from 0 to one less than half
                    // the listing length, with the upper limit capped at 99. With 10 entries len
                    // is 0..4; with fewer than 4 entries the modulus is 1, so len is always 0.
                    final int len = ((int) (Math.random() * 99999)) %
                            Math.max(1, Math.min(100, list.length / 2));
                    index += len;
                }
                // Hidden entries and non-image files are stepped over; the loop stops on an
                // accepted entry or at list.length.
                do {
                    index++;
                } while (index < list.length && !isImage(list[index]));

                if (list.length <= index) {
                    // isUnder is false here only when currentDir is topDir itself, because
                    // nextImage keeps the walk inside topDir.
                    if (!isUnder(topDir, currentDir)) {
                        // restart scan from start
                        currentDir = topDir;
                        index = -1;
                        stack.clear();
                    } else {
                        currentDir = currentDir.getParentFile();
                        // Resuming from the popped index makes the next step continue with the
                        // entry after the subdirectory just finished.
                        index = stack.removeLast();
                    }
                    return null;
                } else if (list[index].isDirectory()) {
                    stack.addLast(index);
                    currentDir = list[index];
                    index = -1;
                    return null;
                }
                return list[index];
            } else {
                return null;
            }
        }
    }

    /**
     * Holds the walk position for photoDir; its shuffle flag doubles as a tile option.
     */
    private PhotoNavigator navigator = new PhotoNavigator();

    /**
     * Clears any posted copy before advancing, so a direct run never leaves a second advance
     * pending.
     */
    private Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            removeCallbacks(advanceRunnable);
            showNext();
        }
    };

    private MainActivity.PageLifecycle mainListener = new MainActivity.PageLifecycle() {
        @Override
        public void onShown() {
            // When the page is shown again, the first photo change waits one second.
            scheduleAdvance(1000);
        }

        @Override
        public void onHidden() {
            // Stops the timer and saves the walk state and current photo under the directory's
            // preference key, so a later loadSubclassJson can resume from the same photo. Failures
            // while saving are dropped.
            removeCallbacks(advanceRunnable);
            // save state
            try {
                final String s = navigator.toJson(currentPhoto);
                final SharedPreferences.Editor ed = AppSettings.getPrefs(getContext()).edit();
                ed.putString(getPrefKey(), s);
                ed.apply();
            } catch (Exception ignored) {
            }
        }
    };

    private TextView toDoText;
    private AnimateFrameLayout slideLayout;

    /**
     * Queue that loads photos. pendingTask is the latest queued task, and each task compares
     * itself to it, so a superseded task neither shows its bitmap nor reschedules.
     */
    private TaskQueue photoLoader = new TaskQueue();
    private TaskQueue.Task pendingTask;

    public PhotoSlideTile(final Context context) {
        super(context);

        // The inflated content sits inside a CornerDecorFrame, which is child 0 of the tile and
        // has its background cleared in onAppearanceChanged.
        FrameLayout layout = new CornerDecorFrame(context);
        addView(layout);

        View v = inflate(context, R.layout.layout_tile_photo_slide, null);
        toDoText = v.findViewById(R.id.textToDo);
        slideLayout = v.findViewById(R.id.animateLayout);

        layout.addView(v);

        slideLayout.setInterpolator(SharedInterpolator.INSTANCE);
        // Slide transitions last 1000 ms; the marquee calls in showNext and showCurrentPhoto read
        // this duration back.
        slideLayout.setDuration(1000);

        onAppearanceChanged();
    }

    @Override
    protected void onAppearanceChanged() {
        CommonUtils.setViewBackground(getChildAt(0), null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getContext() instanceof MainActivity) {
            final MainActivity main = (MainActivity) getContext();
            main.addLifecycle(mainListener);
            // Only a started activity begins the slideshow here; otherwise onShown starts it
            // later. The walk is reset to photoDir when there is no readable current photo, which
            // drops a saved position whose photo is gone.
            if (main.isStarted()) {
                if (currentPhoto == null || !currentPhoto.canRead()) {
                    navigator.reset(photoDir);
                }
                advanceRunnable.run();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getContext() instanceof MainActivity) {
            final MainActivity main = (MainActivity) getContext();
            main.removeLifecycle(mainListener);
            // The listener is already removed, so onHidden is called directly to stop the timer
            // and save state.
            mainListener.onHidden();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reacts only to the first real size. Bitmaps are decoded at the tile's width and height,
        // which are zero before layout, so the saved photo is reloaded once the size is known;
        // later resizes are ignored.
        if (w <= 0 || h <= 0 || (oldw != 0 && oldh != 0)) {
            return;
        }
        if (currentPhoto != null && currentPhoto.canRead()) {
            showCurrentPhoto();
        }
    }

    @Override
    protected void onFocusStateChanged(boolean focused) {
        // A focused tile scales its slides up by 3.75 percent.
        slideLayout.setScaleX(focused ? 1.0375f : 1f);
        slideLayout.setScaleY(focused ? 1.0375f : 1f);
    }

    @Override
    protected void onSettingsApplied() {
        // Without a usable directory the folder picker opens. A tile with a tap target gets the
        // base handling; otherwise the next photo is requested at once.
        if (photoDir == null || !photoDir.isDirectory()) {
            pickDirectory();
        } else if (getTarget() != null) {
            super.onSettingsApplied();
        } else {
            advanceRunnable.run();
        }
    }

    @Override
    protected void loadSubclassJson(final JSONObject json) throws JSONException {
        super.loadSubclassJson(json);
        try {
            // setPhotoDir runs before the saved state is read below, because getPrefKey derives
            // the preference key from photoDir. A missing or unparseable "p" leaves the tile with
            // no directory.
            setPhotoDir(DocumentFile.fromTreeUri(getContext(), Uri.parse(json.getString("p"))), false);
        } catch (Exception ignored) {
            setPhotoDir(null, false);
        }
        // Each flag is true when its key is present, and the stored value is not read. The
        // interval defaults to 7000 ms.
        disable3D = json.has("d3");
        keepCentered = json.has("c");
        navigator.shuffle = json.has("r");
        grayscale = json.has("g");
        interval = json.has("i") ? json.getLong("i") : 7000;

        currentPhoto = navigator.fromJson(getContext(), AppSettings.getString(getContext(),
                getPrefKey(), null));
        applyGrayscale();
    }

    @Override
    protected void putExtraJson(final JSONObject json) throws JSONException {
        super.putExtraJson(json);
        // A null photoDir throws here and is swallowed, so "p" is omitted and the next load falls
        // back to no directory.
        try {
            json.put("p", photoDir.getUri().toString());
        } catch (Exception ignored) {
        }
        if (disable3D) {
            json.put("d3", true);
        }
        // loadSubclassJson reads only the presence of "c" and "r", so the false value stored here
        // still turns these options on.
        if (keepCentered) {
            json.put("c", false);
        }
        if (navigator.shuffle) {
            json.put("r", false);
        }
        if (grayscale) {
            json.put("g", true);
        }
        // The default interval of 7000 ms is left out; loadSubclassJson restores it as its
        // default.
        if (interval != 7000) {
            json.put("i", interval);
        }
    }

    @Override
    protected Intent getDefaultIntent() {
        return null;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    protected boolean hasNoIconShadow() {
        return true;
    }

    @Override
    protected void addOptions(final List<BaseTile.MenuEntry> m) {
        addMenuEntries(m, new Integer[] {
                R.drawable.ic_play,
                R.drawable.ic_pressing,
                R.drawable.ic_launch_options,
                R.drawable.ic_folder,
                R.drawable.ic_more
        }, getResources().getStringArray(R.array.menu_tile_photoshow_options_entries));
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    protected void onMenuEntrySelected(final BaseTile.MenuEntry e) {
        if (!(getContext() instanceof MainActivity)) {
            return;
        }
        final MainActivity main = (MainActivity) getContext();
        // Entries are told apart by their icon resource; an entry with no case of its own opens
        // the options dialog.
        switch (e.iconRes) {
            case R.drawable.ic_folder:
                pickDirectory();
                break;
            case R.drawable.ic_launch_options:
                showGeneralOptions();
                break;
            case R.drawable.ic_pressing:
                showLongClickActionDialog(main);
                break;
            case R.drawable.ic_play:
                showTapActionDialog(main);
                break;
            default:
                // The dialog reaches this tile through the static activeTile field and gets the
                // current option values as its arguments.
                activeTile = this;
                final Bundle arg = new Bundle();
                arg.putBoolean("disable3DAnimation", disable3D);
                arg.putBoolean("keepPhotoCentered", keepCentered);
                arg.putBoolean("randomPick", navigator.shuffle);
                arg.putBoolean("grayscale", grayscale);
                arg.putLong("interval", interval);
                final DialogFragment f = new OptionsDialogFragment();
                f.setArguments(arg);
                f.show(((Activity) getContext()).getFragmentManager(),
                        "TilePhotoShow.OptionsDlgFragment");
                break;
        }
    }

    @Override
    protected void onRemoved() {
        super.onRemoved();
        // The saved walk state for the current directory is deleted together with the tile.
        clearPrefs();
    }

    public void onActivityResult(ResultHost caller, int requestCode, int resultCode, Intent data) {
        handleDirResult(caller, requestCode, resultCode, data);
    }

    /**
     * Dialog that edits the display options of activeTile. It reads its initial values from its
     * arguments and writes them back only on OK, and only while activeTile is still set.
     */
    public static class OptionsDialogFragment extends DialogFragment {
        public void onOkClicked(DialogInterface dlg, int which) {
            saveOptions(dlg, which);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder dlg = new TitledDialogBuilder(getActivity());
            dlg.setTitle(R.string.options);
            final View v = inflate(getActivity(), R.layout.dlg_tile_photo_show_options, null);
            dlg.setView(v);
            ((CheckBox) v.findViewById(R.id.checkDisable3DAni)).setChecked(
                    getArguments().getBoolean("disable3DAnimation"));
            ((CheckBox) v.findViewById(R.id.checkCenterPhoto)).setChecked(
                    getArguments().getBoolean("keepPhotoCentered"));
            ((CheckBox) v.findViewById(R.id.checkRandomPick)).setChecked(
                    getArguments().getBoolean("randomPick"));
            ((CheckBox) v.findViewById(R.id.checkGrayscale)).setChecked(
                    getArguments().getBoolean("grayscale"));
            final HTuner tt = v.findViewById(R.id.tunerInterval);
            tt.setRange(6, 60, 2);
            // The tuner works in seconds: the default 7000 ms shows as 7, and saveOptions
            // multiplies the position by 1000 again.
            tt.setPosition(getArguments().getLong("interval") / 1000);
            dlg.setPositiveButton(android.R.string.ok, new ChoiceDialogClickForwarder(this));
            dlg.setNegativeButton(android.R.string.cancel, null);
            return dlg.create();
        }

        @Override
        public void onDismiss(DialogInterface dlg) {
            super.onDismiss(dlg);
            activeTile = null;
        }

        @Override
        public void onStart() {
            super.onStart();
            // activeTile is cleared in onStop and onDismiss, so a dialog that is started again
            // without a fresh menu selection closes itself.
            if (activeTile == null) {
                dismiss();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            activeTile = null;
        }

        private void saveOptions(final DialogInterface dlg, int which) {
            if (activeTile != null) {
                activeTile.disable3D = ((CheckBox) getDialog().findViewById(
                        R.id.checkDisable3DAni)).isChecked();
                activeTile.keepCentered = ((CheckBox) getDialog().findViewById(
                        R.id.checkCenterPhoto)).isChecked();
                activeTile.navigator.shuffle = ((CheckBox) getDialog().findViewById(
                        R.id.checkRandomPick)).isChecked();
                activeTile.grayscale = ((CheckBox) getDialog().findViewById(
                        R.id.checkGrayscale)).isChecked();
                activeTile.interval = (long) ((HTuner) getDialog().findViewById(
                        R.id.tunerInterval)).getPosition() * 1000L;
                // Grayscale is applied to the slide views at once, and then the tile is refreshed
                // with the new options.
                activeTile.applyGrayscale();
                activeTile.refresh();
            }
        }
    }

    /**
     * Tile whose options dialog is open. It is static so the dialog fragment, which holds no tile
     * reference of its own, can reach it.
     */
    @SuppressLint("StaticFieldLeak")
    private static PhotoSlideTile activeTile;
    /**
     * Root of the document tree the slideshow walks; null until a folder is picked.
     */
    private DocumentFile photoDir;
    /**
     * Photo shown last. Its URI is saved with the walk state, and showNext does not load an image
     * with the same URI again.
     */
    private DocumentFile currentPhoto;
    private boolean disable3D;
    private boolean keepCentered;
    private boolean grayscale;
    /**
     * Milliseconds between photo changes.
     */
    private long interval = 7000;

    /**
     * Sets a zero-saturation color filter on every slide child, or clears it; each child is cast
     * to ImageView.
     */
    private void applyGrayscale() {
        if (grayscale) {
            final ColorMatrix m = new ColorMatrix();
            m.setSaturation(0);
            final ColorMatrixColorFilter f = new ColorMatrixColorFilter(m);
            for (int i = 0; i < slideLayout.getChildCount(); i++) {
                ((ImageView) slideLayout.getChildAt(i)).setColorFilter(f);
            }
        } else {
            for (int i = 0; i < slideLayout.getChildCount(); i++) {
                ((ImageView) slideLayout.getChildAt(i)).setColorFilter(null);
            }
        }
    }

    /**
     * Deletes the saved walk state stored under the key for the current photoDir.
     */
    private void clearPrefs() {
        final SharedPreferences.Editor ed = AppSettings.getPrefs(getContext()).edit();
        ed.remove(getPrefKey());
        ed.apply();
    }

    /**
     * True only when a strict ancestor of currentDir, found by walking getParentFile, has topDir's
     * URI; passing topDir itself as currentDir gives false.
     */
    private static boolean isUnder(DocumentFile topDir, DocumentFile currentDir) {
        while ((currentDir = currentDir.getParentFile()) != null) {
            if (sameDirectory(currentDir, topDir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two nulls count as the same and one null never matches; otherwise the URIs are compared. It
     * is used to compare photo files as well as directories.
     */
    private static boolean sameDirectory(DocumentFile e1, DocumentFile e2) {
        if (e1 == null && e2 != null || e1 != null && e2 == null) {
            return false;
        } else if (e1 == null && e2 == null) {
            return true;
        }
        return e1.getUri().equals(e2.getUri());
    }

    // S-shaped easing curve centered at 0.5
    static float slideInterpolation(float input) {
        // Input 0 gives atan(-7.5)/2.9 + 0.5, about 0.004; input 0.5 gives exactly 0.5; input 1
        // gives about 0.996, so the curve never quite reaches 0 or 1.
        return (float) Math.atan(input * 15.0 - 7.5) / 2.9F + 0.5F;
    }

    /**
     * Takes the picked tree from a folder picker result; cancelled results and null data are
     * ignored.
     */
    private void handleDirResult(ResultHost host, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Only the read and write grant bits may be passed to takePersistableUriPermission.
            // Keeping the grant persistent lets the tree be reopened from the saved "p" URI after
            // a restart.
            final int takeFlags = data.getFlags() &
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContext().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
            // With clear set, the saved state of the old directory is deleted before photoDir
            // changes, since its key depends on photoDir.
            setPhotoDir(DocumentFile.fromTreeUri(getContext(), data.getData()), true);
            advanceRunnable.run();
            refresh();
        }
    }

    private String getPrefKey() {
        // One key per directory: "photoshow" plus the hash of photoDir's URI string, or plain
        // "photoshow" with no directory.
        return "photoshow" + ((photoDir == null) ? "" :
                Integer.toString(photoDir.getUri().toString().hashCode()));
    }

    /**
     * Opens the system folder picker when the context can deliver results; on API 26 and up the
     * picker starts at the current folder. A launch failure is shown as a toast with the exception
     * message.
     */
    private void pickDirectory() {
        if (getContext() instanceof ResultHost) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= 26 && photoDir != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        photoDir.getUri());
            }
            try {
                ((ResultHost) getContext()).startActivityWithCallback(
                        intent, R.string.wallpaper_folder, new ActivityResultForwarder7(this));
            } catch (Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * At most one advance is pending, and none is posted unless the MainActivity is started.
     */
    private void scheduleAdvance(long delay) {
        removeCallbacks(advanceRunnable);
        if (getContext() instanceof MainActivity &&
                ((MainActivity) getContext()).isStarted()) {
            postDelayed(advanceRunnable, delay);
        }
    }

    /**
     * Replaces photoDir only when the URI differs. The walk is reset in either case, so the next
     * photo comes from the top of the tree.
     */
    private void setPhotoDir(DocumentFile picDir, boolean clear) {
        if (!sameDirectory(photoDir, picDir)) {
            if (clear) {
                clearPrefs();
            }
            photoDir = picDir;
        }
        navigator.reset(photoDir);
    }

    /**
     * Requests the next photo. Off screen nothing loads, and the check repeats after 1000 ms while
     * no image is shown yet, or after interval otherwise. On screen the previous pending task is
     * dropped from the queue and a new one is added.
     */
    private void showNext() {
        if (photoDir == null || !photoDir.isDirectory()) {
            setToDoText(R.string.tap_to_set_photo_dir);
            return;
        }
        // The no-photo message is set in advance; the task below fades it in only when no bitmap
        // arrives.
        setToDoText(R.string.no_photo);
        if (!isVisibleOnScreen()) {
            removeCallbacks(advanceRunnable);
            final MarqueeImageView v = (MarqueeImageView)
                    slideLayout.getCurrentView();
            scheduleAdvance((v.getDrawable() == null) ?
                    1000 : interval);
            return;
        }
        if (pendingTask != null) {
            photoLoader.remove(pendingTask);
        }
        pendingTask = new TaskQueue.Task() {
            private Bitmap bitmap;

            @Override
            public void execute() {
                DocumentFile photo = navigator.nextImage(photoDir);
                // An image with the shown photo's URI is not loaded again, which leaves bitmap
                // null.
                if (photo != null && !sameDirectory(photo, currentPhoto)) {
                    currentPhoto = photo;
                    bitmap = loadBitmap();
                }
            }

            @Override
            public void run() {
                if (bitmap != null) {
                    // A newer task has replaced this one, so its bitmap is discarded and it does
                    // not reschedule.
                    if (pendingTask != this) {
                        return;
                    }
                    final MarqueeImageView v = (MarqueeImageView)
                            slideLayout.getNextView();
                    v.setImageBitmap(bitmap);
                    CommonUtils.setVisibilityWithAnimation(getContext(), toDoText, View.INVISIBLE,
                            android.R.anim.fade_out);
                    if (keepCentered) {
                        v.scrollTo(0, 0);
                    } else {
                        v.startMarquee(5000, slideLayout.getDuration());
                    }
                    // With 3D off, one of four transitions, 0 to 3, is picked at random; otherwise
                    // -1 is passed.
                    if (disable3D) {
                        final int dice = ((int) (Math.random() * 1000)) % 4;
                        slideLayout.showNext(dice);
                    } else {
                        slideLayout.showNext(-1);
                    }
                } else {
                    CommonUtils.setVisibilityWithAnimation(getContext(), toDoText, View.VISIBLE,
                            android.R.anim.fade_in);
                }
                // Only the current task schedules the next advance and clears pendingTask.
                if (pendingTask != this) {
                    return;
                }
                removeCallbacks(advanceRunnable);
                scheduleAdvance(interval);
                pendingTask = null;
            }
        };
        photoLoader.add(pendingTask);
    }

    /**
     * Icon for the tile: the one from its JSON if present, else the icon of the app that handles
     * the gallery category, whose entry is created if it is not known yet, else null.
     */
    static Drawable loadIcon(Context context, JSONObject json) {
        final Drawable ico = ActionTile.loadIcon(context, json);
        if (ico != null) {
            return ico;
        }
        final ComponentName targetCn = CommonUtils.findLauncherComponent(context, Intent.CATEGORY_APP_GALLERY);
        if (targetCn != null) {
            final String key = ComponentUtils.flattenKey(targetCn, null);
            final AppSettings2 manager = AppSettings2.getInstance(context);
            AppInfo item = manager.findItem(key);
            if (item == null) {
                item = manager.createItem(key);
            }
            if (item != null) {
                return item.getIcon(context, true);
            }
        }
        return null;
    }

    /**
     * Reloads currentPhoto at the new size without moving the walk, then restarts the timer the
     * same way showNext does.
     */
    private void showCurrentPhoto() {
        if (pendingTask != null) {
            photoLoader.remove(pendingTask);
        }
        pendingTask = new TaskQueue.Task() {
            private Bitmap bitmap;

            @Override
            public void execute() {
                bitmap = loadBitmap();
            }

            @Override
            public void run() {
                if (bitmap != null) {
                    if (pendingTask != this) {
                        return;
                    }
                    final MarqueeImageView v = (MarqueeImageView)
                            slideLayout.getNextView();
                    v.setImageBitmap(bitmap);
                    if (keepCentered) {
                        v.scrollTo(0, 0);
                    } else {
                        v.startMarquee(5000, slideLayout.getDuration());
                    }
                    slideLayout.showNext(4);
                }
                if (pendingTask != this) {
                    return;
                }
                removeCallbacks(advanceRunnable);
                scheduleAdvance(interval);
                pendingTask = null;
            }
        };
        photoLoader.add(pendingTask);
    }

    /**
     * Decodes currentPhoto scaled for the tile's present width and height; no photo or any load
     * failure yields null.
     */
    private Bitmap loadBitmap() {
        Bitmap bitmap = null;
        if (currentPhoto != null) try {
            bitmap = BitmapLoader.loadBitmap(getContext(),
                    currentPhoto.getUri(),
                    getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    @SuppressLint("SetTextI18n")
    private void setToDoText(int text) {
        // Builds two lines: the uppercased tile title, then the given message.
        toDoText.setText(getContext().getString(R.string.photo_slide).toUpperCase() +
                "\n" + getContext().getString(text));
    }
}
