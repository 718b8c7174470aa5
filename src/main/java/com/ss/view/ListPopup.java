/*
 * Shows one full-screen overlay window holding a list panel, either attached to an activity or as
 * a system overlay, and removes it with an exit animation. The static overlayView is the only
 * shared state: showListFull first dismisses any current popup, builds and adds a new one, then
 * reveals it once laid out. Every dismissal goes through dismissView: on a tap, the back key, an
 * item click, a replacement or an explicit call. dismissView clears overlayView at once, animates
 * the panel out, then removes the window and runs any follow-up action.
 */
package com.ss.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.display.DisplayUtils;

public class ListPopup {

    /**
     * The root of the popup now shown, or null when none is shown; its tag is the PopupTag set in
     * showListFull.
     */
    @SuppressLint("StaticFieldLeak")
    private static View overlayView;

    /**
     * Created when the class loads, so it posts to the looper of the thread that first loads
     * ListPopup.
     */
    private static Handler handler = new Handler();

    /**
     * Returns true if a popup was showing and its dismissal started, false if nothing was shown.
     */
    public static boolean dismiss() {
        return dismissView(null, 0);
    }

    /**
     * Runs action (if not null) after the exit animation, whose start is delayed by delay ms;
     * returns false and does nothing when no popup is shown.
     */
    static boolean dismissView(final Runnable action, long delay) {
        if (overlayView != null) {
            Context context = overlayView.getContext();

            ViewGroup group = (ViewGroup) overlayView;
            // Child 0 is the visible panel; the animation runs on it while the full-screen overlay
            // stays in place until it is removed.
            View view = group.getChildAt(0);

            // Captured because overlayView is nulled below and may already point to a new popup
            // when the animation ends.
            final View dismissing = overlayView;

            Animation animation = AnimationUtils.loadAnimation(context, AnimRes.exitAnim);
            animation.setStartOffset(delay);
            final Animation.AnimationListener exitListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (action != null) {
                        // The action is posted, not called, so it runs after this animation
                        // callback has returned.
                        handler.post(action);
                    }
                    if (dismissing != null) {
                        // Hidden right away so the panel does not appear again in its unanimated
                        // state before the window is removed.
                        dismissing.setVisibility(View.INVISIBLE);
                        final PopupTag tag = (PopupTag) dismissing.getTag();
                        dismissing.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Picks the WindowManager by the same rule showListFull used
                                    // to add the window.
                                    WindowManager wm = tag.activity != null ? tag.activity.getWindowManager() :
                                            (WindowManager) dismissing.getContext().getSystemService(Context.WINDOW_SERVICE);
                                    // removeView throws when the view is no longer attached; such
                                    // failures are ignored.
                                    wm.removeView(dismissing);
                                } catch (Exception e) {}
                            }
                        });
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            };
            animation.setAnimationListener(exitListener);
            // The overlay stays INVISIBLE until showListFull's posted runnable finds the panel
            // laid out, so a dismissal before that takes the direct path.
            if (dismissing.getVisibility() == View.VISIBLE) {
                view.startAnimation(animation);
            } else {
                // Never shown, so an exit animation would not run. Finish at once.
                exitListener.onAnimationEnd(animation);
            }

            // The dismiss listener is called now, when dismissal starts, before the exit animation
            // and before action.
            DismissListener listener = ((PopupTag) overlayView.getTag()).dismissListener;
            if (listener != null) {
                listener.onDismiss();
            }

            // Clearing it here makes isShowing false at once, so a new popup can be shown while
            // the old one is still animating out.
            overlayView = null;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Dismisses only the popup shown for this same activity instance. When both are null, an
     * overlay-type popup matches too.
     */
    public static boolean dismissForActivity(Activity activity, long delay) {
        if (overlayView != null) {
            if (((PopupTag) overlayView.getTag()).activity == activity) {
                return dismissView(null, delay);
            }
        }
        return false;
    }

    public static boolean isShowing() {
        return overlayView != null;
    }

    /**
     * Uses showListFull's defaults: no subtitles, no icon background or padding, CENTER_INSIDE,
     * not checkable, no ItemCallback and no DismissListener.
     */
    public static void showList(Context context, Activity activity, View parent, CharSequence title, Object[] icons,
                                CharSequence[] items, int tintMode, AdapterView.OnItemClickListener listener) {
        showListFull(context, activity, parent, title, icons, items, null, tintMode, 0, 0, ImageView.ScaleType.CENTER_INSIDE, false,
                0, null, listener, null);
    }

    @SuppressLint("InlinedApi")
    public static void showListFull(Context context, Activity activity, View parent, CharSequence title, Object[] icons,
                                CharSequence[] items, CharSequence[] subtitles, int tintMode, int iconBackground, int iconPadding,
                                ImageView.ScaleType scaleType, final boolean checkable, int checked, final ItemCallback callback,
                                AdapterView.OnItemClickListener listener, DismissListener dismissListener) {
        // Only one popup can exist, so any popup still showing starts its exit before the new one
        // replaces overlayView.
        dismissView(null, 0);

        overlayView = View.inflate(context, PopupLayouts.popupLayout, null);
        overlayView.setTag(new PopupTag(activity, dismissListener));
        // A click handled by the full-screen overlay itself dismisses the popup.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissView(null, 0);
            }
        });

        if (activity != null) {
            Rect rc = new Rect();
            DisplayUtils.getInsets(activity, rc);
            // The insets filled in by DisplayUtils.getInsets become padding, so the panel lies
            // inside them.
            overlayView.setPadding(rc.left, rc.top, rc.right, rc.bottom);
        }

        TextView titleView = overlayView.findViewById(PopupIds.title);
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        ListView listView = overlayView.findViewById(PopupIds.list);

        // When the inverse luminance of the title's default text color is below 0.5, the panel
        // gets the light background and a 1 px divider colored by ColorRes.dividerColor.
        boolean lightTheme = (DisplayUtils.getInverseLuminance(titleView.getTextColors().getDefaultColor()) < .5f);
        if (lightTheme) {
            ((ViewGroup) overlayView).getChildAt(0).setBackgroundResource(DrawableRes.listBackground);
            listView.setDivider(new ColorDrawable(context.getResources().getColor(ColorRes.dividerColor)));
            listView.setDividerHeight(1);
        }

        if (icons != null) {
            // Set after the light-theme divider, so lists with icons always use this drawable
            // instead.
            listView.setDivider(context.getResources().getDrawable(DrawableRes.dividerDrawable));
        }

        listView.setVerticalFadingEdgeEnabled(true);

        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int code, KeyEvent event) {
                // Back is consumed and closes the popup; other keys go on to normal handling.
                if (code == KeyEvent.KEYCODE_BACK) {
                    dismissView(null, 0);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The wrapper is set even when listener is null, so a click at least closes the popup.
        listView.setOnItemClickListener(new ItemClickWrapper(listener, listView));
        // Used when tintMode is 1, chosen by row index modulo 15: row 17 gets palette[2].
        final int[] palette = {0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6, 0xFF29B6F6, 0xFF26C6DA, 0xFF4DB6AC,
                0xFF81C784, 0xFF9CCC65, 0xFFCDDC39, 0xFFFDD835, 0xFFFFA726, 0xFFFF8A65};

        // Resource id 0 is passed because getView builds every row itself and never uses it.
        listView.setAdapter(new ArrayAdapter<CharSequence>(context, 0, items) {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // Work that depends only on the popup's options is done once per new row view; the
                // rest below is redone on every bind because rows are recycled.
                if (view == null) {
                    if (checkable) {
                        // CheckableItemView lets single-choice mode tick the row's RadioButton;
                        // other rows hide it.
                        view = new CheckableItemView(getContext());
                    } else {
                        view = View.inflate(getContext(), PopupLayouts.itemLayout, null);
                        view.findViewById(PopupIds.radioButton).setVisibility(View.GONE);
                    }
                    if (icons == null) {
                        view.findViewById(PopupIds.icon).setVisibility(View.GONE);
                    }
                    if (callback != null) {
                        callback.onItemViewCreated(view);
                    }
                }

                if (icons != null) {
                    ImageView imageView = view.findViewById(PopupIds.icon);

                    // icons must have at least as many entries as items, since icons[position] is
                    // read for every row.
                    imageView.setScaleType(scaleType);
                    // Zero or a negative value leaves the icon without a background.
                    if (iconBackground > 0) {
                        imageView.setBackgroundResource(iconBackground);
                    }
                    imageView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    // 0 means no tint, 1 picks a palette color per row, anything else is the tint color
                    if (tintMode != 0) {
                        int tintColor = tintMode;
                        if (tintMode == 1) {
                            tintColor = palette[position % palette.length];
                        }
                        imageView.setColorFilter(tintColor);
                    }

                    // Made visible again because a recycled row may have hidden its icon for an
                    // earlier entry.
                    imageView.setVisibility(View.VISIBLE);
                    // An entry may be a resource id, a Drawable or a ResolveInfo, whose icon comes
                    // from the PackageManager; any other value, null included, hides the icon.
                    if (icons[position] instanceof Integer) {
                        imageView.setImageResource((Integer) icons[position]);
                    } else if (icons[position] instanceof Drawable) {
                        imageView.setImageDrawable((Drawable) icons[position]);
                    } else if (icons[position] instanceof ResolveInfo) {
                        imageView.setImageDrawable(((ResolveInfo) icons[position]).loadIcon(
                                getContext().getPackageManager()));
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }
                TextView textView = (TextView) view.findViewById(PopupIds.text);
                textView.setText(items[position]);

                // A null or empty subtitle hides that row's subtext; with no subtitles array, the
                // subtext keeps whatever state the item layout gives it.
                if (subtitles != null) {
                    TextView textView2 = (TextView) view.findViewById(PopupIds.subtext);
                    if (TextUtils.isEmpty(subtitles[position])) {
                        textView2.setVisibility(View.GONE);
                    } else {
                        textView2.setVisibility(View.VISIBLE);
                        textView2.setText(subtitles[position]);
                    }
                }

                if (callback != null) {
                    // Called last, so the callback can override anything set above for this
                    // position.
                    callback.bindItem(view, position);
                }

                return view;
            }
        });

        if (checkable) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // checked is a row index: 2 marks the third row.
            listView.setItemChecked(checked, true);
        }

        // The window fills the whole screen, and the panel is laid out inside it.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        if (activity != null) {

            // Follow the activity window's fullscreen and system bar settings
            WindowManager.LayoutParams windowParams = activity.getWindow().getAttributes();

            // Each mask copies one bit only if the activity's window has it, so the popup matches
            // that window's fullscreen and bar settings.
            params.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN & windowParams.flags);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    params.flags |= (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS &
                            windowParams.flags);
                    params.flags |= (WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS &
                            windowParams.flags);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                params.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS &
                        windowParams.flags);
                params.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION &
                        windowParams.flags);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    params.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Before KitKat, the flag from DisplayUtils (when not 0) is copied from the
                // activity window's systemUiVisibility.
                int tbbFlag = DisplayUtils.getTransparentBackgroundFlag();
                if (tbbFlag != 0) {
                    params.systemUiVisibility |= (tbbFlag & windowParams.systemUiVisibility);
                }
            }
        } else {
            // Without an activity the popup becomes its own system window; addView fails unless
            // the app holds the overlay permission or, for the accessibility type, the context
            // belongs to an accessibility service.
            params.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
                    (Build.VERSION.SDK_INT <=
                            Build.VERSION_CODES.P ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams
                            .TYPE_ACCESSIBILITY_OVERLAY);
        }

        // A translucent format lets the area around the panel show the windows beneath.
        params.format = PixelFormat.TRANSLUCENT;
        // Window animations are off because the panel's own Animation handles enter and exit.
        params.windowAnimations = 0;

        WindowManager wm = activity != null ? activity.getWindowManager() :
                (WindowManager) overlayView.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.addView(overlayView, params);
        overlayView.requestFocus();
        // Kept hidden until the panel has a size, so the enter animation does not start before
        // layout.
        overlayView.setVisibility(View.INVISIBLE);

        // Wait until the content has been laid out before showing it with the enter animation
        overlayView.post(new Runnable() {
            @Override
            public void run() {
                // Reads the static field, so this acts on whichever popup is current, and stops if
                // it has been dismissed.
                if (overlayView == null) return;
                ViewGroup group = (ViewGroup) overlayView;
                View view = group.getChildAt(0);
                // A width of 0 means the panel is not laid out yet; the runnable posts itself
                // again until it is.
                if (view.getWidth() > 0) {
                    overlayView.setVisibility(View.VISIBLE);
                    view.startAnimation(AnimationUtils.loadAnimation(overlayView.getContext(), AnimRes.enterAnim));
                } else {
                    overlayView.post(this);
                }
            }
        });
    }

    /**
     * Same as showListFull with CENTER_INSIDE icons and no ItemCallback.
     */
    public static void showListWithChoice(Context context, Activity activity, View parent, CharSequence title, Object[] icons,
                                          CharSequence[] items, CharSequence[] subtitles, int tintMode, int iconBackground,
                                          int iconPadding, boolean checkable, int checked, AdapterView.OnItemClickListener listener,
                                          DismissListener dismissListener) {
        showListFull(context, activity, parent, title, icons, items, subtitles, tintMode, iconBackground, iconPadding,
                ImageView.ScaleType.CENTER_INSIDE, checkable, checked, null, listener, dismissListener);
    }

    /**
     * Stored as the overlay's tag; dismissView reads it for the dismiss listener,
     * dismissForActivity reads it for the activity, and window removal reads it for the
     * WindowManager.
     */
    private static class PopupTag {
        Activity activity;
        DismissListener dismissListener;

        PopupTag(Activity activity, DismissListener dismissListener) {
            this.activity = activity;
            this.dismissListener = dismissListener;
        }
    }

    /**
     * Inflates the item layout into itself and sends every Checkable call to its RadioButton, so
     * the ListView's checked state shows on the radio.
     */
    private static class CheckableItemView extends FrameLayout implements Checkable {
        private RadioButton radioButton;

        public CheckableItemView(Context context) {
            super(context);
            View.inflate(context, PopupLayouts.itemLayout, this);
            radioButton = findViewById(PopupIds.radioButton);
        }

        @Override
        public boolean isChecked() {
            return radioButton.isChecked();
        }

        @Override
        public void setChecked(boolean checked) {
            radioButton.setChecked(checked);
        }

        @Override
        public void toggle() {
            radioButton.toggle();
        }
    }

    /**
     * onItemViewCreated runs once for each new row view, and bindItem runs on every bind after the
     * standard fields are set.
     */
    public interface ItemCallback {
        void onItemViewCreated(View view);
        void bindItem(View item, int position);
    }

    /**
     * Called as dismissal starts, whatever started it, including replacement by a new popup.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
