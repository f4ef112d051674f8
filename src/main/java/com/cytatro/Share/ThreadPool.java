/*
 * Wraps a lazily created cached thread pool, which starts threads as needed and reuses idle ones,
 * so tasks passed to addTask may run at the same time. getCachedThreadPool hands out the executor
 * itself and returns null after destroy. destroy stops the pool with shutdownNow and clears the
 * instance.
 */
package com.cytatro.Share;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 客户端缓存线程池
 */
public class ThreadPool {
    ExecutorService cachedThreadPool;

    private static volatile ThreadPool instance;

    private ThreadPool() {
        cachedThreadPool = Executors.newCachedThreadPool();
    }

    public ExecutorService getCachedThreadPool() {
        return cachedThreadPool;
    }

    public static ThreadPool getInstance() {
        if(instance == null){
            synchronized (ThreadPool.class){
                if(instance == null)
                    instance = new ThreadPool();
            }
        }
        return instance;
    }

    public void addTask(Runnable runnable){
        if(cachedThreadPool == null)
            return;
        cachedThreadPool.execute(runnable);
    }

    public void destroy(){
        if(cachedThreadPool!=null) {
            cachedThreadPool.shutdownNow();
            cachedThreadPool = null;
        }
        instance = null;
    }

}
