/*
 * Starts MainActivity under Robolectric against a MockWebServer whose /status always reports the
 * device online. The first test covers the first-run path: one default device is seeded, and a
 * crash text left in preferences is logged once and then removed. After the device is deleted, a
 * later launch must not seed it again. The second test covers the stored-device path: it checks
 * the online count and that recreating the activity keeps the same uncaught-exception handler.
 */
package com.telvivik.trigger

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.SharedPrefsStorage
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLog
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = MockWebServer()

    @Before fun setUp() {
        // Only /status answers, with online true; every other path gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/status" -> MockResponse().setBody("""{"online": true, "ip": "127.0.0.1", "uptime": "3h"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        TestSupport.initWorkManager()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * No device is stored and the seeded flag is not set, so this launch takes the first-run path
     * that adds the default device named "Server".
     */
    @Test fun firstRunSeedsOneDefaultDeviceLaterRunsKeepListAndLastCrashIsLogged() {
        val prefs = TestSupport.context.getSharedPreferences("app_settings_prefs", android.content.Context.MODE_PRIVATE)
        // The crash text is written synchronously with commit so it is on disk before the activity
        // starts and reads it.
        prefs.edit().putString("last_crash_log", "IllegalStateException: boom").commit()
        val repository = DeviceRepository(SharedPrefsStorage(TestSupport.context))
        ActivityScenario.launch(MainActivity::class.java).use { rule.onNodeWithText("Server Terminal").assertExists() }
        assertEquals(listOf("Server"), repository.getDevices().map { it.name })
        assertTrue(ShadowLog.getLogsForTag("CrashReport").single().msg.contains("boom"))
        assertFalse(prefs.contains("last_crash_log"))
        // Deleting the only device leaves the list empty, so the second launch must show "0/0
        // online" and add nothing back.
        repository.deleteDevice(repository.getDevices().single().id)
        ActivityScenario.launch(MainActivity::class.java).use { rule.onNodeWithText("0/0 online").assertExists() }
        assertTrue(repository.getDevices().isEmpty())
    }

    @Test fun startShowsStoredDeviceAndOnlineCount() {
        val device = TestSupport.device(server)
        TestSupport.store(device)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Server Terminal").assertExists()
            // The status request runs asynchronously, so the count is polled for up to 10 s rather
            // than asserted at once.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("1/1 online").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Lab Box").assertExists()
            // A later start keeps the stored list as it is
            assertEquals(listOf(device.id), DeviceRepository(SharedPrefsStorage(TestSupport.context)).getDevices().map { it.id })
            // Recreating the activity keeps the one crash handler
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            it.recreate()
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
        }
    }
}
