/*
 * Drives MainActivity under Robolectric against a MockWebServer, whose requests FakeServers
 * answers and records, with one stored device named Lab Box. Each test launches the activity,
 * waits for that device's page and clicks through the UI. It then checks the requests seen and
 * what DeviceRepository or the trigger history now hold.
 */
package com.telvivik.trigger

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.TriggerHistoryRepository
import com.telvivik.trigger.network.TriggerAction
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device pages in MainActivity: power actions, add, edit, delete and sync. */
@RunWith(RobolectricTestRunner::class)
class DevicePagesTest {
    /**
     * Empty because ActivityScenario launches the activity itself; the rule is used only to find
     * and click nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val server = MockWebServer()
    private val servers = TestSupport.FakeServers()
    private lateinit var repository: DeviceRepository

    /**
     * The dispatcher is set before start. The device is stored only afterwards, from the started
     * server.
     */
    @Before fun setUp() {
        server.dispatcher = servers
        server.start()
        TestSupport.initWorkManager()
        repository = TestSupport.store(TestSupport.device(server))
    }

    @After fun tearDown() = server.shutdown()

    /**
     * use closes the activity after the block. Asserting Lab Box first makes each test start on a
     * rendered device page.
     */
    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        rule.onNodeWithText("Lab Box").assertExists()
        block()
    }

    /**
     * Mixed key spellings check that R2 aliases are accepted. The health entry points at /status,
     * so polling reaches the same fake.
     */
    private fun r2(prefix: String) = """{"Power_On": "${server.url("/$prefix-on")}", "power-off": "${server.url("/$prefix-off")}",
        "RESTART": "${server.url("/$prefix-reboot")}", "health": "${server.url("/status")}"}"""

    /**
     * Biometrics are off so the click triggers at once. The history log is polled because it
     * appears asynchronously, and the failure message lists the paths seen.
     */
    @Test fun shutdownReachesServerAndLandsInHistory() = launch {
        AppSettings(TestSupport.context).isBiometricEnabled = false
        rule.onNodeWithText("Shutdown").performScrollTo().performClick()
        assertTrue(servers.paths().toString(), TestSupport.waitUntil { TriggerHistoryRepository(TestSupport.context).getLogs().isNotEmpty() })
        val request = servers.requests.first { it.path == "/off" }
        assertEquals("POST", request.method)
        assertEquals("s3cret", request.getHeader("X-Secret-Key"))
        assertEquals("""{"node":"node1"}""", request.body.readUtf8())
        val log = TriggerHistoryRepository(TestSupport.context).getLogs().single()
        assertEquals(TriggerAction.POWER_OFF to true, log.action to log.isSuccess)
    }

    /**
     * The first Save, with an empty name, must be refused before any field is filled.
     */
    @Test fun addedDeviceWithFetchedEndpointsBecomesAPage() = launch {
        servers.r2Body = r2("new")
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Save Device").performScrollTo().performClick()
        rule.onNodeWithText("Enter a device name").assertExists()
        rule.onNodeWithText("Name").performTextInput("Garage NAS")
        rule.onNodeWithText("Node").performTextInput("nas")
        rule.onNodeWithText("R2 config URL").performTextInput(server.url("/r2.json").toString())
        rule.onNodeWithText("Fetch Endpoints").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Endpoints fetched").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Save Device").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Garage NAS").fetchSemanticsNodes().isNotEmpty() }
        val added = repository.getDevices().single { it.name == "Garage NAS" }
        assertEquals(server.url("/new-on").toString() to server.url("/new-reboot").toString(), added.powerOnUrl to added.rebootUrl)
    }

    @Test fun editChangesStoredDevice() = launch {
        rule.onNodeWithContentDescription("Device menu").performClick()
        rule.onNodeWithText("Edit").performClick()
        // Index 0 is used because onNodeWithText fails when more than one node matches.
        rule.onAllNodesWithText("Name")[0].performTextReplacement("Attic Box")
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
        assertEquals("Attic Box", repository.getDevices().single().name)
        rule.onNodeWithText("Attic Box").assertExists()
    }

    @Test fun deleteAfterConfirmationRemovesDevice() = launch {
        rule.onNodeWithContentDescription("Device menu").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete Lab Box?").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()
        assertTrue(repository.getDevices().isEmpty())
        // With the only device gone, the summary reads 0/0 online.
        rule.onNodeWithText("0/0 online").assertExists()
    }

    @Test fun syncUpdatesEndpointsFromR2() = launch {
        // Only the status URL gets the query, so the last wait can tell the synced endpoint apart
        // from the original /status.
        servers.r2Body = r2("synced").replace("/status", "/status?synced")
        rule.onNodeWithContentDescription("Device menu").performClick()
        rule.onNodeWithText("Sync").performClick()
        assertTrue(TestSupport.waitUntil { repository.getDevices().single().powerOffUrl == server.url("/synced-off").toString() })
        // Polling moves to the synced status endpoint
        rule.waitUntil(5_000) { "/status?synced" in servers.paths() }
    }
}
