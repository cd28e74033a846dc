package io.adrop.ads.helper

import io.adrop.ads.helper.executors.UiThreadExecutor

/**
 * The tracker the SDK shares for ad views (AdropInternal.visibilityTracker). Its checks run on the UI
 * thread executor it is made with, each tracked view through a VisibilityTrackingTask. No ad view of
 * the SDK is in this build, so nothing is tracked yet.
 */
class VisibilityTracker(private val uiThreadExecutor: UiThreadExecutor)
