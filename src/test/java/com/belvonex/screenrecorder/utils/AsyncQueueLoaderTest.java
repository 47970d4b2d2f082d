/*
 * Tests the AsyncQueueLoader contract through a subclass that records every load attempt and every
 * result handed to deliverResult. One test checks the load order under a limit, the held results,
 * and cancellation. One checks that a request past the limit interrupts the running load, and
 * another checks that cancelling a task from its own result callback does not touch the next task.
 * runQueue is called on the test thread, except in the interrupt test, where it runs on a second
 * thread so the test can add a request while a load is blocked.
 */
package com.belvonex.screenrecorder.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AsyncQueueLoaderTest {

    /** Loads "r" + id; the first load blocks until interrupted when asked to. */
    private static class Loader extends AsyncQueueLoader<String> {
        /**
         * Each attempt is recorded, including ones that are interrupted. Copy-on-write lists are
         * used because the loader thread writes them while the test thread reads them.
         */
        final List<Long> loaded = new CopyOnWriteArrayList<>();
        final List<Long> delivered = new CopyOnWriteArrayList<>();
        boolean blockFirst;

        Loader(int limit) {
            super(RuntimeEnvironment.getApplication(), limit);
        }

        @Override
        protected String loadTask(long taskId) throws InterruptedException {
            loaded.add(taskId);
            // Like the thumbnail loaders, a task checks for an interrupt between its steps.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // Only the very first attempt sleeps. An interrupt cuts the 10-second sleep short with
            // InterruptedException, so the test does not wait for it.
            if (blockFirst && loaded.size() == 1) {
                Thread.sleep(10000);
            }
            return "r" + taskId;
        }

        @Override
        protected void deliverResult(long taskId, String result) {
            delivered.add(taskId);
        }
    }

    @Test
    public void newestRequestsLoadFirstAndResultsAreKeptUntilCancelled() {
        Loader loader = new Loader(3);
        for (long id = 1; id <= 5; id++) {
            // Nothing is loaded yet, so each request returns null and only queues its id.
            assertNull(loader.requestResult(id));
        }
        loader.runQueue();
        // With a limit of 3, the three newest ids 3, 4 and 5 load first in request order, and then
        // the older 1 and 2 follow.
        assertEquals(Arrays.asList(3L, 4L, 5L, 1L, 2L), loader.loaded);
        assertEquals("r4", loader.requestResult(4));
        // Here -1 marks a task whose result is held rather than pending. After the cancel, -2
        // shows the task is gone entirely.
        assertEquals(-1, loader.findPendingIndex(4));
        assertTrue(loader.cancelTask(4));
        // Only id 4 reaches deliverResult, so the result is handed over when the task is
        // cancelled, not when runQueue loads it.
        assertEquals(Arrays.asList(4L), loader.delivered);
        assertEquals(-2, loader.findPendingIndex(4));
    }

    @Test
    public void aRequestBeyondTheLimitInterruptsTheLoadingTaskWhichRunsAgainLater() throws Exception {
        final Loader loader = new Loader(1);
        loader.blockFirst = true;
        final List<Long> results = new CopyOnWriteArrayList<>();
        // Results reach the listener by id, so the list records the order in which tasks
        // completed.
        loader.setResultListener((id, result) -> results.add(id));
        loader.requestResult(1);
        Thread thread = new Thread(loader::runQueue);
        thread.start();
        // This waits until task 1 has started, so the next request arrives while task 1 is blocked
        // in its sleep.
        while (loader.loaded.isEmpty()) {
            Thread.sleep(5);
        }
        loader.requestResult(2);
        thread.join(5000);
        // With a limit of 1, the request for 2 interrupts task 1, task 2 loads, and task 1 is
        // loaded again afterwards. The results therefore arrive as 2 and then 1.
        assertEquals(Arrays.asList(1L, 2L, 1L), loader.loaded);
        assertEquals(Arrays.asList(2L, 1L), results);
    }

    @Test
    public void cancellingATaskAsItFinishesLeavesTheNextTaskAlone() {
        final Loader loader = new Loader(2);
        loader.setResultListener(new AsyncQueueLoader.OnTaskResultListener<String>() {
            @Override
            public void onTaskResult(long id, String result) {
                // The main thread cancels task 1 just as it completes.
                if (id == 1) {
                    loader.cancelTask(1);
                }
            }
        });
        loader.requestResult(1);
        loader.requestResult(2);
        loader.runQueue();
        // Task 2's result is still held after task 1 was cancelled from inside its own result
        // callback.
        assertEquals("r2", loader.requestResult(2));
    }
}
