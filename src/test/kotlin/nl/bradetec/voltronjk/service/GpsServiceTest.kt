/*
 * Runs GpsService under Robolectric with a shadow LocationManager and checks what each delivered
 * fix does to DashState. Fixes only arrive after the main looper is idled. Trip distance needs
 * time between fixes, which ago supplies by moving lastFixMs back. Disabling the provider and
 * destroying the service both mark speed invalid, and without location permission the service
 * stops itself on start.
 */
package nl.bradetec.voltronjk.service

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import nl.bradetec.voltronjk.ago
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.freshProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J9: each GPS fix sets speed and position and adds to the trip; a lost provider marks it invalid. */
@RunWith(RobolectricTestRunner::class)
class GpsServiceTest {

    /**
     * Location speed is in m/s, so 36 km/h becomes 10 m/s. A null leaves speed or accuracy unset
     * rather than 0.
     */
    private fun fix(speedKmh: Float?, accuracy: Float? = 4f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.37; longitude = 4.89
        speedKmh?.let { speed = it / 3.6f }
        accuracy?.let { this.accuracy = it }
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun fixesMoveSpeedAndTripAndALostProviderMarksItInvalid() {
        val app = freshProcess()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(GpsService::class.java).create().startCommand(0, 1)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // The first fix only stamps the time; the next two add 1 s at 36 km/h each.
        for (i in 0 until 3) {
            if (i > 0) ago(DashState, "lastFixMs", 1_000)
            gps.simulateLocation(fix(36f))
            // Idling the main looper delivers the fix to the service.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(36f, DashState.speedKmh.value, 0.01f)
        assertTrue(DashState.speedValid.value)
        assertEquals(52.37, DashState.lat.value!!, 1e-9)
        assertEquals(4f, DashState.gpsAccuracyM.value!!, 0f)
        // Two 1 s steps at 36 km/h add 10 m each, 0.02 km in all.
        assertEquals(0.02f, DashState.tripKm.value, 0.001f)
        // A fix without accuracy hands on null; one without speed reads 0.
        gps.simulateLocation(fix(null, null))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(DashState.gpsAccuracyM.value)
        assertEquals(0f, DashState.speedKmh.value, 0f)
        // Turning the provider off marks speed invalid without any new fix.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(DashState.speedValid.value)
        ago(DashState, "lastFixMs", 1_000)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        gps.simulateLocation(fix(36f))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(DashState.speedValid.value)
        service.destroy()
        assertFalse(DashState.speedValid.value)
    }

    @Test
    fun withoutPermissionItStopsItself() {
        freshProcess()
        val service = Robolectric.buildService(GpsService::class.java).create().startCommand(0, 1)
        // Without ACCESS_FINE_LOCATION the service calls stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
