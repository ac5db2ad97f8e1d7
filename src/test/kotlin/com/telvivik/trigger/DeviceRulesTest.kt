/*
 * Tests the rules beneath the UI directly: TriggerClient's status parsing, R2ConfigParser's
 * aliases and failures, and DeviceRepository.updateEndpoints. It also covers the history cap and
 * the power-on worker's polling and notification. Server cases use a MockWebServer with either
 * queued responses or the FakeServers dispatcher.
 */
package com.telvivik.trigger

import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.data.parser.R2ConfigParser
import com.telvivik.trigger.data.repository.TriggerHistoryRepository
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.network.TriggerClient
import com.telvivik.trigger.worker.ActionTriggerWorker
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.NotificationManager
import android.content.Context

/** The rules the device jobs rest on: status parsing, R2 parsing, endpoint updates, history, polling. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {

    @Test fun statusIsParsedFromJsonNodesMapAndPlainBodies() {
        MockWebServer().use { server ->
            val device = TestSupport.device(server)
            val client = TriggerClient()
            // Queues one response and then checks status synchronously, so each call consumes
            // exactly the response it queued.
            fun status(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body)).let { client.checkStatusSync(device) }

            // Surrounding spaces and mixed case still count as online, and on_since_duration ends
            // up as uptime.
            val json = status("""{"status": " Online ", "ip": "10.0.0.5", "on_since_duration": "2h", "last_active_ago": "1m"}""")
            assertTrue(json.isOnline)
            assertEquals(listOf("10.0.0.5", "2h", "1m"), listOf(json.ip, json.uptime, json.lastActiveAgo))
            assertFalse(status("""{"online": false}""").isOnline)
            // The device's node is picked from a "nodes" map, case-insensitively
            val nodes = status("""{"nodes": {"other": {"online": false}, "NODE1": {"online": true}}}""")
            assertTrue(nodes.isOnline && nodes.isReachable)
            // A nodes map without the device's node gives the status text UNKNOWN NODE.
            assertEquals("UNKNOWN NODE", status("""{"nodes": {"other": {"online": true}}}""").statusText)
            assertTrue(status("ONLINE").isOnline)
            val plainOffline = status("OFFLINE")
            // A plain OFFLINE body means the server answered, so the device is offline but still
            // reachable.
            assertFalse(plainOffline.isOnline)
            assertTrue(plainOffline.isReachable)
            // An HTTP error code makes the device unreachable whatever the body says.
            assertFalse(status("down", 503).isReachable)
            // Malformed JSON reports ERROR rather than being read as a plain body.
            assertEquals("ERROR", status("{not json").statusText)
        }
        // A status URL of a single space counts as blank and gives NO STATUS URL; no response is
        // queued for this call.
        assertEquals("NO STATUS URL", TriggerClient().checkStatusSync(TestSupport.device(MockWebServer()).copy(statusUrl = " ")).statusText)
    }

    @Test fun r2ConfigParserTakesAliasesAndFailsOnMissingKeys() {
        // Alias keys in any case and with - or _ are accepted: ON, shut-down and Re_Set fill on,
        // off and reboot.
        val parsed = R2ConfigParser.parse("""{"ON": "a", "shut-down": "b", "Re_Set": "c", "Ping": "d", "pulse": "e", "pulse_key": "f"}""").getOrThrow()
        assertEquals(listOf("a", "b", "c", "d", "e", "f"), with(parsed) { listOf(powerOn, powerOff, reboot, status, syspulse, syspulseSecret) })
        // Status is optional and becomes an empty string. Reboot is required, and the failure
        // message names it.
        assertEquals("", R2ConfigParser.parse("""{"on": "a", "off": "b", "reboot": "c"}""").getOrThrow().status)
        assertTrue(R2ConfigParser.parse("""{"on": "a", "off": "b"}""").exceptionOrNull()!!.message!!.contains("reboot"))
        // A non-string value or a top-level array fails instead of being coerced.
        assertTrue(R2ConfigParser.parse("""{"on": 1, "off": "b", "reboot": "c"}""").isFailure)
        assertTrue(R2ConfigParser.parse("[1]").isFailure)
    }

    @Test fun updateEndpointsKeepsOldOptionalValuesWhenBlank() {
        val device = TestSupport.device(MockWebServer())
        val repository = TestSupport.store(device)
        // Blank optional values leave the stored status URL, SysPulse URL and SysPulse secret
        // unchanged.
        assertTrue(repository.updateEndpoints(device.id, "http://a/on", "http://a/off", "http://a/reboot", "", "", ""))
        val updated = repository.getDevices().single()
        assertEquals("http://a/on", updated.powerOnUrl)
        assertEquals(listOf(device.statusUrl, device.syspulseUrl, device.syspulseSecretKey), listOf(updated.statusUrl, updated.syspulseUrl, updated.syspulseSecretKey))
        // Repeating the same three URLs returns false, and so does an unknown device id.
        assertFalse(repository.updateEndpoints(device.id, "http://a/on", "http://a/off", "http://a/reboot"))
        assertFalse(repository.updateEndpoints("unknown", "x", "y", "z"))
    }

    @Test fun historyKeepsNewest500() {
        val history = TriggerHistoryRepository(TestSupport.context)
        // Writes 501 entries with rising timestamps. The cap drops the oldest, #0, and getLogs
        // lists the newest first.
        repeat(501) { i ->
            history.addLog(TriggerLog(timestamp = 1_000L + i, deviceId = "d", deviceName = "D", node = "n", action = TriggerAction.REBOOT, isSuccess = true, statusCode = 200, message = "#$i"))
        }
        val logs = history.getLogs()
        assertEquals(500, logs.size)
        assertEquals("#500" to "#1", logs.first().message to logs.last().message)
    }

    /**
     * The fake status server starts offline. The test waits for the worker's single notification,
     * then checks that both endpoints were hit and that the last status was stored as online.
     */
    @Test fun powerOnPollsUntilOnlineThenNotifies() {
        MockWebServer().use { server ->
            val servers = TestSupport.FakeServers().apply { online = false }
            server.dispatcher = servers
            TestSupport.initWorkManager()
            val device = TestSupport.store(TestSupport.device(server)).getDevices().single()
            ActionTriggerWorker.enqueue(TestSupport.context, device.id, TriggerAction.POWER_ON, "Test")
            val notifications = shadowOf(TestSupport.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            assertTrue(TestSupport.waitUntil { notifications.allNotifications.isNotEmpty() })
            assertEquals("✅ Server Online", shadowOf(notifications.allNotifications.single()).contentTitle)
            assertTrue(servers.paths().containsAll(listOf("/on", "/status")))
            assertEquals(true, com.telvivik.trigger.data.repository.AppSettings(TestSupport.context).getLastStatus(device.id))
        }
    }
}
