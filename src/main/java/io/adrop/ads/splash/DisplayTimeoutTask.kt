/*
 * Runs on the Timer's thread and hands proceedToNext to the main thread, so the activity is only
 * touched there; the task holds the activity until it runs.
 */
package io.adrop.ads.splash

import io.adrop.ads.AdropInternal
import java.util.TimerTask

/**
 * Ends the splash ad's display time: the activity goes on to the next screen.
 */
internal class DisplayTimeoutTask(private val activity: AdropSplashAdActivity) : TimerTask() {
    override fun run() {
        AdropInternal.getInstance().uiThreadExecutor.execute {
            activity.proceedToNext()
        }
    }
}
