/*
 * Checks the history dialog's filter chips and the clear-history menu. The first test renders
 * HistoryDialog directly with three logs and checks which messages are visible after each chip
 * click. The second test stores two logs through TriggerHistoryRepository and launches
 * MainActivity. It then drives the clear menu and checks that both the repository and the screen
 * agree after each clear.
 */
package com.telvivik.trigger

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.data.repository.TriggerHistoryRepository
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.ui.components.HistoryDialog
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Builds a log with statusCode 200 on success and 500 on failure. The timestamp is moved back
     * by ageMillis, so 48 * 3_600_000 gives a log 48 hours old.
     */
    private fun log(action: TriggerAction, success: Boolean, message: String, ageMillis: Long = 0) = TriggerLog(
        timestamp = System.currentTimeMillis() - ageMillis, deviceId = "d", deviceName = "Lab Box", node = "node1",
        action = action, isSuccess = success, statusCode = if (success) 200 else 500, message = message
    )

    @Test fun chipsFilterByActionByFailedOnlyAndByBoth() {
        val logs = listOf(log(TriggerAction.POWER_ON, true, "on ok"), log(TriggerAction.POWER_ON, false, "on failed"), log(TriggerAction.REBOOT, false, "reboot failed"))
        rule.setContent { HistoryDialog(logs, {}, {}, {}) }
        // For every one of the three logs, this asserts the message exists if it is listed and is
        // absent if it is not, so each call checks both what shows and what is hidden.
        fun shown(vararg messages: String) = logs.forEach { l ->
            if (l.message in messages) rule.onNodeWithText(l.message).assertExists() else rule.onNodeWithText(l.message).assertDoesNotExist()
        }
        // More than one node can carry the text "Power On", so the first match is clicked.
        rule.onAllNodesWithText("Power On")[0].performClick()
        shown("on ok", "on failed")
        rule.onNodeWithText("Failed only").performClick()
        shown("on failed")
        // With Failed only still on, choosing Shutdown leaves none of the three logs matching, so
        // the empty-filter message is expected.
        rule.onNodeWithText("Shutdown").performClick()
        rule.onNodeWithText("No logs match the filters").assertExists()
        rule.onNodeWithText("Clear filters").performClick()
        shown("on ok", "on failed", "reboot failed")
        rule.onNodeWithText("Failed only").performClick()
        shown("on failed", "reboot failed")
        // The label counts all three logs. Right after Failed only was switched on, this click is
        // expected to bring every log back.
        rule.onNodeWithText("All (3)").performClick()
        shown("on ok", "on failed", "reboot failed")
    }

    @Test fun clearMenuDropsOldLogsThenAll() {
        MockWebServer().use { server ->
            TestSupport.initWorkManager()
            TestSupport.store(TestSupport.device(server))
            val history = TriggerHistoryRepository(TestSupport.context)
            history.addLog(log(TriggerAction.REBOOT, true, "two days old", 48 * 3_600_000L))
            history.addLog(log(TriggerAction.POWER_ON, true, "fresh"))
            ActivityScenario.launch(MainActivity::class.java).use {
                // The clock emoji is the control that opens the history in the running activity.
                rule.onNodeWithText("🕒").performClick()
                rule.onNodeWithText("two days old").assertExists()
                rule.onNodeWithContentDescription("Clear history").performClick()
                rule.onNodeWithText("Older than 24 hours").performClick()
                // The repository is read right after the click: "Older than 24 hours" must drop
                // the 48-hour log and keep the one stamped now.
                assertEquals(listOf("fresh"), history.getLogs().map { it.message })
                rule.onNodeWithText("two days old").assertDoesNotExist()
                rule.onNodeWithContentDescription("Clear history").performClick()
                rule.onNodeWithText("Clear all").performClick()
                assertTrue(history.getLogs().isEmpty())
                rule.onNodeWithText("No actions sent yet").assertExists()
            }
        }
    }
}
