/*
 * Pairs an ExecutorService with a flag saying whether this package created it, and collects
 * results from tasks run on it. waitForCompletion drains a queue of futures into a list, and
 * dispose shuts the executor down only when it is self-created.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.function.Consumer;
import com.zennenia.lambda.function.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class ThreadPool {

    /**
     * True only when ThreadPoolFactory.create built the executor; it decides ownership in dispose.
     */
    private final boolean isSelfCreated;

    private final ExecutorService executorService;

    ThreadPool(boolean isSelfCreated, ExecutorService executorService) {
        this.isSelfCreated = isSelfCreated;
        this.executorService = executorService;
    }

    @SuppressWarnings("WeakerAccess")
    static <O> List<ExecutionResult<O>> waitForCompletion(Queue<Future<ExecutionResult<O>>> q,
                                                      Function<ExecutionResult<O>, ExecutionResult<O>> ctxMerger,
                                                      Consumer<String> logger) {
        // Results appear in the order futures are seen completing, not submission order. A failed
        // future is only logged, so the list can be shorter than the queue was.
        List<ExecutionResult<O>> res = new ArrayList<>(q.size());
        Future<ExecutionResult<O>> future;
        while (!q.isEmpty()) {
            future = q.poll();
            if (future.isDone()) {
                try {
                    res.add(ctxMerger.apply(future.get()));
                } catch (Exception ex) {
                    logger.consume("One of the parallel task failed! Error: " + ex.getMessage());
                }
            } else {
                // A pending future goes to the tail. For a queue of [A done, B pending], A is
                // collected, then B is re-queued and polled until done, and the queue ends empty.
                q.add(future); // Put the item back in queue
            }
        }
        return res;
    }

    final ExecutorService getExecutorService() {
        return executorService;
    }

    final void dispose(Consumer<String> logger) {
        if (isSelfCreated) {
            try {
                executorService.shutdown();
                // Waits at most one minute; a false flag is only logged and nothing forces the
                // executor down.
                boolean flag = executorService.awaitTermination(1, TimeUnit.MINUTES);
                logger.consume("sjf-thread-pool terminated " + (flag ? "successfully" : "abruptly"));
            } catch (InterruptedException e) {
                logger.consume("Error occurred while waiting for sjf-thread-pool termination!");
                e.printStackTrace();
                // Restores the interrupt status that the InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
    }
}
