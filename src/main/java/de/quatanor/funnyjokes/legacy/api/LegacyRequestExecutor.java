package de.quatanor.funnyjokes.legacy.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shared pool for background requests. It grows as needed, so a task may wait on another task.
 */
public final class LegacyRequestExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Map<String, Future<?>> RUNNING = new HashMap<String, Future<?>>();

    private LegacyRequestExecutor() {}

    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    /**
     * A key that is still running is not started again; its running future is returned.
     */
    public static <T> Future<T> submitDeduped(final String key, final Callable<T> task) {
        synchronized (RUNNING) {
            @SuppressWarnings("unchecked")
            Future<T> running = (Future<T>) RUNNING.get(key);
            if (running != null && !running.isDone()) {
                return running;
            }
            Future<T> future = POOL.submit(new Callable<T>() {
                @Override
                public T call() throws Exception {
                    try {
                        return task.call();
                    } finally {
                        synchronized (RUNNING) {
                            RUNNING.remove(key);
                        }
                    }
                }
            });
            RUNNING.put(key, future);
            return future;
        }
    }
}
