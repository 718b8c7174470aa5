package com.android.cts.squarehomepro;

/**
 * Hands the completed task to the activity's onReviewResult, together with the reviewManager kept
 * at construction.
 */
public final class ReviewCompleteListener implements c.b.a.c.a.f.a_2 {
    public final MainActivity owner;
    public final com.google.android.play.core.review.a_2 reviewManager;

    public ReviewCompleteListener(final MainActivity owner, final com.google.android.play.core.review.a_2 reviewManager) {
        this.owner = owner;
        this.reviewManager = reviewManager;
    }

    @Override
    public final void a(final c.b.a.c.a.f.e task) {
        this.owner.onReviewResult(this.reviewManager, task);
    }
}
