/*
 * Kinds of metric the SDK records; each is stored under its name in the pending metrics.
 */
package io.adrop.ads.model

enum class AdropMetricCode {
    VALID,
    INVALID,
    IMPRESSION,
    CLOSE,
}
