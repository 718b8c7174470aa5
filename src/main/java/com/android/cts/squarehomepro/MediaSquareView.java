/*
 * Shows a launcher tile that displays and controls media playing in another app, reached through
 * the media session token in that app's notification. create() finds the notification for the
 * tile's package and user, builds a MediaController from the token, and returns a view only when
 * the controller reports both metadata and playback state. The controller field is the shared
 * state: the controller callback, refreshController (run on show and refresh) and disconnect (run
 * on hide and detach) replace or clear it. After each change, updateMetadata, updateControls and
 * updateProgress re-render, and each of them tolerates a null controller. Two runnables drive
 * timed work: artSwitchTask flips the animated layout to its next child at random intervals, and
 * positionUpdater refreshes the progress arc every 500 ms while playing.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.launcher.counter.BadgeCounter2;
import com.ss.view.AnimateFrameLayout;
import com.ss.view.ArcProgressView;

import androidx.core.content.ContextCompat;

/**
 * Instances are made only through create(), which supplies the controller; there is no inflation
 * constructor.
 */
@SuppressLint("ViewConstructor")
public class MediaSquareView extends FrameLayout implements MainActivity.PageLifecycle, View.OnClickListener {
    /**
     * Inner frame holding the inflated layout; the outer padding equals the tile spacing, and
     * shadow, press highlight and background are drawn against this frame.
     */
    private final CornerDecorFrame contentLayout;
    private final AppTile tileData;

    /**
     * Null whenever no usable session is connected; every update method and onClick check it
     * before use.
     */
    private MediaController controller;
    private ImageView equalizeImage;
    /**
     * animateLayout may be absent from the inflated layout, so it is null-checked everywhere;
     * artFlipper is used without a check.
     */
    private AnimateFrameLayout animateLayout, artFlipper;
    private TextView titleText, artistText;
    private ImageView playButton, pauseButton, prevButton, nextButton;
    private ArcProgressView progressView;
    /**
     * Removes any pending copy of itself first, so only one stays queued, then reschedules itself
     * while animateLayout exists.
     */
    private final Runnable artSwitchTask = new Runnable() {
        @Override
        public void run() {
            removeCallbacks(this);

            if (animateLayout != null) {
                // Flips when the art view is showing, to move off it, or when the art has a
                // drawable; with no art loaded, the layout is never flipped onto an empty art
                // view.
                if (animateLayout.getCurrentView() == artFlipper
                        || ((ImageView) artFlipper.getCurrentView()).getDrawable() != null) {
                    // random animation type among the first four
                    int type = (int) (Math.random() * 1000) % 4;
                    animateLayout.showNext(type);
                }

                // nextArtDelay is 0 when the art view is showing without a drawable, so the move
                // off the empty art is posted at once.
                postDelayed(this, nextArtDelay());
            }
        }
    };

