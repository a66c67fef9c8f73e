/*
 * Checks that Prefs writes settings and learned totals to SharedPreferences and reads them back
 * after restartPrefs, and the limits it applies on both paths. Setters clamp as they store.
 * Loading clamps again, or falls back, for values written into the file without going through
 * Prefs. Setters called while Prefs has no storage are ignored rather than held.
 */
package nl.bradetec.voltronjk.data

import android.content.Context
import nl.bradetec.voltronjk.freshProcess
import nl.bradetec.voltronjk.restartPrefs
import nl.bradetec.voltronjk.setField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings persist (J12) and the rules Prefs applies to stored values. */
@RunWith(RobolectricTestRunner::class)
class PrefsTest {

    @Test
    fun settingsAndLearnedValuesSurviveARestart() {
        val app = freshProcess()
        Prefs.setTracking(true)
        Prefs.setCarName("Voltron 1")
        Prefs.setBleBinding("C8:47:8C:E1:20:11", "JK-BD6A20S10P")
        Prefs.setCellCount(20)
        Prefs.setProtocolVersion(JkBmsFrame.Protocol.JK02_32S)
        Prefs.updateLearnedConsumption(600f, 8f)
        restartPrefs(app)
        assertTrue(Prefs.trackingEnabled.value)
        assertEquals("Voltron 1", Prefs.carName.value)
        assertEquals("C8:47:8C:E1:20:11", Prefs.bleBoundMac.value)
        assertEquals("JK-BD6A20S10P", Prefs.bleBoundName.value)
        assertEquals(20, Prefs.cellCount.value)
        assertEquals(JkBmsFrame.Protocol.JK02_32S, Prefs.protocolVersion.value)
        // 600 Wh over 8 km is rebuilt as 75 Wh/km.
        assertEquals(75f, Prefs.learnedWhPerKm.value, 1e-3f)
        assertEquals(600f, Prefs.learnedTotalWh.value, 1e-3f)
        assertEquals(8f, Prefs.learnedTotalKm.value, 1e-3f)
        // Forgetting the device removes it from storage too.
        Prefs.setBleBinding(null, null)
        restartPrefs(app)
        assertNull(Prefs.bleBoundMac.value)
    }

    @Test
    fun cellCountIsClampedAndAnUnknownProtocolFallsBack() {
        val app = freshProcess()
        // Cell counts are held within 4 to 32.
        Prefs.setCellCount(40)
        assertEquals(32, Prefs.cellCount.value)
        Prefs.setCellCount(2)
        assertEquals(4, Prefs.cellCount.value)
        // Writing straight into the backing file skips the setters, so the clamp and the protocol
        // fallback must also happen on load.
        app.getSharedPreferences("miragejk", Context.MODE_PRIVATE).edit()
            .putInt("cell_count", 50).putString("protocol_version", "JK99").commit()
        restartPrefs(app)
        assertEquals(32, Prefs.cellCount.value)
        assertEquals(JkBmsFrame.Protocol.JK_BD_32S, Prefs.protocolVersion.value)
    }

    @Test
    fun settersBeforeInitAreDropped() {
        freshProcess()
        // With sp cleared, isReady is false, and the setters below leave the values at their
        // defaults.
        setField(Prefs, "sp", null)
        assertFalse(Prefs.isReady())
        Prefs.setCarName("early")
        Prefs.updateLearnedConsumption(100f, 1f)
        assertEquals("", Prefs.carName.value)
        assertEquals(0f, Prefs.learnedTotalWh.value, 0f)
    }
}
