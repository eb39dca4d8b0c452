// Stands in for com.datdo.mobilib.util.MblSerializer of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.util;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Runs tasks one after another: a task starts (on the main thread) only after the previous one
 * called its finish callback. {@link #cancelAll()} drops the queued tasks.
 */
public class MblSerializer {

    public interface Task {
        void run(Runnable finishCallback);
    }

    private final LinkedList<Task> mQueue = new LinkedList<Task>();
    private boolean mRunning;
    private int mGeneration;

    public void run(Task... tasks) {
        synchronized (this) {
            mQueue.addAll(Arrays.asList(tasks));
            if (mRunning) {
                return;
            }
            mRunning = true;
        }
        next();
    }

    public void cancelAll() {
        synchronized (this) {
            mQueue.clear();
            mRunning = false;
            mGeneration++;
        }
    }

    private void next() {
        final Task task;
        final int generation;
        synchronized (this) {
            task = mQueue.poll();
            if (task == null) {
                mRunning = false;
                return;
            }
            generation = mGeneration;
        }
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                final boolean[] finished = new boolean[1];
                task.run(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MblSerializer.this) {
                            if (finished[0] || generation != mGeneration) {
                                return;
                            }
                            finished[0] = true;
                        }
                        next();
                    }
                });
            }
        });
    }
}
