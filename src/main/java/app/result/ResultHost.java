package app.result;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets an activity start a request and have a callback, not the activity's own result handler,
 * receive the result.
 */
public interface ResultHost {

    /**
     * Returns the contained activity.
     */
    Activity getActivity2();

    interface ResultCallback {
        /**
         * Receives the host that started the request with the request code, the result code and
         * the returned data.
         */
        void onResult(ResultHost host, int requestCode, int result, Intent data);
    }

    /**
     * Starts an activity and takes a callback that is invoked when its result arrives.
     */
    void startActivityWithCallback(Intent intent, int requestCode, ResultCallback callback);
}
