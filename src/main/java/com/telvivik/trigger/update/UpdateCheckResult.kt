package com.telvivik.trigger.update

/**
 * Outcome of one update check: a newer release, nothing newer, or a failure with its reason.
 */
sealed class UpdateCheckResult {
    data class UpdateAvailable(val info: ReleaseInfo) : UpdateCheckResult()
    object UpToDate : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
