/*
 * Runs work on one cached pool of daemon threads named adrop-background, either as plain Runnables
 * through execute or as coroutines through launch, dispatched onto that same pool. The cached pool
 * reuses idle threads and makes new ones on demand, so tasks never wait behind each other. Daemon
 * threads never keep the process alive.
 */
package io.adrop.ads.helper.executors

import io.adrop.ads.logger.SimpleLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

/**
 * Runs the SDK's network and disk work off the main thread.
 */
class BackgroundThreadExecutor {
    private val logger = SimpleLogger(BackgroundThreadExecutor::class.java)
    private val executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "adrop-background").apply { isDaemon = true }
    }

    // A failing coroutine is logged; it takes neither the app nor the other coroutines down.
    private val scope = CoroutineScope(
        SupervisorJob() + executor.asCoroutineDispatcher() + CoroutineExceptionHandler { _, e ->
            logger.error("background task failed: $e")
        }
    )

    fun execute(command: Runnable) {
        executor.execute(command)
    }

    /**
     * Returns the Job, which the caller can cancel or join.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
