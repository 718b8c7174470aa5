package app.result;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;

import java.util.LinkedList;

public abstract class PrefResultActivity extends PreferenceActivity implements ResultHost {

    private ResultCallback pendingCallback = null;
    private LinkedList<Runnable> destroyTasks = new LinkedList<>();

    protected abstract boolean handleActivityResult(int requestCode, int result, Intent data);

    @Override
    public Activity getActivity2() {
        return this;
    }

    /**
     * Adds a runnable that will be run when this activity is destroyed.
     */
    public void addDestroyTask(Runnable run) {
        // Duplicates by equals are ignored, so each task runs once per destroy.
        if (!destroyTasks.contains(run)) destroyTasks.add(run);
    }

    @Override
    public void startActivityWithCallback(Intent intent, int requestCode, ResultCallback callback) {
        startActivityForResult(intent, requestCode);
        // Set after the call, since startActivityForResult clears the callback.
        pendingCallback = callback;
    }

    @Override
    protected final void onActivityResult(int actRequestCode, int result, Intent data) {
        // Let pending callbacks process their results instead of the subclass
        if (pendingCallback != null) {
            ResultCallback callback = pendingCallback;
            pendingCallback = null;
            callback.onResult(this, actRequestCode, result, data);
            return;
        }

        // Let subclasses handle the result
        if (!handleActivityResult(actRequestCode, result, data)) {
            super.onActivityResult(actRequestCode, result, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Run all the destroy tasks, then empty the list
        for (Runnable run : destroyTasks) run.run();
        destroyTasks.clear();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Drop any callback left from an earlier request
        pendingCallback = null;

        super.startActivityForResult(intent, requestCode);
    }

}
