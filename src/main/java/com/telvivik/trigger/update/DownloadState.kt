package com.telvivik.trigger.update

import java.io.File

/**
 * States of an APK download, reported on the main thread by UpdateManager.downloadApk.
 */
sealed class DownloadState {
    object Idle : DownloadState()
    data class Downloading(val progressPercent: Int, val bytesDownloaded: Long, val totalBytes: Long) : DownloadState()
    data class Completed(val file: File) : DownloadState()
    data class Failed(val error: String) : DownloadState()
}
