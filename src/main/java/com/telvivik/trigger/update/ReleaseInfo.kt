package com.telvivik.trigger.update

/**
 * One release with an APK asset, as read from a release feed; versionName is the tag without
 * its leading "v".
 */
data class ReleaseInfo(
    val tagName: String,
    val versionName: String,
    val title: String,
    val changelog: String,
    val downloadUrl: String,
    val assetApiUrl: String?,
    val assetName: String,
    val sizeBytes: Long
)
