package com.selrivio.mancala.helpers

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds shared executors: an unbounded cached pool, a fixed pool of two threads, and one that
 * posts tasks to the main thread's Looper.
 */
object ThreadPools {
    val cachedThreadPool: ExecutorService = Executors.newCachedThreadPool()
    val backgroundExecutor: Executor = Executors.newFixedThreadPool(2)

    val mainThreadExecutor: Executor = MainThreadExecutor()

    private class MainThreadExecutor internal constructor() : Executor {
        private val handler = Handler(Looper.getMainLooper())

        // Posted tasks run later on the main thread, never inline.
        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }
}
