/*
 * Activity base that sends each result either to a one-shot callback given with
 * startActivityWithCallback or, if none is set, to the subclass's handleActivityResult. It also
 * tracks whether a launched request still awaits its result. Every launch override clears the old
 * callback through clearPending, so a plain launch never reaches a stale callback.
 */
package app.result;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public abstract class ResultActivity extends Activity implements ResultHost {

    private ResultCallback pendingCallback = null;
    private boolean resultPending = false;

    /**
     * Request codes of 0 or below do not mark a result as pending.
     */
    private void clearPending(int requestCode) {
        pendingCallback = null;
        if (requestCode > 0) resultPending = true;
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    @Override
    public void startActivityWithCallback(Intent intent, int requestCode, ResultCallback callback) {
        // The launch clears pendingCallback, so the callback has to be stored after it, not
        // before.
        startActivityForResult(intent, requestCode);
        pendingCallback = callback;
    }

    public boolean hasPending() {
        return pendingCallback != null || resultPending;
    }

    protected abstract boolean handleActivityResult(int requestCode, int result, Intent data);

    @Override
    protected final void onActivityResult(int actRequestCode, int result, Intent data) {
        // If we get anything back, we're no longer pending.
        resultPending = false;

        // The callback is taken and cleared before it runs, so it fires once and may start a new
        // request with its own callback.
        if (pendingCallback != null) {
            ResultCallback callback = pendingCallback;
            pendingCallback = null;
            callback.onResult(this, actRequestCode, result, data);
        } else {
            // Let subclasses handle the result
            if (!handleActivityResult(actRequestCode, result, data)) {
                super.onActivityResult(actRequestCode, result, data);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent drops all pending state, so hasPending returns false until the next launch.
        resultPending = false;
        pendingCallback = null;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        clearPending(requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        clearPending(requestCode);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode,
                fillInIntent, flagsMask, flagsValues, extraFlags);
        clearPending(requestCode);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode,
                fillInIntent, flagsMask, flagsValues, extraFlags, options);
        clearPending(requestCode);
    }
}
