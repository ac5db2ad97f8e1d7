// The start command: runs the app in its host, Robolectric, against stubs/stub_server.py.
// mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false   (PNG: target/start-screen.png)
package com.telvivik.trigger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.startup.InitializationProvider
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.SharedPrefsStorage
import java.io.File
import java.net.ServerSocket
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val port = ServerSocket(0).use { it.localPort }
        val stub = ProcessBuilder("python3", "stubs/stub_server.py", "--port", "$port", "--key", "s3cret").inheritIO().start()
        try {
            Thread.sleep(1000)
            // The host's part: a connected network, and the manifest's InitializationProvider (WorkManager)
            hostNetworkUp()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.telvivik.trigger.androidx-startup")
            val context: Context = RuntimeEnvironment.getApplication()
            context.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE).edit().putBoolean("has_seeded_default_device", true).commit()
            val base = "http://127.0.0.1:$port"
            DeviceRepository(SharedPrefsStorage(context)).addDevice(
                DeviceConfig(
                    name = "Home Server", node = "node1", secretKey = "s3cret", r2Url = "$base/endpoints.json?node=node1",
                    powerOnUrl = "$base/power-on?node=node1", powerOffUrl = "$base/power-off", rebootUrl = "$base/reboot",
                    statusUrl = "$base/status?node=node1", syspulseUrl = base, syspulseSecretKey = "pulse"
                )
            )
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            rule.waitUntil(15_000) { rule.onAllNodesWithText("1/1 online").fetchSemanticsNodes().isNotEmpty() }
            Thread.sleep(1500)
            rule.waitForIdle()
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/start-screen.png; texts on it:")
            rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { node ->
                fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                    n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                    n.children.forEach(::walk)
                }
                walk(node)
            }
        } finally {
            stub.destroy()
        }
    }

    companion object {
        /** Robolectric starts with no connected network; a phone on Wi-Fi has one, which work constraints need. */
        fun hostNetworkUp() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
            val shadow = org.robolectric.Shadows.shadowOf(cm)
            shadow.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
            val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            org.robolectric.Shadows.shadowOf(capabilities).apply {
                addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            shadow.setNetworkCapabilities(cm.activeNetwork, capabilities)
        }
    }
}
