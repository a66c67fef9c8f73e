/*
 * Runs MainActivity under Robolectric through AndroidHost, which answers permission requests with
 * the allow flag and records what was asked and which services started. Each test begins with
 * start, which resets app-wide objects through freshProcess before launching, so earlier tests
 * leave no state behind. Assertions on state set by the app's own threads poll with waitFor.
 */
package nl.bradetec.voltronjk

import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.Prefs
import nl.bradetec.voltronjk.service.GpsService
import nl.bradetec.voltronjk.service.JkBleService
import nl.bradetec.voltronjk.stubs.AndroidHost
import nl.bradetec.voltronjk.stubs.TrackingServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: permissions, services, status; J10: positions go to the tracking server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * An empty rule: the host launches the activity, and the rule only gives access to its Compose
     * nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AndroidHost

    @After fun tearDown() = host.shutdown()

    private fun start(allow: Boolean): MainActivity {
        val app = freshProcess()
        host = AndroidHost(allow)
        val main = host.start(Intent(app, MainActivity::class.java)) as MainActivity
        host.idle()
        return main
    }

    @Test
    fun asksPermissionsOneAtATimeAndStartsBothServicesOnceGranted() {
        val main = start(allow = true)
        // Requests must come one at a time in this order, with both Bluetooth permissions asked
        // together first.
        assertEquals(listOf("BLUETOOTH_SCAN,BLUETOOTH_CONNECT", "ACCESS_FINE_LOCATION", "POST_NOTIFICATIONS"), host.asked)
        assertNotNull(host.service(JkBleService::class.java))
        assertNotNull(host.service(GpsService::class.java))
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        compose.onNodeWithContentDescription("Settings").assertExists()
        assertTrue(waitFor { DashState.bmsStatus.value == "No BLE device bound — open Settings → BMS" })
    }

    @Test
    fun withoutBluetoothConnectTheStatusAsksForIt() {
        start(allow = false)
        assertNull(host.service(JkBleService::class.java))
        assertNull(host.service(GpsService::class.java))
        compose.onNodeWithText("Bluetooth permission needed — open Settings → BMS").assertExists()
    }

    @Test
    fun sendsPositionsToTheTrackingServerOnlyWhileTrackingIsOn() {
        TrackingServerStandIn().use { server ->
            start(allow = true)
            // This first fix arrives while tracking is off, so it must not reach the server.
            DashState.ingestGps(52.37, 4.89, 20f, 5f)
            host.idle()
            Prefs.setCarName("Voltron 1")
            Prefs.setTracking(true)
            DashState.ingestGps(52.38, 4.90, 20f, 5f)
            host.idle()
            assertTrue(waitFor { server.received.isNotEmpty() })
            // Only the second fix is received. freshProcess reset lastSentMs, so the minimum
            // interval cannot hold that fix back.
            assertEquals(listOf("Voltron 1 52.38,4.9"), server.received)
        }
    }
}
