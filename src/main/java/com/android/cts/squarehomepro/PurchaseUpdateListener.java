/*
 * A completion listener for a Play services Task that passes the finished task, whether or not it
 * succeeded, to the main activity's onPraiseResult.
 */
package com.android.cts.squarehomepro;

public final class PurchaseUpdateListener implements com.google.android.gms.tasks.OnCompleteListener {
    public final MainActivity mainActivity;

    public PurchaseUpdateListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task task) {
        this.mainActivity.onPraiseResult(task);
    }
}
