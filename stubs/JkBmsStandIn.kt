/*
 * STAND-IN for a device: the JK BMS at the other end of Bluetooth LE. Not part of the app.
 * It plugs into Robolectric's Bluetooth shadows: it advertises its name and MAC to LE scans,
 * accepts the app's GATT connection, offers service FFE0 with characteristic FFE1 and its CCCD,
 * and answers the requests written to FFE1 as the device does: 0x97 with a device-info frame
 * (type 0x03), 0x96 with a cell-info frame (type 0x02), each 300 bytes with the checksum in byte
 * 299, delivered in MTU-sized notification chunks on its own thread. Frames are built from a
 * properties file (stubs/bms.properties) in the layout that the file names.
 */
package nl.bradetec.voltronjk.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executors
import nl.bradetec.voltronjk.data.JkBmsFrame
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

class JkBmsStandIn(val props: Properties) {

    val name: String get() = props.getProperty("name")
    val mac: String get() = props.getProperty("mac")

    /** Requests answered so far, e.g. "0x97", "0x96"; printed as they come. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** While true the device stays connected but answers nothing (stale link). */
    @Volatile var mute = false

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var ffe1: BluetoothGattCharacteristic? = null
    @Volatile private var app: BluetoothGattCallback? = null
    @Volatile private var mtu = 23
    private val radio = Executors.newSingleThreadExecutor { Thread(it, "bms-standin").apply { isDaemon = true } }
    private val started = System.currentTimeMillis()

