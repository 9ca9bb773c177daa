/*
 * Runs a batch of ad load tasks with at most maxConcurrent in flight, spaces launches by a growing
 * delay, and stops starting work after the first success. load resets the shared counters and
 * queue. enqueue adds tasks and starts as many as there are free semaphore permits. Each started
 * task reports through a SingleShotCallback, which releases its permit, counts it finished and
 * starts queued work. When finished tasks match accepted ones and the queue is empty, the caller's
 * onFailed fires once as the batch's final report.
 */
package com.adsdk.core;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按并发上限加载广告任务，每次启动依次延迟；任一成功即取消等待中的任务，全部结束后回调
 */
public class AdLoadRunner {

    /**
     * Launch index n waits n * 200 ms, so the fourth launch (index 3) starts 600 ms after it is
     * scheduled.
     */
    private final static long delayStepMillis = 200;

    private final Queue<LoadTask> pendingTasks = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean callbackSent = new AtomicBoolean(false);
    /**
     * Set by the first successful load; after that no queued task starts and enqueue ignores new
     * tasks.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger launchCount = new AtomicInteger(0);
    private final Semaphore permits;
    private LoadCallback callback;
    /**
     * Tasks accepted by enqueue minus those dropped by cancelPending; completion needs
     * completedCount to equal it.
     */
    private final AtomicInteger activeCount = new AtomicInteger(0);
    private final AtomicInteger completedCount = new AtomicInteger(0);

    private void reset() {
        callbackSent.set(false);
        stopped.set(false);
        launchCount.set(0);
        pendingTasks.clear();
        activeCount.set(0);
        completedCount.set(0);
    }

    public AdLoadRunner(int maxConcurrent) {
        // Fair, so waiting launches get permits in request order; maxConcurrent bounds the number
        // of tasks in flight.
        permits = new Semaphore(maxConcurrent, true);
    }

    public void load(List<LoadTask> tasks, LoadCallback callback) {
        this.callback = callback;
        this.reset();
        // With no tasks both counts are zero and the queue is empty, so checkCompletion sends
        // onFailed(null, "Task is empty") at once.
        if (tasks == null || tasks.isEmpty()) {
            checkCompletion(null, "Task is empty");
            return;
        }
        enqueue(tasks);
    }

    private void finishTask(AdTask ad, String error) {
        completedCount.incrementAndGet();
        if (activeCount.get() == completedCount.get()) {
            checkCompletion(ad, error);
        }
    }

    public void enqueue(List<LoadTask> loadTasks) {
        if (loadTasks == null || loadTasks.isEmpty()) return;
        if (stopped.get()) return;
        pendingTasks.addAll(loadTasks);
        // Counted before any of them starts, so the completion check treats them as outstanding.
        activeCount.addAndGet(loadTasks.size());
        startAvailable();
    }

    private void startAvailable() {
        int canStart = permits.availablePermits();
        for (int i = 0; i < canStart; i++) {
            if (!startNext()) break;
        }
    }

