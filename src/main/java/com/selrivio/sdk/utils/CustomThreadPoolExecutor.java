/*
 * Two shared executors: one runs tasks on a cached pool of background threads, the other hands
 * each task to the main thread's looper.
 */
package com.selrivio.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CustomThreadPoolExecutor {
    public static final Executor threadPoolExecutor = Executors.newCachedThreadPool();

    public static final Executor mainThreadExecutor = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // post always queues the command, so it runs later even when execute is called from
            // the main thread.
            handler.post(command);
        }
    };
}
