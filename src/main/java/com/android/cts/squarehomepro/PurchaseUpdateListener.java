package com.android.cts.squarehomepro;

/**
 * Listener that passes the completed task to MainActivity.onPraiseResult.
 */
public final class PurchaseUpdateListener implements c.b.a.c.a.f.a_2 {
    public final MainActivity mainActivity;

    public PurchaseUpdateListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void a(c.b.a.c.a.f.e task) {
        this.mainActivity.onPraiseResult(task);
    }
}
