/*
 * Starts a view animation that repeats back and forth without end and counts its passes, so a
 * later call can let it stop on a chosen pass. startRepeating first winds down the animation on
 * the previously tracked view, then tracks the new view and restarts the count at 1.
 */
package app.display;

import android.view.View;
import android.view.animation.Animation;

public class RepeatingAnimator {
    private View animatedView;
    private long duration;
    private int repeatCount;

    public RepeatingAnimator(long duration) {
        this.duration = duration;
    }

    public void startRepeating(View v, Animation animation) {
        // Runs while animatedView still refers to the previous view, so the old animation is the
        // one released.
        updateRepeatCount();
        this.animatedView = v;
        this.repeatCount = 1;
        animation.setRepeatCount(-1);
        animation.setRepeatMode(2);
        animation.setDuration(this.duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
                // Counts passes; the count starts at 1 and rises by one on each repeat.
                RepeatingAnimator.this.repeatCount = RepeatingAnimator.this.repeatCount + 1;
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        v.startAnimation(animation);
    }

    // Stops the endless repeat so the running animation ends after its current pass
    public void updateRepeatCount() {
        if (this.animatedView != null && this.animatedView.getAnimation() != null) {
            // Only 0 or 1 is ever passed, from the parity of the count: after two repeats the
            // count is 3, so 1 is passed.
            this.animatedView.getAnimation().setRepeatCount(this.repeatCount % 2);
        }
    }
}
