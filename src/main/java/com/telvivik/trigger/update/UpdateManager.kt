/*
 * Finds the newest APK release on two release feeds, downloads it into the app cache with progress
 * updates, and installs it. Both check methods query the primary and then the fallback URL, run
 * each response through parseReleases, and merge the two answers into one UpdateCheckResult. The
 * ReleaseInfo they return supplies the URLs and size that downloadApk needs. downloadApk streams
 * into one fixed cache file, reports DownloadState values through runOnMain, and retries once
 * against the asset API URL. installApk takes the completed file and commits it through a
 * PackageInstaller session, or opens the system installer with a FileProvider URI if that fails.
 */
package com.telvivik.trigger.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Checks the release feeds for updates, downloads the APK with progress reporting and installs it.
 */
class UpdateManager(
    private val context: Context,
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
    val primaryReleasesUrl: String = "https://forge.example/api/v1/repos/example-user/server-control-app/releases",
    val fallbackReleasesUrl: String = "https://api.github.com/repos/example-user/server-control-app/releases"
) {
    /**
     * The handler is null when there is no main looper or when building the handler throws, and
     * runOnMain then falls back to running callbacks inline.
     */
    private val mainHandler: Handler? = try {
        Looper.getMainLooper()?.let { Handler(it) }
    } catch (e: Throwable) {
        null
    }

    /**
     * With a handler, the block runs later on the main thread. Without one, it runs at once on the
     * calling thread, which for enqueued calls is an OkHttp callback thread.
     */
    private fun runOnMain(block: () -> Unit) {
        if (mainHandler != null) {
            mainHandler.post { block() }
        } else {
            block()
        }
    }

    /**
     * Blocks the calling thread for two requests made one after the other, so the total wait is
     * the sum of both. A newer version on either feed beats UpToDate or an error on the other
     * feed.
     */
    fun checkForUpdateSync(currentVersionName: String): UpdateCheckResult {
        val primaryResult = queryReleasesSync(primaryReleasesUrl, currentVersionName)
        val fallbackResult = queryReleasesSync(fallbackReleasesUrl, currentVersionName)

        val primaryInfo = (primaryResult as? UpdateCheckResult.UpdateAvailable)?.info
        val fallbackInfo = (fallbackResult as? UpdateCheckResult.UpdateAvailable)?.info

        return when {
            primaryInfo != null && fallbackInfo != null -> {
                // Ties go to the fallback feed: primary 1.4.0 against fallback 1.4.0 makes
                // isNewerVersion false, so the fallback info is returned.
                if (isNewerVersion(primaryInfo.versionName, fallbackInfo.versionName)) {
                    UpdateCheckResult.UpdateAvailable(primaryInfo)
                } else {
                    UpdateCheckResult.UpdateAvailable(fallbackInfo)
                }
            }
            primaryInfo != null -> UpdateCheckResult.UpdateAvailable(primaryInfo)
            fallbackInfo != null -> UpdateCheckResult.UpdateAvailable(fallbackInfo)
            // UpToDate from one feed outranks an error from the other, so a 404 on the primary
            // plus a network error on the fallback still reports UpToDate.
            primaryResult is UpdateCheckResult.UpToDate || fallbackResult is UpdateCheckResult.UpToDate -> {
                UpdateCheckResult.UpToDate
            }
            else -> primaryResult
        }
    }

    /**
     * Errors from this path name the URL that failed. A 404 counts as having no releases, not as a
     * failure.
     */
    private fun queryReleasesSync(url: String, currentVersionName: String): UpdateCheckResult {
        val request = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/vnd.github.v3+json")
            .addHeader("User-Agent", "ServerControlApp")
            .get()
            .build()

        return try {
            okHttpClient.newCall(request).execute().use { response ->
                when {
                    response.code == 404 -> UpdateCheckResult.UpToDate
                    !response.isSuccessful -> UpdateCheckResult.Error("HTTP ${response.code}: Unable to check updates from $url")
                    else -> parseReleases(response.body?.string().orEmpty(), currentVersionName)
                }
            }
        } catch (e: Exception) {
            UpdateCheckResult.Error("Network error ($url): ${e.localizedMessage}")
        }
    }

    /**
     * The fallback request is only enqueued inside the primary's completion, so the two requests
     * never overlap. The merged result reaches the callback through runOnMain, while both
     * intermediate results arrive on OkHttp threads.
     */
    fun checkForUpdate(currentVersionName: String, callback: (UpdateCheckResult) -> Unit) {
        queryReleasesAsync(primaryReleasesUrl, currentVersionName) { primaryResult ->
            queryReleasesAsync(fallbackReleasesUrl, currentVersionName) { fallbackResult ->
                // Find the highest available version from both primary and fallback API endpoints
                val primaryInfo = (primaryResult as? UpdateCheckResult.UpdateAvailable)?.info
                val fallbackInfo = (fallbackResult as? UpdateCheckResult.UpdateAvailable)?.info

                val finalResult = when {
                    primaryInfo != null && fallbackInfo != null -> {
                        // Both available, return the higher version
                        if (isNewerVersion(primaryInfo.versionName, fallbackInfo.versionName)) {
                            UpdateCheckResult.UpdateAvailable(primaryInfo)
                        } else {
                            UpdateCheckResult.UpdateAvailable(fallbackInfo)
                        }
                    }
                    primaryInfo != null -> UpdateCheckResult.UpdateAvailable(primaryInfo)
                    fallbackInfo != null -> UpdateCheckResult.UpdateAvailable(fallbackInfo)
                    primaryResult is UpdateCheckResult.UpToDate || fallbackResult is UpdateCheckResult.UpToDate -> {
                        UpdateCheckResult.UpToDate
                    }
                    // When neither feed has an update and neither is UpToDate, the primary's error
                    // is reported in preference to the fallback's result.
                    primaryResult is UpdateCheckResult.Error -> {
                        primaryResult
                    }
                    else -> fallbackResult
                }

                runOnMain { callback(finalResult) }
            }
        }
    }

    private fun queryReleasesAsync(url: String, currentVersionName: String, onComplete: (UpdateCheckResult) -> Unit) {
        val request = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/vnd.github.v3+json")
            .addHeader("User-Agent", "ServerControlApp")
            .get()
            .build()

        // Unlike the sync path, the error messages here do not include the URL.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onComplete(UpdateCheckResult.Error("Network error: ${e.localizedMessage}"))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    when {
                        it.code == 404 -> onComplete(UpdateCheckResult.UpToDate)
                        !it.isSuccessful -> onComplete(UpdateCheckResult.Error("HTTP ${it.code}: Unable to check updates"))
                        else -> onComplete(parseReleases(it.body?.string().orEmpty(), currentVersionName))
                    }
                }
            }
        })
    }

    /**
     * Accepts either a JSON array of releases or a single release object, which is wrapped into a
     * one-element array. Any other JSON gives an empty list and so UpToDate.
     */
    private fun parseReleases(body: String, currentVersionName: String): UpdateCheckResult {
        return try {
            val rootElement = JsonParser.parseString(body)
            val releases = when {
                rootElement.isJsonArray -> rootElement.asJsonArray
                rootElement.isJsonObject -> JsonArray().apply { add(rootElement.asJsonObject) }
                else -> JsonArray()
            }

            var best: ReleaseInfo? = null
            for (element in releases) {
                if (!element.isJsonObject) continue
                val obj = element.asJsonObject

                // Only drafts are skipped, so releases flagged as prereleases still count as
                // candidates.
                if (obj.has("draft") && obj["draft"].asBoolean) continue

                val tag = obj["tag_name"]?.asString.orEmpty()
                // A tag such as "v1.10.0" becomes version "1.10.0". The title falls back to the
                // raw tag when the name is missing or blank.
                val version = tag.removePrefix("v").removePrefix("V").trim()
                val title = obj["name"]?.asString.takeUnless { it.isNullOrBlank() } ?: tag
                val releaseNotes = obj["body"]?.asString.orEmpty()

                val assets = obj.getAsJsonArray("assets")
                // Only the first asset whose name ends in .apk, in any letter case, is used for
                // each release.
                val apkAsset = assets
                    ?.asSequence()
                    ?.map { it.asJsonObject }
                    ?.firstOrNull { (it["name"]?.asString ?: "").endsWith(".apk", ignoreCase = true) }

                val apkName = apkAsset?.get("name")?.asString ?: "app-release.apk"
                val downloadUrl = apkAsset?.get("browser_download_url")?.asString
                val assetApiUrl = apkAsset?.get("url")?.asString
                // A missing size becomes 0, which the download code treats as unknown length.
                val apkSize = apkAsset?.get("size")?.asLong ?: 0L

                // Releases without a browser download URL are dropped entirely, even if they carry
                // an asset API URL.
                if (downloadUrl.isNullOrBlank()) continue

                val candidate = ReleaseInfo(
                    tagName = tag,
                    versionName = version,
                    title = title,
                    changelog = releaseNotes,
                    downloadUrl = downloadUrl,
                    assetApiUrl = assetApiUrl,
                    assetName = apkName,
                    sizeBytes = apkSize
                )

                // A candidate replaces the current best only if it is strictly newer, so among
                // equal versions the first one in feed order wins.
                if (best == null || isNewerVersion(candidate.versionName, best.versionName)) {
                    best = candidate
                }
            }

            // A feed with no usable release reports UpToDate rather than an error.
            if (best == null) return UpdateCheckResult.UpToDate

            val currentClean = currentVersionName.removePrefix("v").removePrefix("V").trim()
            // Example: best "1.10.0" against current "v1.9.2", which is cleaned to "1.9.2". At the
            // second segment 10 > 9, so an update is reported.
            if (isNewerVersion(best.versionName, currentClean)) {
                UpdateCheckResult.UpdateAvailable(best)
            } else {
                UpdateCheckResult.UpToDate
            }

        } catch (e: Exception) {
            // Malformed JSON, and fields of the wrong JSON type (for example a non-boolean
            // "draft"), end up here as an Error.
            UpdateCheckResult.Error("Failed to parse update info: ${e.message}")
        }
    }

    /**
     * Starts the APK download; the initial state is reported right away.
     */
    fun downloadApk(
        downloadUrl: String,
        assetApiUrl: String? = null,
        expectedSizeBytes: Long = 0L,
        onProgress: (DownloadState) -> Unit
    ): Call {
        // The returned Call belongs to this first attempt. Cancelling it silences that attempt's
        // callbacks.
        return startDownloadCall(downloadUrl, assetApiUrl, expectedSizeBytes, isFallback = false, onProgress)
    }

    /**
     * isFallback caps retries at one hop, because the retry passes a null fallbackUrl. The retry
     * sends Accept: application/octet-stream, which the GitHub asset API URL needs in order to
     * return the file bytes rather than JSON metadata.
     */
    private fun startDownloadCall(
        url: String,
        fallbackUrl: String?,
        expectedSizeBytes: Long,
        isFallback: Boolean,
        onProgress: (DownloadState) -> Unit
    ): Call {
        // Report the initial state before the request starts
        runOnMain {
            // This 0% state is posted before the request is enqueued, and it carries the expected
            // size from the release metadata.
            onProgress(DownloadState.Downloading(0, 0L, expectedSizeBytes))
        }

        val requestBuilder = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "ServerControlApp")
            .addHeader("Accept-Encoding", "identity") // Ask for the body uncompressed

        if (isFallback) {
            requestBuilder.addHeader("Accept", "application/octet-stream")
        }

        val request = requestBuilder.get().build()
        val call = okHttpClient.newCall(request)

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call reports no Failed state; progress updates simply stop.
                if (call.isCanceled()) return

                // Network failures and non-2xx responses both switch to the asset API URL when one
                // exists and this attempt is not already the retry.
                if (!isFallback && !fallbackUrl.isNullOrBlank()) {
                    startDownloadCall(fallbackUrl, null, expectedSizeBytes, true, onProgress)
                    return
                }

                runOnMain { onProgress(DownloadState.Failed("Download failed: ${e.localizedMessage}")) }
            }

            override fun onResponse(call: Call, response: Response) {
                if (call.isCanceled()) return

                if (!response.isSuccessful) {
                    response.close()
                    if (!isFallback && !fallbackUrl.isNullOrBlank()) {
                        startDownloadCall(fallbackUrl, null, expectedSizeBytes, true, onProgress)
                        return
                    }
                    runOnMain { onProgress(DownloadState.Failed("Server returned HTTP ${response.code}")) }
                    return
                }

                val body = response.body
                if (body == null) {
                    response.close()
                    runOnMain { onProgress(DownloadState.Failed("Response body was empty")) }
                    return
                }

                // Every download writes the same path, and any earlier file is deleted first, so
                // two downloads at once would write the same file.
                val dir = File(context.cacheDir, "updates").apply { if (!exists()) mkdirs() }
                val apkFile = File(dir, "update.apk")
                if (apkFile.exists()) apkFile.delete()

                try {
                    // contentLength() is -1 when unknown, and then the release's size is used. If
                    // that is also 0, percent stays 0 but the byte counts still advance.
                    val contentLength = body.contentLength().takeIf { it > 0L } ?: expectedSizeBytes

                    body.byteStream().buffered(65536).use { input ->
                        apkFile.outputStream().buffered(65536).use { output ->
                            val buffer = ByteArray(65536)
                            var downloadedBytes = 0L
                            var read: Int
                            var lastPercent = -1
                            var lastProgressTime = 0L

                            while (input.read(buffer).also { read = it } != -1) {
                                // Returning here closes both streams through use, and the finally
                                // block closes the response. The partial file is left on disk and
                                // no state is reported.
                                if (call.isCanceled()) return

                                output.write(buffer, 0, read)
                                downloadedBytes += read

                                // Example: 1,250,000 of 5,000,000 bytes gives 25. coerceIn caps
                                // the value at 100 if the server sends more bytes than it
                                // declared.
                                val percent = if (contentLength > 0L) {
                                    ((downloadedBytes * 100) / contentLength).toInt().coerceIn(0, 100)
                                } else 0

                                val currentTime = System.currentTimeMillis()
                                // Report when the percentage changes or at least 100 ms have passed
                                if (percent != lastPercent || currentTime - lastProgressTime >= 100L) {
                                    lastPercent = percent
                                    lastProgressTime = currentTime

                                    val progress = DownloadState.Downloading(percent, downloadedBytes, contentLength)
                                    runOnMain {
                                        onProgress(progress)
                                    }
                                }
                            }
                            output.flush()
                        }
                    }

                    // Success only requires a non-empty file. The length is not compared with
                    // contentLength.
                    if (apkFile.exists() && apkFile.length() > 0L) {
                        runOnMain { onProgress(DownloadState.Completed(apkFile)) }
                    } else {
                        runOnMain { onProgress(DownloadState.Failed("Downloaded file was empty")) }
                    }

                } catch (e: Exception) {
                    // Stream errors caused by cancellation are not reported as failures.
                    if (!call.isCanceled()) {
                        runOnMain { onProgress(DownloadState.Failed("File write failed: ${e.localizedMessage}")) }
                    }
                } finally {
                    response.close()
                }
            }
        })

        return call
    }

    /**
     * Returns silently if the file is missing. On Android O and later, without the
     * install-unknown-apps permission, it opens that settings screen and returns without
     * installing, so the caller has to invoke it again after the user grants access.
     */
    fun installApk(apkFile: File) {
        if (!apkFile.exists()) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.packageManager.canRequestPackageInstalls()) {
                val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(settingsIntent)
                return
            }
        }

        var session: PackageInstaller.Session? = null
        try {
            val packageInstaller = context.packageManager.packageInstaller
            // A full-install session bound to this app's own package name. On Android S and later
            // it also asks that no user confirmation be required.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }

            val sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)

            // The whole APK is written as a single entry named "package". fsync makes sure the
            // bytes are persisted before commit reads them.
            apkFile.inputStream().use { input ->
                session.openWrite("package", 0, apkFile.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }

            // From Android S a mutability flag is mandatory. FLAG_MUTABLE lets the installer add
            // its status extras to the broadcast.
            val intentSenderFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val callbackIntent = Intent(context, InstallStatusReceiver::class.java)
            // Using sessionId as the request code gives each session its own PendingIntent,
            // instead of FLAG_UPDATE_CURRENT overwriting a shared one.
            val intentSender = PendingIntent.getBroadcast(context, sessionId, callbackIntent, intentSenderFlags).intentSender

            // commit returns at once. The install outcome arrives later as a broadcast to
            // InstallStatusReceiver.
            session.commit(intentSender)
            session.close()

        } catch (e: Exception) {
            // Any failure during session setup, writing or commit abandons the session and falls
            // back to the interactive installer.
            session?.abandon()
            fallbackInstall(apkFile)
        }
    }

    /**
     * getUriForFile throws unless a FileProvider is declared under this authority with paths
     * covering the cache "updates" directory. That failure, like a failed startActivity, ends in
     * the Toast.
     */
    private fun fallbackInstall(apkFile: File) {
        try {
            val providerAuthority = "${context.packageName}.fileprovider"
            val apkUri = FileProvider.getUriForFile(context, providerAuthority, apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "Update failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Drops everything from the first "-", splits the rest on dots and compares segment by
         * segment, treating missing segments as 0. Segments that aren't integers are dropped, so
         * later segments shift left. Examples: "1.2.10" vs "1.2.9" is true, "1.2" vs "1.2.0" is
         * false, and "2.0-beta" vs "2.0" is false.
         */
        fun isNewerVersion(remote: String, local: String): Boolean {
            val remoteClean = remote.split("-")[0]
            val localClean = local.split("-")[0]
            val remoteParts = remoteClean.split(".").mapNotNull { it.toIntOrNull() }
            val localParts = localClean.split(".").mapNotNull { it.toIntOrNull() }
            val maxLen = max(remoteParts.size, localParts.size)

            for (i in 0 until maxLen) {
                val r = remoteParts.getOrElse(i) { 0 }
                val l = localParts.getOrElse(i) { 0 }
                if (r > l) return true
                if (r < l) return false
            }
            // Equal versions return false, which is why the merge and selection code favour the
            // fallback feed and the earlier release on ties.
            return false
        }
    }
}
