/*
 * Drives the app's NFC and widget entry points against FakeServers on one MockWebServer. NDEF
 * intents are launched into MainActivity. Tags are programmed through the NFC Writer dialog using
 * ShadowNdef tags, whose written messages are read back from ShadowNdef.written. The home-screen
 * widget is driven through the shadowed AppWidgetManager, and its fingerprint gate through
 * WidgetAuthActivity and ShadowBiometricPrompt. Each test checks the request paths FakeServers
 * recorded and the unique action work enqueued per device. Before each test, setUp grants
 * POST_NOTIFICATIONS and reports the NFC feature as present.
 */
package com.telvivik.trigger

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.nfc.NfcHelper
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.widget.ServerWidgetProvider
import com.telvivik.trigger.widget.WidgetAuthActivity
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** NFC tags, the widget and its fingerprint gate, against device servers on MockWebServer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdef::class, ShadowBasicTagTechnology::class])
class NfcWidgetTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = MockWebServer()
    /**
     * A single dispatcher instance records every request so the tests can read both its paths and
     * its bodies.
     */
    private val servers = TestSupport.FakeServers()

    @Before fun setUp() {
        server.dispatcher = servers
        server.start()
        TestSupport.initWorkManager()
        shadowOf(TestSupport.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(TestSupport.context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    @After fun tearDown() = server.shutdown()

    /**
     * The same intent shape serves two purposes: it launches MainActivity as if a tag was scanned,
     * and it feeds written messages back into NfcHelper.parseTriggerPayload.
     */
    private fun ndefIntent(message: NdefMessage) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
        .setClass(TestSupport.context, MainActivity::class.java)
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message))

    /**
     * Lists the work under the unique name action_trigger_<deviceId>. Its size counts how many
     * action works that device has had.
     */
    private fun actionWork(deviceId: String) = WorkManager.getInstance(TestSupport.context).getWorkInfosForUniqueWork("action_trigger_$deviceId").get()

    @Test fun tagForKnownNodeRunsItsActionUnknownNodeRunsNothing() {
        // store returns the repository, and single() reads back the stored device with the id the
        // repository assigned.
        val device = TestSupport.store(TestSupport.device(server)).getDevices().single()
        // Biometrics are off here, so the tag's action is expected to go out without any prompt
        // step.
        AppSettings(TestSupport.context).isBiometricEnabled = false
        // The tag names "NODE1" while the stored node is "node1". The test expects the tag to
        // match that device and the POST body to carry the stored spelling.
        ActivityScenario.launch<MainActivity>(ndefIntent(NfcHelper.createNdefMessage("NODE1", TriggerAction.REBOOT))).use {
            // The recorded paths are passed as the assertion message, so a failure shows what was
            // actually called.
            assertTrue(servers.paths().toString(), TestSupport.waitUntil { "/reboot" in servers.paths() })
            assertEquals("""{"node":"node1"}""", servers.requests.first { it.path == "/reboot" }.body.readUtf8())
        }
        // Clearing the requests makes the /off check below see only what the second launch sends.
        servers.requests.clear()
        ActivityScenario.launch<MainActivity>(ndefIntent(NfcHelper.createNdefMessage("ghost", TriggerAction.POWER_OFF))).use {
            assertEquals("NFC Tag: Unknown server (ghost)", ShadowToast.getTextOfLatestToast())
            // This waits the full 10 s, because the condition is expected never to hold.
            assertFalse(TestSupport.waitUntil { "/off" in servers.paths() })
        }
        // Exactly one work entry exists for the device, from the REBOOT tag. The unknown node
        // "ghost" added none.
        assertEquals(1, actionWork(device.id).size)
    }

    @Test fun writerProgramsTagHandedToMainActivity() {
        TestSupport.store(TestSupport.device(server), TestSupport.device(server, "Garage NAS", "nas"))
        // setup() drives the activity to resumed, so newIntent below reaches it the way a tag
        // discovered in the foreground would.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.onNodeWithText("⚙️").performClick()
        rule.onNodeWithText("NFC Writer").performClick()
        rule.onNodeWithText("Write to Tag").performClick()
        val tagId = byteArrayOf(1, 2, 3, 4)
        // ShadowNdef.written is keyed by the tag id as a List, because byte arrays compare by
        // identity and could not be looked up by value.
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNdef.tag(tagId)))
        rule.waitUntil(5_000) { rule.onAllNodesWithText("NFC Tag Programmed!").fetchSemanticsNodes().isNotEmpty() }
        val written = ShadowNdef.written.getValue(tagId.toList())
        // The written message is parsed as if it had just been scanned, proving the round trip
        // through the same parser.
        val payload = NfcHelper.parseTriggerPayload(ndefIntent(written))!!
        // With no device picked in the dialog, the first stored device's node and POWER_ON are
        // written.
        assertEquals("node1" to TriggerAction.POWER_ON, payload.nodeOrDeviceId to payload.action)
        // A read-only tag and a tag with only 4 bytes of space must each fail with a Result whose
        // message names the reason.
        assertTrue(NfcHelper.writeTag(ShadowNdef.tag(byteArrayOf(9), writable = false), written).exceptionOrNull()!!.message!!.contains("read-only"))
        assertTrue(NfcHelper.writeTag(ShadowNdef.tag(byteArrayOf(8), maxSize = 4), written).exceptionOrNull()!!.message!!.contains("too small"))
        // Another device is picked in the dialog
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("⚙️").performClick()
        rule.onNodeWithText("NFC Writer").performClick()
        rule.onNodeWithText("Garage NAS").performClick()
        rule.onNodeWithText("Write to Tag").performClick()
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNdef.tag(byteArrayOf(5))))
        rule.waitUntil(5_000) { rule.onAllNodesWithText("NFC Tag Programmed!").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("nas", NfcHelper.parseTriggerPayload(ndefIntent(ShadowNdef.written.getValue(listOf<Byte>(5))))!!.nodeOrDeviceId)
        // The activity was built by hand, so it is also torn down by hand.
        controller.pause().stop().destroy()
    }

    /**
     * online is set to false before the widget is created, so its status refresh must read OFFLINE
     * from /status. The button click only records a broadcast. The test hands that broadcast to a
     * new provider's onReceive itself, then expects an /on request and one action work.
     */
    @Test fun widgetShowsStatusAndButtonEnqueuesAction() {
        val device = TestSupport.store(TestSupport.device(server)).getDevices().single()
        servers.online = false
        val widgets = shadowOf(AppWidgetManager.getInstance(TestSupport.context))
        val id = widgets.createWidget(ServerWidgetProvider::class.java, R.layout.widget_server_control)
        // The widget's view is fetched anew on every read, so each call sees the latest update.
        fun text(viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId).text.toString()
        assertEquals("Lab Box", text(R.id.widget_device_name))
        assertTrue(TestSupport.waitUntil { text(R.id.widget_status_text) == "OFFLINE" })
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_btn_power_on).performClick()
        // The last ACTION_TRIGGER broadcast is the one the power-on button just sent.
        val broadcast = shadowOf(TestSupport.context as Application).broadcastIntents.last { it.action == ServerWidgetProvider.ACTION_TRIGGER }
        ServerWidgetProvider().onReceive(TestSupport.context, broadcast)
        assertTrue(TestSupport.waitUntil { "/on" in servers.paths() })
        assertEquals(1, actionWork(device.id).size)
    }

    /**
     * With the widget lock on, a trigger must first open WidgetAuthActivity, and no work may exist
     * until the prompt succeeds. After success, /off must be called and the auth activity must be
     * finishing.
     */
    @Test fun widgetLockEnqueuesOnlyAfterFingerprint() {
        val device = TestSupport.store(TestSupport.device(server)).getDevices().single()
        AppSettings(TestSupport.context).isWidgetBiometricEnabled = true
        // The trigger intent is built by hand with the same action and extras as a widget button.
        val trigger = Intent(TestSupport.context, ServerWidgetProvider::class.java).setAction(ServerWidgetProvider.ACTION_TRIGGER)
            .putExtra(ServerWidgetProvider.EXTRA_DEVICE_ID, device.id).putExtra(ServerWidgetProvider.EXTRA_ACTION, TriggerAction.POWER_OFF.name)
        ServerWidgetProvider().onReceive(TestSupport.context, trigger)
        val authIntent = shadowOf(TestSupport.context as Application).nextStartedActivity
        assertEquals(WidgetAuthActivity::class.java.name, authIntent.component!!.className)
        val auth = Robolectric.buildActivity(WidgetAuthActivity::class.java, authIntent).setup()
        // The returned boolean is ignored here. The prompt only needs a chance to appear before it
        // is checked as empty and then authenticated.
        TestSupport.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertTrue(actionWork(device.id).isEmpty())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(TestSupport.waitUntil { "/off" in servers.paths() })
        assertTrue(auth.get().isFinishing)
    }
}