    /**
     * Metadata changes refresh only art and text; playback changes refresh buttons and progress.
     */
    private final MediaController.Callback controllerCallback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            super.onMetadataChanged(metadata);
            updateMetadata();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            super.onPlaybackStateChanged(state);
            updateControls();
            updateProgress();
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            // When the session ends, the callback is dropped and the tile switches to its
            // disconnected look.
            disconnect();
        }
    };
    /**
     * Runs on the shared handler from AppSettings2, not this view's queue; updateProgress reposts
     * it while playing, so removing first keeps a single pending copy.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            AppSettings2.getInstance(getContext()).getHandler().removeCallbacks(this);
            updateProgress();
        }
    };

    /**
     * The views must be inflated and sized before the callback is registered and the first render
     * runs, because every update method touches them.
     */
    private MediaSquareView(Context context, AppTile tileData, MediaController controller) {
        super(context);

        int pd = (int) BaseTile.getTileSpacing(getContext());
        setPadding(pd, pd, pd, pd);

        contentLayout = new CornerDecorFrame(context);
        addView(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.tileData = tileData;
        this.controller = controller;

        inflateViews(BaseTile.getOrientation(context), BaseTile.getColumnCount(context));
        controller.registerCallback(controllerCallback);

        updateMetadata();
        updateControls();
        updateProgress();
    }

    private void layoutViews(int orientation, int columnCount) {
        // Each control is a third of the tile size, with padding a sixth of that; e.g. a 300 px
        // tile gives 100 px controls with 16 px padding.
        int wh = BaseTile.getTileSize(getContext()) / 3, ui = wh / 6;

        // Wide tiles get 1.5x controls and double padding: the same 300 px tile gives 150 px
        // controls with 32 px padding.
        if (isWide(orientation, columnCount)) {
            wh = wh * 3 / 2;
            ui = ui * 2;
        }

        // The equalizer padding is 5/4 of the base and the progress padding 4/6 of it: 16 becomes
        // 20 and 10.
        sizeView(equalizeImage, wh, ui * 5 / 4);
        sizeView(playButton, wh, ui);
        sizeView(progressView, wh, ui * 4 / 6);
        sizeView(pauseButton, wh, ui);
        sizeView(prevButton, wh, ui);
        sizeView(nextButton, wh, ui);

        // Text is a ninth of the tile size; e.g. 300 gives 33 px, or 49 px when wide.
        int textSize = BaseTile.getTileSize(getContext()) / 9;

        if (isWide(orientation, columnCount))
            textSize = textSize * 3 / 2;

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        artistText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Exceptions from unregistering are ignored, so the controller is always cleared and the UI
     * always re-renders as disconnected: disabled half-transparent buttons, hidden progress, blank
     * art and text.
     */
    private void disconnect() {
        try {
            controller.unregisterCallback(controllerCallback);
        } catch (Exception ignored) {
        }

        controller = null;

        updateControls();
        updateMetadata();
        updateProgress();
    }

    /**
     * Returns null when there is no app item, no notification for the package and user, no session
     * token in the extras, a controller lacking metadata or playback state, or any exception;
     * callers must handle null.
     */
    public static MediaSquareView create(Context context, AppTile tileData) {
        AppInfo item = tileData.getItem();
        if (item == null) return null;

        try {
            StatusBarNotification sbn = BadgeCounter2.findNotification(item.getAppInfo().getComponentName().getPackageName(), item.getAppInfo().getUser(), false);
            if (sbn == null) return null;

            Object tag = sbn.getNotification().extras.get(Notification.EXTRA_MEDIA_SESSION);
            if (!(tag instanceof MediaSession.Token)) return null;

            MediaController controller = new MediaController(context.getApplicationContext(), (MediaSession.Token) tag);

            if (controller.getMetadata() == null || controller.getPlaybackState() == null)
                return null;

            return new MediaSquareView(context, tileData, controller);
        } catch (Exception ignored) {
        }

        return null;
    }

    private void inflateViews(int orientation, int columnCount) {
        // Inflated with no root, then added with explicit MATCH_PARENT sizes.
        View view = inflate(getContext(), R.layout.layout_tile_mc_square, null);
        contentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        animateLayout = view.findViewById(R.id.animateLayout);
        artFlipper = view.findViewById(R.id.imageArt);
        equalizeImage = view.findViewById(R.id.imageEqualize);
        titleText = view.findViewById(R.id.textTitle);
        artistText = view.findViewById(R.id.textArtist);
        playButton = view.findViewById(R.id.imagePlay);
        pauseButton = view.findViewById(R.id.imagePause);
        prevButton = view.findViewById(R.id.imageSkipPrev);
        nextButton = view.findViewById(R.id.imageSkipNext);
        progressView = view.findViewById(R.id.arcProgress);

        // Flips of the outer layout take 2000 ms with the shared interpolator; art flips take 800
        // ms.
        if (animateLayout != null) {
            Interpolator interpolator = CommonUtils.getInterpolator();
            animateLayout.setInterpolator(interpolator);
            animateLayout.setDuration(2000L);
        }

        artFlipper.setDuration(800L);

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Runs last because sizing needs every view field assigned above.
        layoutViews(orientation, columnCount);
    }

    private boolean isWide(int orientation, int columnCount) {
        // A drawn height of 200 or more for a base of 100 counts as wide.
        return tileData.getDrawnHeight(100, orientation, columnCount) >= 200;
    }

    private boolean isPlaying() {
        // A null playback state counts as not playing.
        return controller != null && controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING;
    }

    private long nextArtDelay() {
        if (animateLayout != null && animateLayout.getCurrentView() == artFlipper) {
            View view = artFlipper.getCurrentView();

            if (((ImageView) view).getDrawable() == null)
                return 0;
        }

        // Math.random() * 8000 / 2 gives 0 to 3999, plus 6000, so delays run from 6 s to just
        // under 10 s; e.g. 0.5 gives 8000 ms.
        long duration = (long) (Math.random() * 8000 / 2) + 6000;
        return duration;
    }

    /**
     * Makes the view a wh-by-wh square and pushes the params back through its parent so the change
     * takes effect; the view must already have a parent and layout params.
     */
    private void sizeView(View view, int wh, int ui) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = wh;
        lp.width = wh;

        ((ViewGroup) view.getParent()).updateViewLayout(view, lp);
        view.setPadding(ui, ui, ui, ui);
    }

    private void updateControls() {
        // Play and pause swap by visibility; INVISIBLE keeps their layout space.
        if (isPlaying()) {
            playButton.setVisibility(INVISIBLE);
            pauseButton.setVisibility(VISIBLE);

            // The equalizer animation is set and started only if it is not already running, so
            // repeated state callbacks don't restart it; the static icon replaces it only while it
            // is animating.
            if (!(equalizeImage.getDrawable() instanceof AnimationDrawable)) {
                AnimationDrawable drawable = (AnimationDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_equalize_playing);
                equalizeImage.setImageDrawable(drawable);
                drawable.start();
            }
        } else {
            playButton.setVisibility(VISIBLE);
            pauseButton.setVisibility(INVISIBLE);

            if (equalizeImage.getDrawable() instanceof AnimationDrawable)
                equalizeImage.setImageResource(R.drawable.ic_equalize_stop);
        }

        float alpha;

        // Without a controller, all four buttons are disabled and drawn at half alpha.
        if (controller == null) {
            alpha = 0.5f;
            playButton.setEnabled(false);
            pauseButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        } else {
            alpha = 1.0f;
            playButton.setEnabled(true);
            pauseButton.setEnabled(true);
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
        }

        playButton.setAlpha(alpha);
        pauseButton.setAlpha(alpha);
        prevButton.setAlpha(alpha);
        nextButton.setAlpha(alpha);
    }

    /**
     * Compares the token in the app's current notification with the connected one. A different
     * token replaces the controller, but the new one is dropped if it lacks metadata or state. A
     * missing notification clears the controller. The UI re-renders only on a change, and any
     * exception disconnects.
     */
    private void refreshController() {
        AppInfo item = tileData.getItem();
        if (item == null) return;

        try {
            MediaSession.Token token = controller != null ? controller.getSessionToken() : null;
            boolean refreshUI = false;

            StatusBarNotification sbn = BadgeCounter2.findNotification(item.getAppInfo().getComponentName().getPackageName(), item.getAppInfo().getUser(), false);

            if (sbn != null) {
                Object tag = sbn.getNotification().extras.get(Notification.EXTRA_MEDIA_SESSION);

                // With no controller the token is null, so any token found counts as new; an equal
                // token leaves everything as is.
                if (tag instanceof MediaSession.Token && !tag.equals(token)) {
                    if (controller != null) {
                        try {
                            controller.unregisterCallback(controllerCallback);
                        } catch (Exception ignored) {
                        }
                    }

                    controller = new MediaController(getContext().getApplicationContext(), (MediaSession.Token) tag);

                    if (controller.getMetadata() == null || controller.getPlaybackState() == null)
                        controller = null;
                    else
                        controller.registerCallback(controllerCallback);

                    refreshUI = true;
                }
            } else {
                if (controller != null) {
                    try {
                        controller.unregisterCallback(controllerCallback);
                    } catch (Exception ignored) {
                    }

                    controller = null;
                    refreshUI = true;
                }
            }

            if (refreshUI) {
                updateMetadata();
                updateControls();
                updateProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
        }

        // Posted on every call; each run of artSwitchTask clears other pending copies of itself
        // before rescheduling.
        postDelayed(artSwitchTask, nextArtDelay());
    }

    @SuppressLint("WrongConstant")
    private void updateMetadata() {
        Bitmap art;
        CharSequence title, artist = null;
        MediaMetadata metadata;

        // New art goes into the hidden child and is then flipped in, so the old art animates out;
        // type 4 lies outside the 0 to 3 range picked in artSwitchTask.
        if (controller != null && (metadata = controller.getMetadata()) != null) {
            art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (art != null)
                ((ImageView) artFlipper.getNextView()).setImageBitmap(art);
            else
                ((ImageView) artFlipper.getNextView()).setImageDrawable(null);

            artFlipper.showNext(animateLayout == null ? -1 : 4);
            title = metadata.getText(MediaMetadata.METADATA_KEY_TITLE);
            artist = metadata.getText(MediaMetadata.METADATA_KEY_ARTIST);
            // Falls back to the album artist when the track has no artist.
            if (artist == null) artist = metadata.getText(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);

            titleText.setText(title);
        } else {
            ((ImageView) artFlipper.getNextView()).setImageBitmap(null);
            // Flips in a blank image and clears the title; artist stays null, so it clears too.
            artFlipper.showNext(4);
            titleText.setText(null);
        }

        artistText.setText(artist);
    }

    private void updateProgress() {
        // The progress arc fades out while disconnected.
        CommonUtils.setVisibilityWithFade(getContext(), progressView, controller == null ? INVISIBLE : VISIBLE);

        if (isPlaying() && controller.getMetadata() != null) {
            PlaybackState state = controller.getPlaybackState();

            if (state != null) {
                // Extrapolates the position from the last report: position plus elapsed time times
                // speed; e.g. 60000 ms reported 2000 ms ago at speed 1.0 gives 62000.
                long position = state.getPosition() + (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
                // Percent of duration: 62000 * 100 / 240000 = 25.8, rounded to 26; a zero duration
                // makes the float division infinite or NaN.
                int progress = Math.round((float) position * 100 / controller.getMetadata().getLong(MediaMetadata.METADATA_KEY_DURATION));
                progressView.setValue(progress);
            }

            // Reposted only while playing, so polling stops by itself on pause or disconnect.
            AppSettings2.getInstance(getContext()).getHandler().postDelayed(positionUpdater, 500);
        }
    }

    /**
     * Releases the controller and stops art cycling; positionUpdater also stops, since
     * updateProgress no longer reposts it.
     */
    @Override
    public void onHidden() {
        disconnect();
        removeCallbacks(artSwitchTask);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shadow and press highlight are drawn before the children, and the background after
        // them.
        if (BaseTile.shadowEnabled)
            ViewEffects.drawShadow(canvas, contentLayout);

        ViewEffects.drawPressHighlight(canvas, contentLayout, getPaddingLeft());
        super.dispatchDraw(canvas);
        ViewEffects.drawBackground(canvas, this, getPaddingLeft());
    }

    @Override
    public void onShown() {
        refreshController();
    }

    /**
     * True only while a controller is held.
     */
    public boolean isConnected() {
        return controller != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers only when hosted by MainActivity; if that activity has already started, the
        // tile connects at once instead of waiting.
        if (getContext() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getContext();
            activity.addLifecycle(this);

            if (activity.isStarted())
                onShown();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Clicks are ignored while disconnected, matching the disabled buttons.
        if (controller == null) return;

        switch (v.getId()) {
            case R.id.imagePlay:
                controller.getTransportControls().play();
                break;
            case R.id.imagePause:
                controller.getTransportControls().pause();
                break;
            case R.id.imageSkipPrev:
                controller.getTransportControls().skipToPrevious();
                break;
            case R.id.imageSkipNext:
                controller.getTransportControls().skipToNext();
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Mirrors onAttachedToWindow: unregisters from the activity and disconnects.
        if (getContext() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getContext();
            activity.removeLifecycle(this);

            onHidden();
        }
    }

    /**
     * Re-sizes the controls and text for the current orientation and column count.
     */
    protected void refreshSize() {
        layoutViews(BaseTile.getOrientation(getContext()), BaseTile.getColumnCount(getContext()));
    }

    /**
     * A refresh re-checks the notification's session and reschedules art switching.
     */
    protected void onRefresh() {
        refreshController();
    }

    protected void applyTheme() {
        int style = tileData.getStyle();
        CommonUtils.setViewBackground(contentLayout, BaseTile.getBackgroundDrawable(getContext(), tileData.isEffectOnly(), style));

        int color = BaseTile.getTextColor(getContext(), style);
        playButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        pauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        prevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        nextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // The progress track uses the same RGB at 70% of the text alpha; e.g. opaque 255 gives
        // 178.
        int alpha = Color.alpha(color) * 7 / 10;
        int back = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        progressView.setColors(color, back);

        equalizeImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        titleText.setTextColor(color);
        artistText.setTextColor(color);
    }
}
