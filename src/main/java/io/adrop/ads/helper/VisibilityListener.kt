/*
 * Both callbacks take no arguments, so a listener learns only the result, not which view it
 * concerns.
 */
package io.adrop.ads.helper

/**
 * Told by a VisibilityTrackingTask on each check whether its view is on screen.
 */
internal interface VisibilityListener {
    fun onVisible()

    fun onInvisible()
}
