/*
 * Caps how many tasks run at once: enqueue starts a task immediately while fewer than maxThreads
 * are running and otherwise parks it in the pending list.
 */
package com.jalvedex.offer.net;

import java.util.ArrayList;

final class TaskQueue {

    int maxThreads = 1;
    ArrayList runningTasks;
    ArrayList pendingTasks;

    public TaskQueue(int maxThreads) {
        this.maxThreads = maxThreads;
        this.runningTasks = new ArrayList(this.maxThreads);
        this.pendingTasks = new ArrayList(10);
    }

    /**
     * When challenge is true each running task gets cancel(true); pending tasks are only
     * discarded, and both lists are emptied either way.
     */
    public final void cancelAll(boolean challenge) {
        if (challenge) {
            for (final ManagedTask task : (Iterable<ManagedTask>) this.runningTasks) {
                task.cancel(true);
            }
        }
        this.runningTasks.clear();
        this.pendingTasks.clear();
    }

    public final boolean enqueue(ManagedTask task) {
        boolean b;

        task.setQueue(this);
        if (this.runningTasks.size() < this.maxThreads) {
            this.runningTasks.add(task);
            task.execute(new Void[0]);
            b = true;
        } else {
            this.pendingTasks.add(task);
            b = false;
        }
        return b;
    }
}
