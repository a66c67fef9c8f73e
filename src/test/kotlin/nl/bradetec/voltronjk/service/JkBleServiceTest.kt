/*
 * Runs JkBleService against the BMS object that standIn puts on air and checks the link from
 * handshake to teardown. connect binds that device in Prefs and presets a protocol before starting
 * the service, then waits until DashState holds a sample. The tests cover request order and
 * polling, recovery after a disconnect or Bluetooth going off, reassembly of frames split across
 * writes, and the watchdog that drops stale data.
 */
package nl.bradetec.voltronjk.service

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import java.lang.management.ManagementFactory
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.JkBmsFrame
import nl.bradetec.voltronjk.data.Prefs
import nl.bradetec.voltronjk.freshProcess
import nl.bradetec.voltronjk.standIn
import nl.bradetec.voltronjk.stubs.JkBmsStandIn
import nl.bradetec.voltronjk.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** J6: the BLE link to a bound BMS, as JkBleService runs it against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class JkBleServiceTest {

    private lateinit var service: ServiceController<JkBleService>
    private lateinit var bms: JkBmsStandIn

    @After fun tearDown() { service.destroy() }

    private fun connect(vararg values: Pair<String, String>) {
        val app = freshProcess()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        bms = standIn(*values).apply { putOnAir() }
        Prefs.setBleBinding(bms.mac, bms.name)
        // The preset JK02_24S is overwritten by the protocol the handshake detects.
        Prefs.setProtocolVersion(JkBmsFrame.Protocol.JK02_24S)
        service = Robolectric.buildService(JkBleService::class.java).create().startCommand(0, 1)
        assertTrue(waitFor { DashState.bms.value != null })
    }

    private fun notification() = shadowOf(service.get().getSystemService(NotificationManager::class.java))
        .allNotifications.single().extras.getString("android.text")

    @Test
    fun handshakeDetectsTheProtocolDecodesCellsAndPollsEvery10s() {
        connect()
        // Device info (0x97) is requested first, then cell info (0x96), and the device info yields
        // JK_BD_32S.
        assertEquals(listOf("0x97", "0x96"), bms.requests)
        assertEquals(JkBmsFrame.Protocol.JK_BD_32S, Prefs.protocolVersion.value)
        assertEquals(52.895f, DashState.bms.value!!.packVolts, 1e-4f)
        assertEquals("JK BMS: streaming cell info", DashState.bmsStatus.value)
        assertEquals("JK BMS: streaming cell info", notification())
        // The poller asks for cell info every 10 s.
        assertTrue(waitFor(11_000) { bms.requests.size == 3 })
        assertEquals("0x96", bms.requests[2])
    }

    @Test
    fun disconnectAndBluetoothOffClearTheSampleAndItReconnects() {
        connect()
        bms.disconnect()
        assertEquals(null, DashState.bms.value)
        // The link comes back without the test restarting the service.
        assertTrue(waitFor { DashState.bms.value != null })
        // The disconnect woke the supervisor; it sleeps again afterwards instead of spinning.
        val supervisor = Thread.getAllStackTraces().keys.single { it.name == "jk-ble-supervisor" }
        val cpu = ManagementFactory.getThreadMXBean()
        val before = cpu.getThreadCpuTime(supervisor.id)
        Thread.sleep(1_000)
        // Less than 0.2 s of CPU over 1 s of wall time means the supervisor thread is waiting, not
        // looping.
        assertTrue(cpu.getThreadCpuTime(supervisor.id) - before < 200_000_000L)
        val app = service.get()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // The Bluetooth-off broadcast drops the sample and sets the waiting status. The on
        // broadcast below brings the link back.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, DashState.bms.value)
        assertTrue(waitFor { DashState.bmsStatus.value == "Waiting for Bluetooth…" })
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(waitFor { DashState.bms.value != null })
    }

    @Test
    fun framesAreJoinedFromChunksAndGarbageAndBadFramesAreSkipped() {
        connect()
        // Clearing the sample means any sample seen later was decoded from the bytes sent below.
        DashState.clearBms("test")
        val good = bms.cellInfoFrame()
        val other = standIn("soc" to "55").cellInfoFrame()
        val bad = standIn("soc" to "44").cellInfoFrame().also { it[299] = (it[299] + 1).toByte() }
        // Leading garbage, a frame with a bad checksum and half of a good frame: nothing is
        // complete and valid yet, so there is no sample.
        bms.send(byteArrayOf(1, 2, 0x55, 0xAA.toByte(), 3) + bad + good.copyOf(150))
        assertEquals(null, DashState.bms.value)
        bms.send(good.copyOfRange(150, 300) + byteArrayOf(9, 9) + other)
        // The rest of the good frame completes it, two garbage bytes are skipped, and the frame
        // with SoC 55 is the last one decoded.
        assertTrue(waitFor { DashState.bms.value?.socPct == 55 })
    }

    @Test
    fun staleDataClearsTheSample() {
        connect()
        bms.mute = true
        // No frame for 15 s: the watchdog drops the sample and the link.
        assertTrue(waitFor(25_000) { DashState.bms.value == null })
    }
}
