/*
 * Error codes the SDK reports; any service code not among them becomes ERROR_CODE_INTERNAL in
 * AdropApi.
 */
package io.adrop.ads.model

/**
 * The ad service names an error in its GraphQL error's `extensions.code` without the ERROR_CODE_ prefix.
 */
enum class AdropErrorCode {
    ERROR_CODE_NETWORK,
    ERROR_CODE_INTERNAL,
    ERROR_CODE_AD_NO_FILL,
    ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED,
}
