/*
 * Completion listener for a review task that hands the finished task, with the review manager
 * captured at construction, to MainActivity.onReviewResult.
 */
package com.android.cts.squarehomepro;

public final class ReviewCompleteListener implements com.google.android.gms.tasks.OnCompleteListener {
    public final MainActivity owner;
    public final com.google.android.play.core.review.ReviewManager reviewManager;

    public ReviewCompleteListener(final MainActivity owner, final com.google.android.play.core.review.ReviewManager reviewManager) {
        this.owner = owner;
        this.reviewManager = reviewManager;
    }

    @Override
    public final void onComplete(final com.google.android.gms.tasks.Task task) {
        // Runs on success and failure alike, so onReviewResult must check the task outcome.
        this.owner.onReviewResult(this.reviewManager, task);
    }
}
