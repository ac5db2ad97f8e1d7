/*
 * Holds the helpers the Robolectric tests share. It sets up a synchronous test WorkManager and
 * builds DeviceConfig objects whose endpoint URLs all point at one MockWebServer. store saves
 * devices and first sets the seeded flag so MainActivity adds no default device. waitUntil pumps
 * the main looper and marks enqueued work's constraints met until a condition holds. FakeServers
 * is a dispatcher that answers the device endpoints and keeps an online flag that the power calls
 * flip.
 */
package com.telvivik.trigger

import android.content.Context
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.SharedPrefsStorage
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.shadows.ShadowLooper

/** Shared setup: a test WorkManager, and devices whose URLs all point at a local MockWebServer. */
object TestSupport {
    /**
     * A getter, so every use fetches the application of the current test run.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun initWorkManager() {
        // SynchronousExecutor runs each work on the thread that starts it, so results are visible
        // as soon as the driver releases it.
        val config = Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, config)
    }

    /**
     * Every endpoint is a path on the same server, so one dispatcher answers all of them. Only
     * name and node vary, which lets a second device be stored.
     */
    fun device(server: MockWebServer, name: String = "Lab Box", node: String = "node1") = DeviceConfig(
        name = name,
        node = node,
        secretKey = "s3cret",
        r2Url = server.url("/r2.json").toString(),
        powerOnUrl = server.url("/on").toString(),
        powerOffUrl = server.url("/off").toString(),
        rebootUrl = server.url("/reboot").toString(),
        statusUrl = server.url("/status").toString(),
        syspulseUrl = server.url("/pulse").toString(),
        syspulseSecretKey = "pulse"
    )

    /** Stores the devices and marks the default device as already seeded. */
    fun store(vararg devices: DeviceConfig): DeviceRepository {
        // The flag is committed before the repository is built, so a later MainActivity launch
        // does not add the default "Server" device next to these.
        context.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("has_seeded_default_device", true).commit()
        val repository = DeviceRepository(SharedPrefsStorage(context))
        devices.forEach { repository.addDevice(it) }
        return repository
    }

    /**
     * Runs the main looper until the condition holds or 10 s pass, meeting the constraints of any
     * work that waits for them (the host reports no validated network).
     */
    fun waitUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        // Without an initialized WorkManager, only the looper is pumped. The driver may also be
        // null, in which case no constraints are touched.
        val workManager = if (androidx.work.WorkManager.isInitialized()) androidx.work.WorkManager.getInstance(context) else null
        val driver = WorkManagerTestInitHelper.getTestDriver(context)
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            // On each pass, every ENQUEUED work is marked as having its constraints met, so work
            // held back for network can run.
            workManager?.getWorkInfos(androidx.work.WorkQuery.fromStates(androidx.work.WorkInfo.State.ENQUEUED))?.get()
                ?.forEach { driver?.setAllConstraintsMet(it.id) }
            if (condition()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline catches a condition that turned true during the final
        // sleep.
        return condition()
    }

    /** Device servers on one MockWebServer: power calls switch [online]; /status reports it as JSON. */
    class FakeServers : Dispatcher() {
        /**
         * Volatile, because the dispatcher thread writes these values while the test thread sets
         * and reads them.
         */
        @Volatile var online = true
        @Volatile var r2Body = "{}"
        val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

        override fun dispatch(request: RecordedRequest): MockResponse {
            requests.add(request)
            // The query string is stripped before matching, so "/status?x=1" still hits the
            // /status branch.
            val path = request.path.orEmpty().substringBefore("?")
            return when (path) {
                "/status" -> MockResponse().setBody("""{"online": $online, "ip": "127.0.0.1", "uptime": "3h"}""")
                "/on" -> MockResponse().setBody("on").also { online = true }
                "/off" -> MockResponse().setBody("off").also { online = false }
                "/reboot" -> MockResponse().setBody("reboot")
                "/r2.json" -> MockResponse().setBody(r2Body)
                else -> MockResponse().setResponseCode(404)
            }
        }

        /**
         * The paths are returned with their query strings, unlike the match in dispatch.
         */
        fun paths() = requests.map { it.path.orEmpty() }
    }
}
