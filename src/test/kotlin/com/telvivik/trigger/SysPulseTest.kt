/*
 * Tests SysPulseClient and DashboardScreen against a MockWebServer that mimics the SysPulse API
 * under /pulse. Any request without the X-Secret-Key header "pulse" gets 401. The service and
 * task-cancel endpoints record their POST bodies in posts. await turns the client's callback calls
 * into a Result by polling until the callback fires. The dashboard test replaces the biometric
 * gate with a lambda that records the prompt title and authorizes at once.
 */
package com.telvivik.trigger

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonParser
import com.telvivik.trigger.data.model.ServiceOperation
import com.telvivik.trigger.network.SysPulseClient
import com.telvivik.trigger.ui.screens.DashboardScreen
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SysPulseTest {
    @get:Rule val rule = createComposeRule()
    private val server = MockWebServer()
    /**
     * The dispatcher adds bodies on the server's thread while the test reads them, so a concurrent
     * list is used.
     */
    private val posts = java.util.concurrent.CopyOnWriteArrayList<String>()

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The key is checked before the path, so a wrong key gets 401 on every endpoint.
                if (request.getHeader("X-Secret-Key") != "pulse") return MockResponse().setResponseCode(401)
                return when (request.path) {
                    "/pulse/api/status" -> MockResponse().setBody(
                        """{"uptime": "5 days", "cpu": {"pct": 42.5, "cores": 8}, "ram": {"used_mb": 2048, "total_mb": 8192, "pct": 25},
                           "disk": [{"mount": "/data", "used_gb": 10, "total_gb": 100, "pct": 10}],
                           "services": [{"name": "nginx", "unit": "nginx.service", "active": true, "enabled": true},
                                        {"name": "jellyfin", "unit": "jellyfin.service", "active": false}]}""")
                    "/pulse/api/tasks" -> MockResponse().setBody(
                        """{"count": 1, "tasks": [{"task_id": "t1", "service_name": "nginx", "operation": "restart", "delay_seconds": 300}]}""")
                    "/pulse/api/service", "/pulse/api/tasks/cancel" -> MockResponse().setBody("""{"success": true, "message": "done"}""")
                        .also { posts.add(request.body.readUtf8()) }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * The callback stores its Result, and waitUntil idles the main looper for up to 10 s until it
     * arrives. If the callback never fires, the assertion fails before result!! is reached.
     */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        call { result = it }
        assertTrue(TestSupport.waitUntil { result != null })
        return result!!
    }

    @Test fun clientParsesStatusAndTasksSendsDelayAndFailsOnHttpError() {
        val client = SysPulseClient()
        val url = server.url("/pulse").toString()
        val status = await { client.fetchStatus(url, "pulse", it) }.getOrThrow()
        // The RAM pct is the JSON integer 25, which is expected to parse as the double 25.0.
        assertEquals(listOf(42.5, 25.0), listOf(status.cpu.pct, status.ram.pct))
        assertEquals(listOf("nginx", "jellyfin"), status.services.map { it.name })
        assertEquals("t1", await { client.fetchTasks(url, "pulse", it) }.getOrThrow().single().taskId)
        // Exactly one body has been posted so far, and its delay_seconds must equal the 600L
        // passed in.
        assertEquals("done", await { client.operateService(url, "pulse", "nginx", ServiceOperation.RESTART, 600L, it) }.getOrThrow())
        assertEquals(600, JsonParser.parseString(posts.single()).asJsonObject["delay_seconds"].asInt)
        // Sending the key "wrong" triggers the 401 branch, which the client must report as a
        // failure whose message starts with "HTTP 401".
        assertTrue(await { client.fetchStatus(url, "wrong", it) }.exceptionOrNull()!!.message!!.startsWith("HTTP 401"))
        // The URL falls back to the status's IP on port 8088
        val device = TestSupport.device(server).copy(syspulseUrl = "")
        assertEquals("http://10.1.2.3:8088", client.resolveBaseUrl(device, com.telvivik.trigger.network.NodeStatus(true, "ONLINE", ip = "10.1.2.3")))
        assertEquals("", client.resolveBaseUrl(device, null))
    }

    @Test fun dashboardWithoutEndpointSaysSoInsteadOfLoading() {
        // The empty URL and null status resolve to "", so the dashboard must show the
        // not-configured text instead of a loading state.
        rule.setContent { DashboardScreen(TestSupport.device(server).copy(syspulseUrl = ""), null, onBack = {}) }
        rule.onNodeWithText("No SysPulse API endpoint configured or detected for this server.").assertExists()
    }

    @Test fun dashboardShowsMetricsFiltersAndGatesStopAndSchedules() {
        val prompts = mutableListOf<String>()
        rule.setContent {
            // onRequireBiometric records the prompt title and calls onAuthorized immediately, so
            // stop actions proceed without a real prompt.
            DashboardScreen(TestSupport.device(server), null, onBack = {}, onTriggerPowerAction = {},
                onRequireBiometric = { title, _, onAuthorized -> prompts.add(title); onAuthorized() })
        }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("UPTIME").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("5 days").assertExists()
        rule.onNodeWithText("2048 / 8192 MB").assertExists()
        rule.onNodeWithText("ACTIVE SCHEDULED TASKS").assertExists()
        // The STOPPED filter leaves only inactive jellyfin. RUNNING then hides it again.
        rule.onAllNodesWithText("STOPPED")[0].performScrollTo().performClick()
        rule.onNodeWithText("nginx.service").assertDoesNotExist()
        rule.onNodeWithText("jellyfin.service").assertExists()
        rule.onAllNodesWithText("RUNNING")[0].performClick()
        rule.onNodeWithText("jellyfin.service").assertDoesNotExist()
        // Under the RUNNING filter, Stop acts on nginx. It must ask for biometrics once, titled
        // with the upper-cased name, and then post a body containing "stop".
        rule.onNodeWithText("Stop").performScrollTo().performClick()
        assertEquals(listOf("Confirm Stop NGINX"), prompts)
        assertTrue(TestSupport.waitUntil { posts.any { "\"stop\"" in it } })
        rule.onNodeWithText("Schedule").performScrollTo().performClick()
        rule.onNodeWithText("15m").performClick()
        rule.onNodeWithText("Schedule in 15m").performClick()
        // Choosing 15m must post a restart with delay_seconds 900, that is 15 × 60.
        assertTrue(TestSupport.waitUntil { posts.any { "\"delay_seconds\":900" in it && "\"restart\"" in it } })
    }
}
