/*
 * Reports whether a view is on screen by attaching to its ViewTreeObserver at construction and
 * running a check on each pre-draw and global layout event. The check calls onVisible or
 * onInvisible every time it runs, not only on changes. It then reschedules itself every 200 ms
 * while the observer stays alive, so one event starts a loop that ends when the view is collected
 * or its observer dies.
 */
package io.adrop.ads.helper

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import io.adrop.ads.helper.executors.UiThreadExecutor
import java.lang.ref.WeakReference

internal class VisibilityTrackingTask(
    private val trackedViewRef: WeakReference<View>,
    private val uiThreadExecutor: UiThreadExecutor
) : ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener {
    var visibilityListener: VisibilityListener? = null

    private val visibleRect: Rect = Rect()
    private val checkVisibilityRunnable = object : Runnable {
        override fun run() {
            val view = trackedViewRef.get()
            view?.let { targetView ->
                val isVisible = !(!targetView.isShown || targetView.width == 0 || targetView.height == 0) && targetView.getGlobalVisibleRect(visibleRect)

                if (isVisible) {
                    visibilityListener?.onVisible()
                } else {
                    visibilityListener?.onInvisible()
                }
            }

            if (trackedViewRef.get()?.viewTreeObserver?.isAlive == true) {
                uiThreadExecutor.executeDelayed(this, VISIBILITY_CHECK_DELAY_MS)
            }
        }
    }

    private fun registerListeners() {
        val view = trackedViewRef.get()
        // Adding listeners to an observer that is no longer alive throws IllegalStateException, so
        // a dead or collected view registers nothing.
        if (view == null || view.viewTreeObserver?.isAlive != true) return

        trackedViewRef.get()?.viewTreeObserver?.let { observer ->
            observer.addOnPreDrawListener(this)
            observer.addOnGlobalLayoutListener(this)
        }
    }

    override fun onGlobalLayout() {
        uiThreadExecutor.remove(checkVisibilityRunnable)
        uiThreadExecutor.execute(checkVisibilityRunnable)
    }

    override fun onPreDraw(): Boolean {
        // Removing the pending check before queuing it again keeps one check loop instead of
        // starting another on every frame.
        uiThreadExecutor.remove(checkVisibilityRunnable)
        uiThreadExecutor.execute(checkVisibilityRunnable)
        // Returning true lets the draw go ahead.
        return true
    }

    init {
        registerListeners()
    }

    companion object {
        private const val VISIBILITY_CHECK_DELAY_MS = 200L
    }
}
