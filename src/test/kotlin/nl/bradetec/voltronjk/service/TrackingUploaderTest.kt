/*
 * Checks TrackingUploader.submitIfDue against a local server object. Nothing is sent without a
 * position, and a second position is sent only once MIN_INTERVAL_MS has passed since the last
 * send. ago moves lastSentMs back to test both sides of that boundary without waiting.
 */
package nl.bradetec.voltronjk.service

import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.Prefs
import nl.bradetec.voltronjk.freshProcess
import nl.bradetec.voltronjk.stubs.TrackingServerStandIn
import nl.bradetec.voltronjk.ago
import nl.bradetec.voltronjk.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rule that decides when a position is due for the tracking server. */
@RunWith(RobolectricTestRunner::class)
class TrackingUploaderTest {

    @Test
    fun sendsOnlyWithAPositionAndNotMoreOftenThanTheInterval() {
        val app = freshProcess()
        TrackingServerStandIn().use { server ->
            Prefs.setTracking(true)
            Prefs.setCarName("Voltron 1")
            // There is no GPS fix yet, so nothing is due.
            TrackingUploader.submitIfDue(app)
            DashState.ingestGps(52.1, 4.1, 0f, 5f)
            TrackingUploader.submitIfDue(app)
            assertTrue(waitFor { server.received.size == 1 })
            DashState.ingestGps(52.2, 4.2, 0f, 5f)
            TrackingUploader.submitIfDue(app)
            // One second short of the interval is still too early, while exactly the interval is
            // due.
            ago(TrackingUploader, "lastSentMs", TrackingUploader.MIN_INTERVAL_MS - 1_000)
            TrackingUploader.submitIfDue(app)
            ago(TrackingUploader, "lastSentMs", TrackingUploader.MIN_INTERVAL_MS)
            TrackingUploader.submitIfDue(app)
            assertTrue(waitFor { server.received.size == 2 })
            // The pause lets any extra upload arrive before the exact list is checked.
            Thread.sleep(300)
            assertEquals(listOf("Voltron 1 52.1,4.1", "Voltron 1 52.2,4.2"), server.received)
        }
    }
}
