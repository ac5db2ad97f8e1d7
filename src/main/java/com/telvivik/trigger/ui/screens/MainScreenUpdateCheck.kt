/*
 * Reacts to an update-check result by starting an APK download and copying each reported
 * DownloadState into Compose state. Which release is downloaded depends on the result type.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState
import com.telvivik.trigger.update.DownloadState
import com.telvivik.trigger.update.ReleaseInfo
import com.telvivik.trigger.update.UpdateCheckResult
import com.telvivik.trigger.update.UpdateManager

/**
 * Downloads the newer release if the check found one, otherwise the already known release.
 */
internal class MainScreenUpdateCheck(
    private val updateManager: UpdateManager,
    private val downloadState: MutableState<DownloadState>,
    private val availableUpdate: MutableState<ReleaseInfo?>,
    private val info: ReleaseInfo,
) : (UpdateCheckResult) -> Unit {
    override fun invoke(checkResult: UpdateCheckResult) {
        when (checkResult) {
            is UpdateCheckResult.UpdateAvailable -> {
                // The newer release is stored as the available update before its download is
                // started. The lambda mirrors every progress state into downloadState.
                availableUpdate.value = checkResult.info
                updateManager.downloadApk(
                    checkResult.info.downloadUrl,
                    checkResult.info.assetApiUrl,
                    checkResult.info.sizeBytes
                ) { downloadState.value = it }
            }
            else -> {
                // Every other result leaves availableUpdate untouched and downloads the release
                // given to the constructor.
                updateManager.downloadApk(
                    info.downloadUrl,
                    info.assetApiUrl,
                    info.sizeBytes
                ) { downloadState.value = it }
            }
        }
    }
}
