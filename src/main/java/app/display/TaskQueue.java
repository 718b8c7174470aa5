/*
 * Runs tasks one at a time, in the order they were added, on a background worker thread. After
 * each task's execute finishes there, the task is posted to a Handler so its run method executes
 * on the thread that created the queue. add starts a worker when none is alive. The worker checks
 * keepRunning before each task and ends once the queue is empty or it has been replaced. Queue
 * access and the worker reference are guarded by the queue's own lock, so a task added just as the
 * worker exits starts a new worker rather than being left behind.
 */
package app.display;

import android.os.Handler;

import java.util.LinkedList;

public class TaskQueue {
    private Handler handler;
    private Thread thread;
    private int priority;
    private LinkedList<Task> queue;

    public static abstract class Task implements Runnable {
        /**
         * True while the task sits in the queue; it keeps a task from being queued twice.
         */
        private boolean queued = false;

        public abstract void execute();
    }

    public TaskQueue() {
        this.thread = null;
        this.priority = 5;
        this.queue = new LinkedList<>();
        // A Handler made with no looper binds to the constructing thread's looper, so that thread
        // must have one.
        this.handler = new Handler();
    }

    public TaskQueue(int priority) {
        this.thread = null;
        this.priority = 5;
        this.queue = new LinkedList<>();
        this.handler = new Handler();
        this.priority = priority;
    }

    private Task pollTask() {
        synchronized (this) {
            if (this.queue.size() <= 0) {
                return null;
            }
            Task job = (Task) this.queue.remove(0);
            // Cleared on removal, so a task can be added again while it is still running.
            job.queued = false;
            return job;
        }
    }

    private boolean keepRunning(Thread worker) {
        synchronized (this) {
            // A worker that is no longer the current one stops, for example after cancel.
            if (this.thread != worker) {
                return false;
            }
            if (this.queue.size() > 0) {
                return true;
            }
            // Clearing the reference before the worker exits lets the next add start a new worker.
            this.thread = null;
            return false;
        }
    }

    private void ensureWorker() {
        if (this.thread == null || !this.thread.isAlive()) {
            // Runs queued tasks in the background, then posts each to the handler's thread
            this.thread = new Thread() {
                public void run() {
                    while (keepRunning(this)) {
                        Task job = pollTask();
                        if (job != null) {
                            job.execute();
                            handler.post(job);
                        }
                    }
                }
            };
            // Default priority 5 unless the constructor was given one.
            this.thread.setPriority(this.priority);
            this.thread.start();
        }
    }

    public void remove(Task job) {
        synchronized (this) {
            if (job.queued) {
                this.queue.remove(job);
                job.queued = false;
            }
        }
    }

    public synchronized void add(Task job) {
        // Adding a task that is already queued keeps its place and does not duplicate it.
        if (!job.queued) {
            this.queue.add(job);
            job.queued = true;
        }
        if (this.queue.size() > 0) {
            ensureWorker();
        } else {
            this.thread = null;
        }
    }

    public int getQueueSize() {
        return this.queue.size();
    }

    public void cancel() {
        // Only detaches the worker: it finishes its current task, then stops at its next check.
        // Queued tasks stay and run once add starts a new worker.
        this.thread = null;
    }
}
