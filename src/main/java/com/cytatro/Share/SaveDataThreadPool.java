/*
 * Wraps a lazily created single-thread executor, so tasks passed to addTask run one at a time in
 * the order they were submitted. destroy interrupts the running task, drops the queued ones and
 * clears the instance, so the next getInstance builds a new executor. Calling addTask on a
 * destroyed object does nothing.
 */
package com.cytatro.Share;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 单线程任务池
 */
public class SaveDataThreadPool {
    ExecutorService cachedThreadPool;

    private static volatile SaveDataThreadPool instance;

    private SaveDataThreadPool() {
        cachedThreadPool = Executors.newSingleThreadExecutor();
    }

    public static SaveDataThreadPool getInstance() {
        if(instance == null){
            synchronized (SaveDataThreadPool.class){
                if(instance == null)
                    instance = new SaveDataThreadPool();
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
