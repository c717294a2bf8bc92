package com.brarilix.explorer.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that starts new threads up to its maximum before it queues tasks (a plain
 * ThreadPoolExecutor queues first and grows only when the queue is full).
 */
public class ScalingExecutor extends ThreadPoolExecutor {

    public ScalingExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new ScalingQueue(),
                (task, executor) -> {
                    // all threads are busy: the task waits in the queue
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("executor is shut down");
                    }
                    ((ScalingQueue) executor.getQueue()).enqueue(task);
                });
        ((ScalingQueue) getQueue()).executor = this;
    }

    private static class ScalingQueue extends LinkedBlockingQueue<Runnable> {

        private transient ThreadPoolExecutor executor;

        /**
         * Refused while the pool can still grow, so the executor starts a new thread instead.
         */
        @Override
        public boolean offer(Runnable task) {
            if (executor != null && executor.getPoolSize() < executor.getMaximumPoolSize()) {
                return false;
            }
            return super.offer(task);
        }

        void enqueue(Runnable task) {
            super.offer(task);
        }
    }
}
