/*
 * Runs a queue of long task ids through a support AsyncTaskLoader, computing one result per id on
 * the loader thread and caching results by id. requestResult either returns a cached result or
 * queues the id and signals a content change. That change makes onStartLoading/forceLoad run
 * runQueue, which takes ids through QueueArrayList.nextItem, calls the subclass's loadTask and
 * stores results through completeTask. The queue, cache, currentTaskId and loadingThread are
 * shared between caller and loader thread, with the object's monitor guarding queue and cache
 * changes. A running task is interrupted when cancelled or pushed outside the queue's limit.
 */
package com.belvonex.screenrecorder.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

public abstract class AsyncQueueLoader<D> extends AsyncTaskLoader {

    /**
     * The limit given to QueueArrayList decides which tail entries are served next and which
     * running task gets interrupted.
     */
    private final QueueArrayList<Long> pendingTasks;

    //valid only when onLoad in progress
    private volatile long currentTaskId = -1;
    /**
     * Cache of finished results by id, also returned as the loader's data.
     */
    private final LongSparseArray<D> results = new LongSparseArray<>();
    /**
     * Set only while runQueue runs, so requestResult and cancelTask can interrupt the task in
     * progress.
     */
    private volatile Thread loadingThread;
    private OnTaskResultListener<D> resultListener;

    public AsyncQueueLoader(Context context, int limit) {
        super(context);
        pendingTasks = new QueueArrayList<>(limit);
    }

    @Override
    protected void onStartLoading() {
        // A load starts only with queued ids and a pending content change, which requestResult
        // raises through onContentChanged.
        if (pendingTasks.size() > 0) {
            if (takeContentChanged()) {
                forceLoad();
            }
        }
    }

    @Override
    public Object loadInBackground() {
        return runQueue();
    }

    public LongSparseArray<D> runQueue() {
        D taskResult;
        loadingThread = Thread.currentThread();
        while (pendingTasks.size() > 0 && !isLoadInBackgroundCanceled()) {
            taskResult = null;
            // Under the same lock as requestResult, cancelTask and onReset: the queue is checked
            // again, and an interrupt meant for the task before is cleared before the next is set.
            synchronized (this) {
                if (pendingTasks.size() == 0) break;
                Thread.interrupted();
                currentTaskId = pendingTasks.nextItem();
            }
            try {
                taskResult = loadTask(currentTaskId);
            } catch (InterruptedException e) {
                synchronized (this) {
                    if (pendingTasks.isInLimit(currentTaskId)) {
                        taskResult = null;
                    } else {
                        currentTaskId = -1;
                        continue;
                    }
                }
            } finally {
                Thread.interrupted();
            }

            // False means the id left the queue during loading, so completeTask has already passed
            // the result to deliverResult instead of caching it.
            if (!completeTask(currentTaskId, taskResult)) {
                currentTaskId = -1;
                continue;
            }
            currentTaskId = -1;
        }
        loadingThread = null;

        // Returns the live cache object, not a copy.
        return results;
    }

    @Override
    protected synchronized void onReset() {
        super.onReset();

        pendingTasks.clear();

        for (int i = 0; i < results.size(); i++) {
            deliverResult(results.keyAt(i), results.valueAt(i));
        }
        results.clear();
    }

    /**
     * Example: a task cancelled while running is no longer queued, so its (null) result goes to
     * deliverResult and false is returned. A task still queued is removed, cached and reported to
     * the listener on the loader thread.
     */
    private synchronized boolean completeTask(long taskId, D result) {
        int index = pendingTasks.indexOf(taskId);
        if (index < 0) {
            deliverResult(taskId, result);
            return false;
        }

        pendingTasks.remove(index);
        results.put(taskId, result);
        if (resultListener != null) resultListener.onTaskResult(taskId, result);
        return true;
    }

    /**
     * @return current position in the pending list
     * if not exist in both results and pending list, return -2
     * if exist in results, return -1
     */
    public synchronized int findPendingIndex(long taskId) {
        if (results.indexOfKey(taskId) <= -1) { //results list do not contain item
            int index = pendingTasks.indexOf(taskId);
            return index > -1 ? index : -2;
        }
        return -1;
    }

    /**
     * Re-requesting an id that is already queued moves it to the tail through QueueArrayList.add.
     * If that pushes the running task outside the limit, the running task is interrupted.
     */
    public synchronized D requestResult(long taskId) {
        int index = results.indexOfKey(taskId);
        if (index > -1) {
            return results.valueAt(index);
        } else {
            pendingTasks.add(taskId);
            if (currentTaskId > -1 && !pendingTasks.isInLimit(currentTaskId)) {
                if (loadingThread != null) {
                    loadingThread.interrupt();
                } else {
                    Log.e("AsyncLExec", "addTaskToQueue: thread is null");
                }
            }
            // Forces a load if the loader is started; otherwise the flag waits for
            // takeContentChanged in onStartLoading.
            onContentChanged();
            return null;
        }
    }

    /**
     * A running id is removed and interrupted, and runQueue later delivers its null result. A
     * cached id is delivered, removed and returns true. A queued id is just removed. All cases
     * except cached return false.
     */
    public synchronized boolean cancelTask(long taskId) {
        if (taskId == currentTaskId) {
            pendingTasks.remove(taskId);
            if (loadingThread != null) {
                loadingThread.interrupt();
            }
        } else {
            int index = results.indexOfKey(taskId);
            if (index > -1) {
                deliverResult(taskId, results.valueAt(index));
                results.removeAt(index);
                return true;
            } else {
                pendingTasks.remove(taskId);
            }
        }

        return false;
    }

    /**
     * Runs on the loader thread and should throw InterruptedException when interrupted, so the
     * queue can switch tasks.
     */
    protected abstract D loadTask(long taskId) throws InterruptedException;

    /**
     * Called while holding the monitor, from the loader thread in completeTask or from the
     * caller's thread in cancelTask and onReset.
     */
    protected abstract void deliverResult(long taskId, D result);

    public AsyncQueueLoader setResultListener(OnTaskResultListener<D> resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    public interface OnTaskResultListener<D> {
        void onTaskResult(long id, D result);
    }
}
