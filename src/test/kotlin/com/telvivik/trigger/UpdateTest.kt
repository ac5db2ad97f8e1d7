/*
 * Tests update checks, the download dialog and the update worker against release feeds served by a
 * MockWebServer. The LocalFeeds shadow rewrites UpdateManager's four-argument constructor to point
 * its primary and fallback feeds at /primary and /fallback on that server. Each test sets those
 * feed bodies in the feeds map, where the text "404" gives an error response. release builds one
 * release entry whose asset downloads the apk bytes from /app.apk. Every check treats 1.3.3 as the
 * installed version; the worker test also sets the package's versionName.
 */
package com.telvivik.trigger

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.testing.TestListenableWorkerBuilder
import com.telvivik.trigger.ui.components.UpdateDialog
import com.telvivik.trigger.update.DownloadState
import com.telvivik.trigger.update.UpdateCheckResult
import com.telvivik.trigger.update.UpdateManager
import com.telvivik.trigger.worker.AppUpdateWorker
import com.telvivik.trigger.worker.ServerMonitorWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * instrumentedPackages makes Robolectric instrument the app's own update package, which the
 * LocalFeeds shadow needs to take effect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateTest.LocalFeeds::class], instrumentedPackages = ["com.telvivik.trigger.update"])
class UpdateTest {
    @get:Rule val rule = createComposeRule()
    private val server = MockWebServer()
    private val feeds = mutableMapOf("/primary" to "[]", "/fallback" to "[]")
    /**
     * The apk is 300,000 bytes whose values wrap through the byte range. It is large enough that
     * the download reports progress between 1 and 99 percent.
     */
    private val apk = ByteArray(300_000) { it.toByte() }

    /** Points every UpdateManager the app builds at this test's feeds instead of its default hosts. */
    @Implements(UpdateManager::class)
    class LocalFeeds {
        /**
         * The UpdateManager being built, which the shadow's constructor initializes through the
         * real constructor.
         */
        @RealObject private lateinit var real: UpdateManager

        @Implementation
        fun __constructor__(context: Context, client: OkHttpClient, primary: String, fallback: String) {
            Shadow.invokeConstructor(UpdateManager::class.java, real, ClassParameter.from(Context::class.java, context),
                ClassParameter.from(OkHttpClient::class.java, client), ClassParameter.from(String::class.java, base!! + "/primary"),
                ClassParameter.from(String::class.java, base!! + "/fallback"))
        }

