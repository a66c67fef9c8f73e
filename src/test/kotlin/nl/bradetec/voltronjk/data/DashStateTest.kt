/*
 * Checks the figures DashCompute and DashState derive from a decoded BMS sample and from GPS
 * fixes: range from SoC, full capacity and learned Wh/km, energy learned while discharging, and
 * trip distance. Learned totals accumulate in Prefs, and the assertions rely on them starting at
 * zero after freshProcess. The ago helper pushes a private timestamp into the past, so DashState
 * sees time pass between two inputs without the test sleeping. Energy and distance are only added
 * across such a gap.
 */
package nl.bradetec.voltronjk.data

import nl.bradetec.voltronjk.ago
import nl.bradetec.voltronjk.freshProcess
import nl.bradetec.voltronjk.sample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Range and learned consumption (J8), GPS trip rules (J9's state side). */
@RunWith(RobolectricTestRunner::class)
class DashStateTest {

    @Before fun setUp() { freshProcess() }

    @Test
    fun rangeFromSocCapacityAndLearnedConsumption() {
        // 100 Ah at 52.895 V is 5.29 kWh; 76 % of it at the default 70 Wh/km.
        val s = sample()
        // 4020 Wh / 70 = 57.4 and the full 5289.5 Wh / 70 = 75.6, so both figures are truncated,
        // not rounded.
        assertEquals(57, DashCompute.remainingKm(s))
        assertEquals(75, DashCompute.maxRangeKm(s))
        Prefs.updateLearnedConsumption(500f, 5f)
        assertEquals(100f, Prefs.learnedWhPerKm.value, 1e-3f)
        assertEquals(40, DashCompute.remainingKm(s))
        assertEquals(0, DashCompute.remainingKm(sample("soc" to "0", "remaining_mah" to "0")))
        // With no full capacity the maximum range reads 1, not 0.
        assertEquals(1, DashCompute.maxRangeKm(sample("full_mah" to "0")))
        Prefs.updateLearnedConsumption(0f, 1000f)
        // Totals are now 500 Wh over 1005 km, clamped up to 20 Wh/km. 1000 Ah at 100 % is 52895
        // Wh, which gives 2644 km, capped at 999. The default 76 Ah remaining would give only 201
        // km, so range follows SoC times full capacity.
        assertEquals(999, DashCompute.remainingKm(sample("full_mah" to "1000000", "soc" to "100")))
    }

    @Test
    fun whAndKmAreLearnedWhileDriving() {
        val s = sample()
        DashState.ingest(s)
        // The sample's −18.4 A counts as discharge, and the first ingest only stamps the time.
        ago(DashState, "lastBmsSampleMs", 10_000)
        DashState.ingest(s)
        // 52.895 V x 18.4 A for 10 s
        assertEquals(52.895f * 18.4f * 10f / 3600f, Prefs.learnedTotalWh.value, 0.01f)
        DashState.ingestGps(52.0, 4.0, 36f, 5f)
        DashState.ingestGps(52.0, 4.0, 36f, 5f)
        DashState.ingestGps(52.0, 4.0, 36f, 5f)
        // The three fixes at one instant add no distance but lift the smoothed speed over 4 km/h.
        // This one, 1 s later, adds 36 km/h × 1 s = 10 m.
        ago(DashState, "lastFixMs", 1_000)
        DashState.ingestGps(52.0, 4.0, 36f, 5f)
        assertEquals(0.01f, Prefs.learnedTotalKm.value, 0.001f)
        assertEquals(DashState.tripKm.value, Prefs.learnedTotalKm.value, 1e-6f)
    }

    @Test
    fun gapsOver36sAndChargingAreNotLearned() {
        DashState.ingest(sample())
        // A 40 s gap exceeds the 36 s limit, and the positive 18.4 A below is charging, so neither
        // interval adds energy.
        ago(DashState, "lastBmsSampleMs", 40_000)
        DashState.ingest(sample())
        ago(DashState, "lastBmsSampleMs", 10_000)
        DashState.ingest(sample("current_ma" to "18400"))
        assertEquals(0f, Prefs.learnedTotalWh.value, 0f)
        // After clearBms the next sample has no previous one to measure from.
        DashState.clearBms("BLE disconnected")
        ago(DashState, "lastBmsSampleMs", 10_000)
        DashState.ingest(sample())
        assertEquals(0f, Prefs.learnedTotalWh.value, 0f)
        assertEquals("BLE disconnected", DashState.bmsStatus.value)
    }

    @Test
    fun learnedRatioNeedsHalfAKilometreAndIsClamped() {
        // 150 Wh over 0.4 km is under half a kilometre, so the default 70 Wh/km stays.
        Prefs.updateLearnedConsumption(150f, 0.4f)
        assertEquals(70f, Prefs.learnedWhPerKm.value, 0f)
        // Totals become 150 Wh over 0.5 km, which is 300 Wh/km, clamped down to 200. Adding −145
        // Wh next leaves 5 Wh, which is 10 Wh/km, clamped up to 20.
        Prefs.updateLearnedConsumption(0f, 0.1f)
        assertEquals(200f, Prefs.learnedWhPerKm.value, 1e-3f)
        Prefs.updateLearnedConsumption(-145f, 0f)
        assertEquals(20f, Prefs.learnedWhPerKm.value, 1e-3f)
        Prefs.resetLearnedConsumption()
        assertEquals(70f, Prefs.learnedWhPerKm.value, 0f)
        assertEquals(0f, Prefs.learnedTotalKm.value, 0f)
    }

    @Test
    fun tripIsIntegratedOnlyWhenMovingWithGoodAccuracy() {
        // First fix only stamps the time; speeds under 3 km/h read as 0.
        DashState.ingestGps(52.1, 4.1, 2f, 5f)
        assertEquals(0f, DashState.speedKmh.value, 0f)
        assertTrue(DashState.speedValid.value)
        assertEquals(52.1, DashState.lat.value!!, 0.0)
        // Smoothed speed still under 4 km/h.
        ago(DashState, "lastFixMs", 1_000)
        DashState.ingestGps(52.1, 4.1, 10f, 5f)
        assertEquals(0f, DashState.tripKm.value, 0f)
        assertEquals(10f, DashState.speedKmh.value, 0f)
        // Unknown or poor accuracy.
        ago(DashState, "lastFixMs", 1_000)
        DashState.ingestGps(52.1, 4.1, 36f, null)
        ago(DashState, "lastFixMs", 1_000)
        // 20 m is rejected and 19 m below is accepted, adding 36 km/h × 1 s = 10 m.
        DashState.ingestGps(52.1, 4.1, 36f, 20f)
        assertEquals(0f, DashState.tripKm.value, 0f)
        ago(DashState, "lastFixMs", 1_000)
        DashState.ingestGps(52.1, 4.1, 36f, 19f)
        assertEquals(0.01f, DashState.tripKm.value, 0.001f)
        // Losing the fix resets speed and position; the next fix only stamps the time again.
        DashState.gpsLost()
        assertFalse(DashState.speedValid.value)
        assertNull(DashState.lat.value)
        DashState.ingestGps(52.1, 4.1, 36f, 5f)
        assertEquals(0.01f, DashState.tripKm.value, 0.001f)
        DashState.resetTrip()
        assertEquals(0f, DashState.tripKm.value, 0f)
    }
}