    /** Switches Bluetooth on, advertises to LE scans and waits for the app's GATT connection. */
    fun putOnAir() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, null, props.getProperty("rssi", "-60").toInt(), System.nanoTime()))
        shadowOf(device).setGattConnectionInterceptor { g -> accept(g) }
    }

    /** Drops the link from the device side. */
    fun disconnect() {
        val g = gatt ?: return
        radio.submit { shadowOf(g).notifyDisconnection(mac) }.get()
    }

    /** Sends raw bytes to the app as FFE1 notifications, MTU-sized, as the device's UART does. */
    fun send(bytes: ByteArray) {
        radio.submit { deliver(bytes) }.get()
    }

    private fun accept(g: BluetoothGatt) {
        val shadow: ShadowBluetoothGatt = shadowOf(g)
        val app = shadow.gattCallback
        this.app = app
        val ffe1 = BluetoothGattCharacteristic(CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        ffe1.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        val svc = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        svc.addCharacteristic(ffe1)
        shadow.addDiscoverableService(svc)
        shadow.allowCharacteristicNotification(ffe1)
        // Every callback goes on to the app; writes to FFE1 are answered from the radio thread,
        // as a real link delivers notifications on its own thread.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                log(if (newState == BluetoothProfile.STATE_CONNECTED) "link up" else "link down")
                app.onConnectionStateChange(g, status, newState)
            }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                this@JkBmsStandIn.mtu = mtu
                log("MTU $mtu")
                app.onMtuChanged(g, mtu, status)
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                log("service FFE0 discovered")
                app.onServicesDiscovered(g, status)
            }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                log("notifications on (CCCD written)")
                app.onDescriptorWrite(g, d, status)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, ch, status)
                @Suppress("DEPRECATION") val req = ch.value.copyOf()
                radio.execute { answer(req) }
            }
        })
        this.ffe1 = ffe1
        gatt = g
        // The link comes up after connectGatt has returned, as on a device.
        radio.execute { Thread.sleep(200); shadow.notifyConnection(mac) }
    }

    private fun answer(req: ByteArray) {
        if (req.size != 20 || req[0] != 0xAA.toByte() || req[1] != 0x55.toByte() ||
            req[2] != 0x90.toByte() || req[3] != 0xEB.toByte() || (req.take(19).sumOf { it.toInt() and 0xFF } and 0xFF) != (req[19].toInt() and 0xFF)) return
        val cmd = req[4].toInt() and 0xFF
        requests += "0x%02X".format(cmd)
        if (mute) return
        val frame = when (cmd) {
            0x97 -> deviceInfoFrame()
            0x96 -> cellInfoFrame()
            else -> return
        }
        log("request 0x%02X answered with a %d-byte type-0x%02X frame".format(cmd, frame.size, frame[4]))
        deliver(frame)
    }

    private fun log(s: String) = println("bms: +%.1f s %s".format((System.currentTimeMillis() - started) / 1000.0, s))

    private fun deliver(bytes: ByteArray) {
        val g = gatt ?: return
        // MTU less the 3-byte ATT header per notification.
        for (chunk in bytes.toList().chunked(mtu - 3)) app?.onCharacteristicChanged(g, ffe1!!, chunk.toByteArray())
    }

    /** Device-info frame: model, hardware, software and serial as NUL-padded ASCII. */
    fun deviceInfoFrame(): ByteArray {
        val f = header(0x03)
        for ((key, off) in listOf("model" to 6, "hw" to 22, "sw" to 38, "serial" to 62)) {
            val s = props.getProperty(key, "").toByteArray(Charsets.US_ASCII).take(16)
            s.forEachIndexed { i, b -> f[off + i] = b }
        }
        return sealed(f)
    }

    /** Cell-info frame in the layout the input names. */
    fun cellInfoFrame(): ByteArray {
        // Resistance block, cell slots and pack-voltage offset per layout; every later field
        // sits at a fixed distance from the pack voltage.
        val (resOff, slots, p) = when (JkBmsFrame.Protocol.valueOf(props.getProperty("layout"))) {
            JkBmsFrame.Protocol.JK02_24S -> Triple(54, 24, 118)
            JkBmsFrame.Protocol.JK02_32S -> Triple(70, 32, 134)
            JkBmsFrame.Protocol.JK_BD_32S -> Triple(70, 32, 150)
        }
        val f = header(0x02)
        val bb = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN)
        ints("cells_mv").take(slots).forEachIndexed { i, v -> bb.putShort(6 + i * 2, v.toShort()) }
        ints("cells_mohm").take(slots).forEachIndexed { i, v -> bb.putShort(resOff + i * 2, v.toShort()) }
        bb.putInt(p, int("pack_mv"))
        bb.putInt(p + 8, int("current_ma"))
        bb.putShort(p + 12, tenths("temp1_c"))
        bb.putShort(p + 14, tenths("temp2_c"))
        bb.putShort(p + 16, tenths("mos_temp_c"))
        bb.putShort(p + 18, int("error_bits").toShort())
        bb.putShort(p + 20, int("balance_current_ma").toShort())
        f[p + 22] = int("balance_status").toByte()
        f[p + 23] = int("soc").toByte()
        bb.putInt(p + 24, int("remaining_mah"))
        bb.putInt(p + 28, int("full_mah"))
        bb.putInt(p + 32, int("cycles"))
        f[p + 40] = int("soh").toByte()
        bb.putInt(p + 44, int("runtime_s"))
        f[p + 48] = int("charge_mos").toByte()
        f[p + 49] = int("discharge_mos").toByte()
        return sealed(f)
    }

    private fun int(key: String) = props.getProperty(key, "0").trim().toLong().toInt()
    private fun ints(key: String) = props.getProperty(key, "").split(',').filter { it.isNotBlank() }.map { it.trim().toInt() }
    private fun tenths(key: String) = Math.round(props.getProperty(key, "0").trim().toFloat() * 10).toShort()

    private fun header(type: Int) = ByteArray(300).also {
        JkBmsFrame.PREAMBLE.copyInto(it)
        it[4] = type.toByte()
    }

    private fun sealed(f: ByteArray) = f.also { it[299] = (it.take(299).sumOf { b -> b.toInt() and 0xFF } and 0xFF).toByte() }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val CHAR_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun load(path: String) = JkBmsStandIn(Properties().apply { File(path).reader().use { load(it) } })
    }
}
