/*
 * Tests the settings screen's three switches and the ServerMonitorWorker, with FakeServers
 * standing in for the device. The first test clicks the switches in MainActivity and reads
 * AppSettings and the state of both periodic works after each change. The second test runs the
 * worker directly, changing the server's answers between runs, to check when the stored status and
 * a notification change.
 */
package com.telvivik.trigger

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.worker.AppUpdateWorker
import com.telvivik.trigger.worker.ServerMonitorWorker
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = MockWebServer()
    private val servers = TestSupport.FakeServers()
    /**
     * The getter re-reads the notification manager's shadow on every access rather than holding
     * one.
     */
    private val notifications get() = shadowOf(TestSupport.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun setUp() {
        server.dispatcher = servers
        server.start()
        TestSupport.initWorkManager()
        shadowOf(TestSupport.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Returns the state of the newest entry under the unique work name. last() throws if the name
     * has no work at all.
     */
    private fun state(name: String) = WorkManager.getInstance(TestSupport.context).getWorkInfosForUniqueWork(name).get().last().state

    @Test fun switchesPersistAndMonitorSchedulesOrCancelsBothWorks() {
        TestSupport.store(TestSupport.device(server))
        ActivityScenario.launch(MainActivity::class.java).use {
            val settings = AppSettings(TestSupport.context)
            // Launching with a stored device is expected to have already scheduled the monitor
            // work.
            assertEquals(WorkInfo.State.ENQUEUED, state(ServerMonitorWorker.WORK_NAME))
            rule.onNodeWithText("⚙️").performClick()
            // The switches are taken by position. The assertions below tie index 0 to app
            // biometrics, which starts on; index 1 to widget biometrics, which starts off; and
            // index 2 to background monitoring, which starts on.
            val switches = rule.onAllNodes(isToggleable())
            switches[0].performClick()
            switches[1].performClick()
            switches[2].performClick()
            assertFalse(settings.isBiometricEnabled)
            assertTrue(settings.isWidgetBiometricEnabled)
            assertFalse(settings.isBackgroundMonitoringEnabled)
            // Turning monitoring off is expected to cancel both the monitor and the update work.
            // Turning it back on below enqueues both again.
            assertEquals(listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED), listOf(state(ServerMonitorWorker.WORK_NAME), state(AppUpdateWorker.WORK_NAME)))
            switches[2].performClick()
            assertTrue(settings.isBackgroundMonitoringEnabled)
            assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), listOf(state(ServerMonitorWorker.WORK_NAME), state(AppUpdateWorker.WORK_NAME)))

            rule.onNodeWithText("Send Test Notification").performClick()
            // Exactly one notification is expected, the test one, since nothing else has posted.
            assertEquals(1, notifications.allNotifications.size)
        }
    }

    /**
     * Three runs of the worker. The first stores online true without a notice. The second gets 503
     * and leaves the stored status unchanged. The third sees offline, stores false and posts one
     * offline notice.
     */
    @Test fun monitorNotifiesOnlyOnConfirmedChange() = runBlocking {
        val device = TestSupport.store(TestSupport.device(server)).getDevices().single()
        val settings = AppSettings(TestSupport.context)
        // TestListenableWorkerBuilder calls doWork directly, so no scheduling or constraints are
        // involved.
        suspend fun run() = TestListenableWorkerBuilder<ServerMonitorWorker>(TestSupport.context).build().doWork()

        run() // first sight: stored, no notice
        assertEquals(true, settings.getLastStatus(device.id))
        assertTrue(notifications.allNotifications.isEmpty())

        // Every path now answers 503, so the device cannot be reached at all.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().setResponseCode(503).setBody("down")
        }
        run() // unreachable: nothing stored
        assertEquals(true, settings.getLastStatus(device.id))

        servers.online = false
        server.dispatcher = servers
        run()
        assertEquals(false, settings.getLastStatus(device.id))
        assertEquals("⚠️ Server Offline", shadowOf(notifications.allNotifications.single()).contentTitle)
    }
}