    private boolean startNext() {
        if (stopped.get() || pendingTasks.isEmpty()) return false;
        try {
            // Blocks until a permit is free; the task holds it until its callback or error path
            // releases it.
            permits.acquire();
            LoadTask task = pendingTasks.poll();
            if (task == null) {
                permits.release();
                return false;
            }
            int launchIndex = launchCount.getAndIncrement();
            long delay = launchIndex >= 1 ? launchIndex * delayStepMillis : 0;
            Runnable action = () -> {
                try {
                    task.run(new SingleShotCallback(callback, AdLoadRunner.this::startQueued));
                } catch (Throwable e) {
                    AdLogger.logDebug("Task execution error: " + e.getMessage());
                    // A throw from run counts as a finished task: the permit is returned, the task
                    // is counted done, and queued work may start.
                    permits.release();
                    finishTask(task.ad, "Task execution error");
                    startQueued();
                }
            };
            if (delay > 0) {
                // The scheduler thread only waits out the delay; the task body runs on the pool.
                scheduler.schedule(() -> executor.execute(action), delay, TimeUnit.MILLISECONDS);
            } else {
                executor.execute(action);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void startQueued() {
        if (stopped.get()) {
            return;
        }
        // Bounded by both free permits and waiting tasks, e.g. 2 permits and 1 queued task start
        // one.
        int canStart = Math.min(permits.availablePermits(), pendingTasks.size());
        for (int i = 0; i < canStart; i++) {
            if (!startNext()) {
                return;
            }
        }
    }

    /**
     * callbackSent plus the lock keep the final report to one call per load. It goes through
     * onFailed with the ad and error passed by whichever call reached it, so a batch that ends on
     * a success reports a null error.
     */
    private synchronized void checkCompletion(AdTask adTask, String error) {
        AdLogger.logDebug("Checking completion - Active: " + activeCount.get() + ", Completed: " + completedCount.get() + ", Queue: " + pendingTasks.size());
        if (activeCount.get() == completedCount.get() && pendingTasks.isEmpty() && !callbackSent.getAndSet(true)) {
            AdLogger.logDebug("All tasks completed, triggering callback");
            callback.onFailed(adTask, error);
        }
    }

    /**
     * 取消所有等待中的任务
     */
    private void cancelPending(AdTask task) {
        // Dropped tasks leave activeCount, e.g. 3 accepted with 1 dropped means completion comes
        // after 2 finishes.
        int drained = pendingTasks.size();
        pendingTasks.clear();
        activeCount.addAndGet(-drained);
        if (activeCount.get() == completedCount.get()) {
            checkCompletion(task, "cancel Pending Tasks");
        }
    }

    public static class LoadTask {
        private final AdTask ad;

        public LoadTask(AdTask ad) {
            this.ad = ad;
        }

        public void run(LoadCallback callback) {
            AdLogger.logDebug("Task run " + ad);
            try {
                ad.setTaskListener(new AdTask.AdTaskListener() {
                    @Override
                    public void onAdLoaded(AdTask adTask) {
                        AdLogger.logDebug("Task onAdLoaded " + adTask.getAdUnitId() + " run Layers " + adTask.getFrequency());
                        callback.onLoaded(adTask);
                    }

                    @Override
                    public void onAdLoadFailed(AdTask adTask, String errorCode) {
                        AdLogger.logDebug("Task onAdLoadFailed " + adTask.getAdUnitId() + " Layers " + adTask.getFrequency());

                        callback.onTerminalFailure(adTask, errorCode);
                    }
                });
            } catch (Throwable e) {
                AdLogger.logDebug(e.getMessage());
            }
        }
    }

    /**
     * onLoaded and onTerminalFailure report single tasks; onFailed is the runner's one
     * end-of-batch report.
     */
    public interface LoadCallback {
        void onLoaded(AdTask ad);

        void onFailed(AdTask adTask, String error);

        void onTerminalFailure(AdTask adTask, String error);
    }

    /**
     * fired lets only a task's first result count, so each callback path releases the permit and
     * counts the task once.
     */
    private class SingleShotCallback implements LoadCallback {
        private final LoadCallback delegate;
        private final Runnable onDone;
        private final AtomicBoolean fired = new AtomicBoolean();

        SingleShotCallback(LoadCallback delegate, Runnable onDone) {
            this.delegate = delegate;
            this.onDone = onDone;
        }

        @Override
        public void onLoaded(AdTask ad) {
            if (!fired.compareAndSet(false, true)) return;
            delegate.onLoaded(ad);
            // Only the first success in the batch flips stopped and drains the queue.
            boolean isFirst = stopped.compareAndSet(false, true);
            if (isFirst) cancelPending(ad);
            permits.release();
            finishTask(ad, null);
            // Later successes still call startQueued, which returns because stopped is set.
            if (!isFirst) onDone.run();
        }

        @Override
        public void onFailed(AdTask adTask, String error) {

        }

        @Override
        public void onTerminalFailure(AdTask adTask, String error) {
            if (!fired.compareAndSet(false, true)) return;
            delegate.onTerminalFailure(adTask, error);
            permits.release();
            finishTask(adTask, error);
            // Frees the slot for the next queued task unless a success has already stopped the
            // runner.
            onDone.run();
        }

    }
}
