/*
 * Wraps a Handler on the main looper: execute and executeDelayed post to it, and remove cancels
 * pending posts.
 */
package io.adrop.ads.helper.executors

import android.os.Handler
import android.os.Looper

/**
 * Runs work on the main thread. execute always posts, so the work runs after the caller returns.
 */
class UiThreadExecutor {
    private val handler = Handler(Looper.getMainLooper())

    fun execute(command: Runnable) {
        handler.post(command)
    }

    fun executeDelayed(command: Runnable, delayMillis: Long) {
        handler.postDelayed(command, delayMillis)
    }

    /**
     * Matches by identity, so only the very Runnable object passed earlier is cancelled; one
     * already running is not stopped.
     */
    fun remove(command: Runnable) {
        handler.removeCallbacks(command)
    }
}
