/*
 * Shows a contact's photo scaled to the view's size, loading it through a static TaskQueue shared
 * by every instance. setPhoto binds a ContactItem, shows any bitmap already cached on it, and
 * queues the load task only when the item is marked visible, has no cached bitmap and the view has
 * a size. onSizeChanged queues it again once a size is known. The task's execute decodes, scales
 * and caches the bitmap on the item, and its run refreshes the image with a fade-in only if that
 * item is still bound. Touch events are never consumed.
 */
package com.android.cts.squarehomepro;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import app.display.TaskQueue;

import com.ss.view.RoundedImageView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactPhotoView extends RoundedImageView {
    private static TaskQueue sharedLoader = new TaskQueue(1);
    private CloudSyncHelper.ContactItem photo;
    /**
     * One task per view; it reads whatever photo is bound when execute starts.
     */
    private TaskQueue.Task loadCallback = new TaskQueue.Task() {
        private CloudSyncHelper.ContactItem pending;

        @Override
        public void execute() {
            // The item is captured in pending, so a later setPhoto does not change which item this
            // pass fills.
            pending = photo;
            if (pending == null)
                return;

            // An empty uri marks the item not visible and caches null, so setPhoto and
            // onSizeChanged will not queue it again.
            if (TextUtils.isEmpty(pending.photoUri)) {// No thumbnail
                pending.visible = false;
                pending.setCachedBitmap(null);
            } else {
                Bitmap bm = decodeUri(getContext(), pending.photoUri);
                // If the uri cannot be decoded, the photo is looked up again by the contact's
                // lookup key.
                if (bm == null)
                    bm = CommonUtils.loadContactPhoto(getContext(), pending.lookupKey, 1);
                // Scaling needs a known size; when scaleBitmap returns a new bitmap, the original
                // is recycled and only the new one is cached.
                if (bm != null && getWidth() > 0 && getHeight() > 0) {
                    Bitmap cropped = BitmapLoader.scaleBitmap(bm, getWidth(), getHeight(), true);
                    if (cropped != bm)
                        bm.recycle();
                    bm = cropped;
                }
                pending.setCachedBitmap(bm);
                // An item that yielded no bitmap is marked not visible, which stops further load
                // attempts for it.
                pending.visible = (bm != null);
            }
        }

        @Override
        public void run() {
            // If another item was bound meanwhile, the result stays cached on the old item and the
            // view is not touched.
            if (pending != null && pending == photo)
                updateImage(true);
        }
    };

    public ContactPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCornerRadius(BaseTile.roundEnabled ? BaseTile.cornerRadius : 0);
    }

    /**
     * Opens the uri read-only through the content resolver and decodes it as RGB_565, two bytes
     * per pixel with no alpha. OutOfMemoryError, FileNotFoundException, or a null descriptor
     * yields null, and the descriptor is closed on every path.
     */
    public static Bitmap decodeUri(Context context, String uri) {
        AssetFileDescriptor afd = null;
        try {
            Uri u = Uri.parse(uri);
            afd = context.getContentResolver().openAssetFileDescriptor(u, "r");
            if (afd == null)
                return null;

            FileDescriptor fd = afd.getFileDescriptor();
            if (fd == null)
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFileDescriptor(fd, null, options);
        } catch (OutOfMemoryError | FileNotFoundException e) {
            return null;
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * With a cached bitmap the view is shown, fading in if asked; without one it is hidden but
     * keeps its layout space.
     */
    private void updateImage(boolean animate) {
        if (photo == null)
            return;

        Bitmap cached = photo.getCachedBitmap();
        if (cached != null) {
            setImageBitmap(cached);
            setVisibility(VISIBLE);
            if (animate)
                startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fast_fade_in));
        } else {
            // Stops any fade-in still running before hiding.
            clearAnimation();
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false means this view never handles touches, so they go to the views behind
        // it.
        return false;
    }

    public void setPhoto(CloudSyncHelper.ContactItem photo) {
        // Re-binding the same item does nothing, so no duplicate load is queued.
        if (this.photo == photo)
            return;
        this.photo = photo;

        updateImage(false);
        // photo must be non-null here because it is dereferenced without a check.
        if (photo.visible && photo.getCachedBitmap() == null && getWidth() > 0 && getHeight() > 0)
            sharedLoader.add(loadCallback);
    }

    @Override
    protected void onSizeChanged(int w, int h, int pw, int ph) {
        super.onSizeChanged(w, h, pw, ph);

        // A zero size cannot be scaled to, so loading waits for a real size.
        if (w <= 0 || h <= 0)
            return;
        if (photo != null && photo.visible && photo.getCachedBitmap() == null)
            sharedLoader.add(loadCallback);
    }
}