        /**
         * Kept in the companion object because Robolectric creates the shadow instance itself.
         * setUp fills it in before any UpdateManager is built.
         */
        companion object { var base: String? = null }
    }

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Feeds are looked up by their full path. A body of "404" becomes an error status
            // instead of a body.
            override fun dispatch(request: RecordedRequest) = when (val path = request.path.orEmpty()) {
                "/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                in feeds -> feeds[path]!!.let { if (it == "404") MockResponse().setResponseCode(404) else MockResponse().setBody(it) }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The trailing slash is trimmed so that base + "/primary" has a single slash.
        LocalFeeds.base = server.url("/").toString().trimEnd('/')
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Tags are "v"-prefixed and names read "Release <version>". The single asset is app.apk, or
     * notes.txt when apkAsset is false, and always points at the same download URL.
     */
    private fun release(version: String, draft: Boolean = false, apkAsset: Boolean = true) = """{"tag_name": "v$version", "name": "Release $version",
        "draft": $draft, "body": "notes", "assets": [{"name": "${if (apkAsset) "app.apk" else "notes.txt"}", "size": ${apk.size},
        "browser_download_url": "${server.url("/app.apk")}"}]}"""

    private fun check() = UpdateManager(TestSupport.context).checkForUpdateSync("1.3.3")

    /**
     * Three cases. A fallback with only 1.4.0 gives 1.4.0. Adding a primary with a draft 1.9.0, an
     * apk-less 1.8.0 and 1.5.1 gives 1.5.1, so drafts and releases without an apk are skipped and
     * the highest remaining release across both feeds wins. Finally, a primary answering 404 and a
     * fallback at 1.3.3, equal to the installed version, gives UpToDate.
     */
    @Test fun checkTakesHighestReleaseWithApkFromEitherFeed() {
        feeds["/fallback"] = "[${release("1.4.0")}]"
        assertEquals("1.4.0", (check() as UpdateCheckResult.UpdateAvailable).info.versionName)
        feeds["/primary"] = "[${release("1.9.0", draft = true)}, ${release("1.8.0", apkAsset = false)}, ${release("1.5.1")}]"
        assertEquals("1.5.1", (check() as UpdateCheckResult.UpdateAvailable).info.versionName)
        feeds["/primary"] = "404"
        feeds["/fallback"] = "[${release("1.3.3")}]"
        assertEquals(UpdateCheckResult.UpToDate, check())
    }

    @Test fun dialogDownloadsWithProgressThenHandsFileToInstall() {
        feeds["/primary"] = "[${release("1.4.0")}]"
        val manager = UpdateManager(TestSupport.context)
        val info = (manager.checkForUpdateSync("1.3.3") as UpdateCheckResult.UpdateAvailable).info
        // Each progress callback writes into Compose state, so the dialog recomposes. seen keeps
        // every state in order for the progress check.
        val state = mutableStateOf<DownloadState>(DownloadState.Idle)
        val seen = mutableListOf<DownloadState>()
        var installed: File? = null
        rule.setContent {
            UpdateDialog(info, "1.3.3", state.value, onDownload = {
                manager.downloadApk(info.downloadUrl, info.assetApiUrl, info.sizeBytes) { seen.add(it); state.value = it }
            }, onInstall = { installed = it }, onDismiss = {})
        }
        rule.onNodeWithText("v1.3.3").assertExists()
        rule.onNodeWithText("v1.4.0").assertExists()
        rule.onNodeWithText("Download").performClick()
        assertTrue(TestSupport.waitUntil { state.value is DownloadState.Completed })
        // At least one Downloading state must report progress strictly between 0 and 100, not just
        // start and finish.
        assertTrue(seen.any { it is DownloadState.Downloading && it.progressPercent in 1..99 })
        rule.onNodeWithText("Install").performClick()
        // The file handed to onInstall must hold all 300,000 bytes.
        assertEquals(apk.size.toLong(), installed!!.length())
    }

    /**
     * Two runs against 1.4.0 must post one notification in total. After 1.5.0 appears, only the
     * 1.5.0 title may be listed. Once the installed version is set to 1.6.0, a 1.5.5 feed must
     * change nothing.
     */
    @Test fun updateWorkerNotifiesOncePerVersion() = runBlocking {
        shadowOf(TestSupport.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(TestSupport.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        suspend fun run() = TestListenableWorkerBuilder<AppUpdateWorker>(TestSupport.context).build().doWork()
        feeds["/primary"] = "[${release("1.4.0")}]"
        run()
        run()
        assertEquals(1, notifications.allNotifications.size)
        feeds["/primary"] = "[${release("1.5.0")}]"
        run()
        assertEquals(listOf("🚀 Update Available: Release 1.5.0"), notifications.allNotifications.map { shadowOf(it).contentTitle.toString() })
        // Neither worker offers a release older than the installed one
        shadowOf(TestSupport.context.packageManager).getInternalMutablePackageInfo(TestSupport.context.packageName).versionName = "1.6.0"
        feeds["/primary"] = "[${release("1.5.5")}]"
        run()
        // A device is stored so the monitor worker has something to check during its run.
        TestSupport.store(TestSupport.device(server))
        TestListenableWorkerBuilder<ServerMonitorWorker>(TestSupport.context).build().doWork()
        assertEquals(listOf("🚀 Update Available: Release 1.5.0"), notifications.allNotifications.map { shadowOf(it).contentTitle.toString() })
    }
}
