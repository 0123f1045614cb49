/*
 * Holds the SDK's one cached thread pool behind a singleton whose holder class creates it on first
 * use.
 */
package com.zalvovan.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread pool that runs the SDK's background work.
 */
public class ThreadPoolManager {
    /**
     * A cached pool makes threads on demand, reuses idle ones and sets no upper bound on their
     * number.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    public Executor getThreadPool() {
        return threadPool;
    }

    private ThreadPoolManager() { }

    /**
     * The holder is initialised, and the pool made, only on the first getInstance call, and the
     * JVM does this exactly once even with concurrent callers.
     */
    private static class ThreadPoolManagerHolder {
        static final ThreadPoolManager instance = new ThreadPoolManager();
    }

    public static ThreadPoolManager getInstance() {
        return ThreadPoolManagerHolder.instance;
    }
}
