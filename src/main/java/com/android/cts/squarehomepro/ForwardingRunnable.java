package com.android.cts.squarehomepro;

/**
 * When run, it calls execute on the wrapped job.
 */
public final class ForwardingRunnable implements Runnable {
    public final JobQueue.Job target;

    public ForwardingRunnable(JobQueue.Job job) {
        this.target = job;
    }

    @Override
    public final void run() {
        this.target.execute();
    }
}
