package nl.bradetec.voltronjk.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import nl.bradetec.voltronjk.data.DashState
import nl.bradetec.voltronjk.data.JkBmsFrame
import nl.bradetec.voltronjk.data.Prefs
import nl.bradetec.voltronjk.widget.BatteryWidgetProvider
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * JK BMS BLE transport.
 *
 * Connects to the bound BLE MAC, subscribes to FFE1 notifications,
 * accumulates incoming notification chunks into a frame-boundary buffer,
 * and only ingests complete 300-byte frames to [DashState]. Once the
 * handshake completes we send a cell-info poll request every 10 s.
 *
 * BLE permission model:
 *   - `BLUETOOTH_CONNECT` is a runtime-granted permission on API 31+.
 *     We re-check it before any operation that would throw
 *     SecurityException — if it is missing at start, we post a notification
 *     saying the permission is required and stop the service cleanly.
 *
 * Reconnect:
 *   A supervisor thread watches the gatt state — if it's null and a MAC
 *   is bound, it calls [BluetoothDevice.connectGatt] (non-auto-connect),
 *   backing off exponentially on failure. A stale-data watchdog forces
 *   a reconnect when no frames arrive.
 */
class JkBleService : Service() {

    companion object {
        private const val TAG = "VoltronJkBle"
        private const val CHANNEL_ID = "voltronjk_ble"
        private const val NOTIF_ID = 43

        /** JK BMS custom BLE service + characteristic. */
        val SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val CHAR_UUID:    UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")

        /** Standard Client Characteristic Configuration Descriptor —
         *  write 0x0001 to enable notifications on any characteristic. */
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val REQUESTED_MTU = 247
        private const val BACKOFF_MIN_MS = 3_000L
        private const val BACKOFF_MAX_MS = 30_000L

        /** Send a cell-info request every 10 s once notifications are live. */
        private const val POLL_INTERVAL_MS = 10_000L

        /** If no data arrives for this long, force disconnect+reconnect */
        private const val STALE_DATA_MS = 15_000L

        /** Throttle widget refresh to at most once per second. */
        private const val WIDGET_UPDATE_MIN_MS = 1_000L
    }

    private val running = AtomicBoolean(false)
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var ffe1Char: BluetoothGattCharacteristic? = null
    private val gattLock = Any()
    private var supervisor: Thread? = null
    private var poller: Thread? = null
    private var backoffMs: Long = BACKOFF_MIN_MS

    /** Set true once the first 0x96 cell-info request has been sent after
     *  the device-info reply on this GATT connection. The poller only
     *  sends 0x96 cell-info requests once this is set. */
    @Volatile private var notifyReady = false
    @Volatile private var handshakeSent96 = false

    /** Timestamp of last received data frame (for stale detection). */
    @Volatile private var lastDataMs: Long = 0

    /** Last widget push timestamp (throttle to once per second). */
    private var lastWidgetPushMs: Long = 0L

    /**
     * The window holds 4096 bytes, enough for 13 whole 300-byte frames. wlen counts the valid
     * bytes from index 0.
     */
    private val window = ByteArray(4096)
    private var wlen = 0
    private val windowLock = Any()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, "JK BMS link (BLE)",
            NotificationManager.IMPORTANCE_LOW
        ))
        // Guard against BLUETOOTH_CONNECT being revoked — we'd start then immediately
        // throw SecurityException on first GATT operation.
        if (!hasBluetoothConnect()) {
            Log.w(TAG, "no BLUETOOTH_CONNECT — bailing out cleanly")
            // startForeground is still called before stopSelf, because a service started in the
            // foreground must post its notification promptly even if it stops at once.
            try { startForeground(NOTIF_ID, buildNotification("Bluetooth permission required")) }
            catch (_: Exception) {}
            stopSelf()
            return
        }
        try {
            startForeground(NOTIF_ID, buildNotification("Looking for JK BMS…"))
        } catch (se: SecurityException) {
            Log.e(TAG, "startForeground rejected", se)
            stopSelf()
            return
        }
        // Listen for BT adapter state changes so we react to BT being turned
        // off/on immediately instead of grinding through the backoff sleep.
        try {
            registerReceiver(btStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        } catch (_: Exception) {}
    }

    /** Reacts to BT adapter transitions in real-time. On BT off we
     *  tear down GATT and flip the dashboard to a "waiting for
     *  Bluetooth" state so the user knows exactly what's happening.
     *  On BT on we wake the supervisor which skips its backoff sleep. */
    private val btStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR)
            when (state) {
                // TURNING_OFF is handled as well, so the GATT is closed before the adapter is
                // fully off.
                BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                    Log.w(TAG, "BT adapter OFF — closing GATT")
                    closeGatt()
                    DashState.clearBms("Waiting for Bluetooth…")
                    try { BatteryWidgetProvider.pokeAll(this@JkBleService) } catch (_: Exception) {}
                }
                BluetoothAdapter.STATE_ON -> {
                    Log.i(TAG, "BT adapter ON — waking supervisor")
                    resetBackoff()
                    // The interrupt cuts short whatever sleep the supervisor is in, so the
                    // reconnect does not wait out the backoff.
                    supervisor?.interrupt()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!hasBluetoothConnect()) { stopSelf(); return START_NOT_STICKY }
        // compareAndSet ensures that repeated start commands never spawn a second pair of threads.
        if (running.compareAndSet(false, true)) {
            supervisor = Thread(::supervisorLoop, "jk-ble-supervisor").apply { isDaemon = true; start() }
            poller     = Thread(::pollerLoop,     "jk-ble-poller"    ).apply { isDaemon = true; start() }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the threads
        // then restart through this method.
        return START_STICKY
    }

    override fun onDestroy() {
        running.set(false)
        try { unregisterReceiver(btStateReceiver) } catch (_: Exception) {}
        try { supervisor?.interrupt() } catch (_: Exception) {}
        try { poller?.interrupt() }     catch (_: Exception) {}
        closeGatt()
        // Flip dash back to "waiting/disconnected" so we don't keep showing
        // the last good reading after the service is gone.
        DashState.clearBms("BLE service stopped")
        try { BatteryWidgetProvider.pokeAll(this) } catch (_: Exception) {}
        super.onDestroy()
    }

    // ── Permission + notify helpers ─────────────────────────────────────────

    private fun buildNotification(text: String): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("VoltronJK · BLE")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setOngoing(true)
            .build()

    private fun updateStatus(text: String) {
        // Does nothing after onDestroy clears running, so late GATT callbacks cannot repost the
        // notification or overwrite the status that onDestroy set.
        if (!running.get()) return
        DashState.setBmsStatus(text)
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(text))
        } catch (_: Exception) {}
    }

    /**
     * BLUETOOTH_CONNECT exists only from API 31, so older releases need no runtime check.
     */
    private fun hasBluetoothConnect(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    // ── Supervisor: ensures GATT is always alive or reconnecting ────────────

    private fun supervisorLoop() {
        while (running.get()) {
            // Waits for Prefs to load before reading the bound MAC.
            if (!Prefs.isReady()) { sleep(1_000); continue }
            val boundMac = Prefs.bleBoundMac.value
            if (boundMac.isNullOrBlank()) {
                updateStatus("No BLE device bound — open Settings → BMS")
                resetBackoff()
                sleep(2_000)
                continue
            }
            val g = synchronized(gattLock) { gatt }
            if (g == null) {
                when (connect(boundMac)) {
                    // An OK result only means connectGatt returned an object. The watchdog sees
                    // the result of the link on the next pass.
                    ConnResult.OK -> { sleep(3_000); continue }
                    ConnResult.ADAPTER_OFF -> { sleep(2_000); continue }
                    ConnResult.FAILED -> {
                        // Backoff goes 3 s, 6 s, 12 s, 24 s and then stays at 30 s. It resets to 3
                        // s on STATE_CONNECTED, when Bluetooth turns on, or when no device is
                        // bound.
                        sleep(backoffMs); bumpBackoff(); continue
                    }
                }
            }
            // Stale-data watchdog: if connected but no data for STALE_DATA_MS,
            // force disconnect+reconnect to unstick a dead notification.
            if (lastDataMs > 0 && System.currentTimeMillis() - lastDataMs > STALE_DATA_MS) {
                Log.w(TAG, "No data for ${STALE_DATA_MS}ms — forcing reconnect")
                updateStatus("BLE stale — reconnecting…")
                DashState.clearBms("BLE stale")
                try { BatteryWidgetProvider.pokeAll(this) } catch (_: Exception) {}
                closeGatt()
                lastDataMs = 0
                sleep(1_000)
                continue
            }
            sleep(3_000)
        }
    }

    /** Poller: every [POLL_INTERVAL_MS] sends a cell-info request if
     *  we're currently connected and notifications are subscribed. We
     *  intentionally keep this loop independent of the supervisor —
     *  a brief supervisor cycle must not skip a poll. */
    private fun pollerLoop() {
        // The same request bytes are reused for every poll.
        val pollCmd = JkBmsFrame.buildCellInfoRequest()
        while (running.get()) {
            // Sleeps first, so the first poll comes at least 10 s after startup. The handshake
            // itself sends the first 0x96.
            sleep(POLL_INTERVAL_MS)
            if (!notifyReady) continue
            // Both fields are read under one lock so the characteristic and the GATT belong to the
            // same connection.
            val (ch, g) = synchronized(gattLock) { ffe1Char to gatt }
            if (ch == null || g == null) continue
            try {
                ch.value = pollCmd
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                g.writeCharacteristic(ch)
            } catch (e: Exception) {
                Log.w(TAG, "poll write failed: ${e.message}")
            }
        }
    }

    // ── Connect / disconnect ───────────────────────────────────────────────

    private enum class ConnResult { OK, ADAPTER_OFF, FAILED }

    private fun connect(mac: String): ConnResult {
        if (!hasBluetoothConnect()) {
            updateStatus("Bluetooth permission missing"); return ConnResult.FAILED
        }
        val mgr = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: run { updateStatus("Bluetooth service unavailable"); return ConnResult.FAILED }
        val adapter = mgr.adapter ?: run { updateStatus("No Bluetooth adapter"); return ConnResult.FAILED }
        if (!adapter.isEnabled) {
            // Wait — treat the same as a transient failure but with a short backoff.
            updateStatus("Waiting for Bluetooth…")
            return ConnResult.ADAPTER_OFF
        }
        val device = try { adapter.getRemoteDevice(mac) }
        catch (e: IllegalArgumentException) {
            updateStatus("Invalid BLE MAC: $mac"); return ConnResult.FAILED
        }
        updateStatus("Connecting ${Prefs.bleBoundName.value ?: "JK BMS"}…")
        return try {
            val g = device.connectGatt(this, /*autoConnect=*/false, gattCb,
                BluetoothDevice.TRANSPORT_LE)
            if (g == null) { updateStatus("connectGatt returned null"); return ConnResult.FAILED }
            synchronized(gattLock) {
                // Closes any previous client before replacing it, so an old GATT handle is never
                // left open and unreferenced.
                gatt?.let { try { it.close() } catch (_: Exception) {} }
                gatt = g
            }
            ConnResult.OK
        } catch (e: SecurityException) {
            // BLUETOOTH_CONNECT permission revoked while running.
            updateStatus("BLUETOOTH_CONNECT revoked")
            ConnResult.FAILED
        } catch (t: Throwable) {
            Log.e(TAG, "connectGatt threw", t)
            updateStatus("BLE connect error: ${t.message}")
            ConnResult.FAILED
        }
    }

    // ── GATT callback ──────────────────────────────────────────────────────

    private val gattCb: BluetoothGattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    updateStatus("BLE connected — negotiating…")
                    // Leftover bytes from the previous connection are discarded so they cannot
                    // merge with new frames.
                    synchronized(windowLock) { wlen = 0 }
                    notifyReady = false
                    handshakeSent96 = false
                    resetBackoff()
                    // Starts the stale-data timer, so a connection that never reaches streaming
                    // still gets torn down.
                    lastDataMs = System.currentTimeMillis()
                    // Ask for a bigger MTU. Fires onMtuChanged below,
                    // then onServicesDiscovered, then we subscribe.
                    try { g.requestMtu(REQUESTED_MTU) } catch (_: Exception) {}
                    // Request high connection priority (shorter connection interval).
                    try { g.requestConnectionPriority(
                        BluetoothGatt.CONNECTION_PRIORITY_HIGH) } catch (_: Exception) {}
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.w(TAG, "disconnect status=$status")
                    }
                    notifyReady = false
                    handshakeSent96 = false
                    updateStatus("BLE disconnected — reconnecting…")
                    // Drop to "waiting" so the main screen doesn't keep showing
                    // the last good battery reading indefinitely.
                    DashState.clearBms("BLE disconnected")
                    try { BatteryWidgetProvider.pokeAll(this@JkBleService) } catch (_: Exception) {}
                    synchronized(gattLock) {
                        // Identity check: a late disconnect from an older GATT must not clear the
                        // field once connect() has already stored a newer one.
                        if (gatt === g) { gatt = null; ffe1Char = null }
                    }
                    // Close runs even when the gatt field already points elsewhere, so the client
                    // handle for this connection is always released.
                    try { g.close() } catch (_: Exception) {}
                    // Supervisor will notice gatt==null on its next tick and
                    // reconnect. Wake it early.
                    supervisor?.interrupt()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            Log.i(TAG, "mtu=$mtu status=$status")
            // Now discover services with the larger MTU in effect.
            try { g.discoverServices() } catch (_: Exception) {}
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                updateStatus("BLE service discovery failed ($status)")
                return
            }
            val svc = g.getService(SERVICE_UUID) ?: run {
                updateStatus("FFE0 service not found on device"); return
            }
            val ch = svc.getCharacteristic(CHAR_UUID) ?: run {
                updateStatus("FFE1 characteristic missing"); return
            }
            synchronized(gattLock) { ffe1Char = ch }
            // Subscribe to notifications. Setting local-enable + writing CCCD descriptor.
            // If the descriptor is missing we disconnect so the supervisor reconnects
            // and tries again. Otherwise the GATT looks alive but delivers no data.
            try {
                g.setCharacteristicNotification(ch, true)
                // Without the CCCD, notifications cannot be enabled, so the link is dropped and
                // the supervisor reconnects.
                val cccd = ch.getDescriptor(CCCD_UUID) ?: run {
                    Log.e(TAG, "CCCD descriptor missing — cannot subscribe")
                    updateStatus("BLE: no CCCD — reconnecting")
                    try { g.disconnect() } catch (_: Exception) {}
                    return
                }
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                g.writeDescriptor(cccd)
            } catch (_: Exception) {}
            updateStatus("BLE connected — handshake…")
        }

        // The only descriptor this class writes is the CCCD, so any callback here is the reply to
        // the notification subscribe.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // The CCCD write either confirmed the BMS now has notify
            // subscribed (status==GATT_SUCCESS) or didn't. If it
            // didn't, the BMS will never respond — disconnect so the
            // supervisor reconnects fresh instead of leaving us in a
            // half-dead state.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "CCCD write failed status=$status — forcing reconnect")
                updateStatus("BLE notify failed ($status) — reconnecting")
                notifyReady = false
                handshakeSent96 = false
                try { g.disconnect() } catch (_: Exception) {}
                return
            }
            // First send the device-info request (0x97). The BMS
            // replies with a type=0x03 frame, and only after seeing
            // that reply do we send the first cell-info request
            // (0x96) — see handleDeviceInfo().
            val ch = synchronized(gattLock) { ffe1Char } ?: return
            try {
                ch.value = JkBmsFrame.buildDeviceInfoRequest()
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                val ok = g.writeCharacteristic(ch)
                Log.i(TAG, "handshake: sent 0x97 device-info request (ok=$ok)")
                updateStatus("JK BMS: waiting for device info…")
            } catch (e: Exception) {
                Log.w(TAG, "handshake 0x97 write failed: ${e.message}")
            }
        }

        /** Legacy characteristic change callback, used where the
         *  (g, c, ByteArray) variant below is not delivered. */
        @Deprecated("Overridden for legacy delivery path")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // Only FFE1 notifications are fed to the frame window.
            if (ch.uuid != CHAR_UUID) return
            val chunk = ch.value ?: return
            ingestBytes(chunk)
        }

        /** API-33+ variant. */
        override fun onCharacteristicChanged(
            g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray
        ) {
            if (ch.uuid != CHAR_UUID) return
            ingestBytes(value)
        }
    }

    // ── Frame window + ingest ──────────────────────────────────────────────

    private fun ingestBytes(bytes: ByteArray) {
        // Verbose trace so we can tell from logcat whether the BMS is
        // actually pushing frames after our handshake.
        val hex = bytes.take(20).joinToString(" ") { "%02X".format(it) }
        Log.d(TAG, "BLE chunk ${bytes.size}B: $hex${if (bytes.size > 20) " ..." else ""}")
        // The frame handlers below run while windowLock is held, so their GATT writes happen
        // inside it.
        synchronized(windowLock) {
            // When the new chunk would overflow the 4096-byte window, the oldest bytes are dropped
            // so the newest data is always kept. Example: wlen 4000 and a 200-byte chunk give drop
            // 104, so 3896 bytes stay and the window ends up full at 4096.
            if (wlen + bytes.size > window.size) {
                val drop = wlen + bytes.size - window.size
                System.arraycopy(window, drop, window, 0, wlen - drop)
                wlen -= drop
            }
            System.arraycopy(bytes, 0, window, wlen, bytes.size)
            wlen += bytes.size
            Log.d(TAG, "Window: ${wlen}B, need 300B for frame")

            // Scan for preamble and full 300-byte frame candidates.
            var i = 0
            var foundPreamble = false
            // Only offsets with a complete 300 bytes after them are tested. A preamble in the last
            // 299 bytes stays in the window until later chunks complete it.
            while (i + JkBmsFrame.SIZE <= wlen) {
                if (window[i]   == JkBmsFrame.PREAMBLE[0] &&
                    window[i+1] == JkBmsFrame.PREAMBLE[1] &&
                    window[i+2] == JkBmsFrame.PREAMBLE[2] &&
                    window[i+3] == JkBmsFrame.PREAMBLE[3]) {
                    foundPreamble = true
                    val frame = window.copyOfRange(i, i + JkBmsFrame.SIZE)
                    val frameType = frame[4].toInt() and 0xFF
                    // The whole 300 bytes are consumed before the checksum test, so a frame with a
                    // bad checksum is skipped as a unit rather than rescanned byte by byte.
                    i += JkBmsFrame.SIZE
                    if (!JkBmsFrame.checksumOk(frame)) {
                        val cs = frame[JkBmsFrame.SIZE - 1].toInt() and 0xFF
                        // Recomputes the low byte of the sum of bytes 0..298 only for the log, to
                        // show it next to the stored checksum byte at 299.
                        var sum = 0; for (j in 0 until JkBmsFrame.SIZE - 1) sum += frame[j].toInt() and 0xFF
                        Log.w(TAG, "CRC fail type=0x%02X expected=%d got=%d".format(frameType, cs, sum and 0xFF))
                        continue
                    }
                    when (frameType) {
                        3 -> handleDeviceInfo(frame)
                        2 -> handleCellInfo(frame)
                        1 -> {
                            // BMS-pushed status/settings frames. We
                            // don't yet parse these; log and skip so
                            // the buffer doesn't stall.
                            Log.i(TAG, "settings frame (0x01) received, skipped")
                        }
                        else -> {
                            Log.w(TAG, "unknown frame type 0x%02X".format(frameType))
                        }
                    }
                } else {
                    i += 1
                }
            }
            if (!foundPreamble && wlen >= 4) {
                val winHead = (0 until Math.min(20, wlen)).joinToString(" ") { "%02X".format(window[it]) }
                Log.d(TAG, "No preamble yet. Window head: $winHead")
            }
            // Everything before i is either consumed frames or bytes that matched no preamble, so
            // it is discarded. Example: wlen 450 with a frame at offset 10 leaves i at 310, and
            // the last 140 bytes move to the front.
            if (i > 0) {
                System.arraycopy(window, i, window, 0, wlen - i)
                wlen -= i
            }
        }
    }

    /** Parse device info, send the first cell-info request and mark
     *  notify as ready so the 10 s poller starts firing. */
    private fun handleDeviceInfo(frame: ByteArray) {
        val di = JkBmsFrame.parseDeviceInfo(frame)
        if (di == null) {
            Log.w(TAG, "device info parse failed (CRC or type mismatch)")
            return
        }
        Log.i(TAG, "device: model=${di.model} hw=${di.hw} fw=${di.sw} serial=${di.serial}")

        // Auto-detect protocol from fw version and model.
        val detectedProto = JkBmsFrame.detectProtocolFromSw(di.sw, di.model)
        if (detectedProto != Prefs.protocolVersion.value) {
            Log.i(TAG, "auto-select protocol: ${Prefs.protocolVersion.value} → $detectedProto")
            // The protocol is saved before the first 0x96 goes out, so handleCellInfo parses the
            // reply with the detected version.
            Prefs.setProtocolVersion(detectedProto)
        }

        DashState.setBmsStatus("JK ${di.model.ifBlank { "BMS" }} · fw ${di.sw}")

        // Only now send the first cell-info request. Idempotent — if the
        // BMS re-emits a 0x03 we don't double-send 0x96.
        if (!handshakeSent96) {
            val ch = synchronized(gattLock) { ffe1Char } ?: return
            val g = synchronized(gattLock) { gatt } ?: return
            try {
                ch.value = JkBmsFrame.buildCellInfoRequest()
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                val ok = g.writeCharacteristic(ch)
                Log.i(TAG, "handshake: sent 0x96 cell-info request (ok=$ok)")
                handshakeSent96 = true
                // Set only after the 0x96 write, so the poller never sends cell-info requests
                // before the device-info reply has arrived on this connection.
                notifyReady = true   // enable the 10 s poller
                updateStatus("JK BMS: streaming cell info")
                // Reset watchdog so the first 0x02 has time to arrive
                lastDataMs = System.currentTimeMillis()
            } catch (e: Exception) {
                Log.w(TAG, "handshake 0x96 write failed: ${e.message}")
            }
        }
    }

    /** Parses a cell-info frame with the selected protocol and pushes
     *  the sample to [DashState]. */
    private fun handleCellInfo(frame: ByteArray) {
        val proto = Prefs.protocolVersion.value
        // Diagnostic: dump the bytes at offsets 168-195 from this frame
        // so we can verify the parser is reading the JK spec layout.
        val probe = (168..195).joinToString(" ") { "%02X".format(frame[it].toInt() and 0xFF) }
        Log.w(TAG, "RAW[168..195]: $probe  proto=$proto")
        val sample = JkBmsFrame.parse(frame, proto)
        if (sample == null) {
            Log.w(TAG, "cell-info parse failed with protocol=$proto")
            return
        }
        Log.i(TAG, "cells: n=${sample.cellCount} pack=${sample.packVolts}V I=${sample.currentA}A " +
                   "SoC=${sample.socPct}% capRem=${sample.capacityRemainingAh}Ah " +
                   "capFull=${sample.fullCapacityAh}Ah bal=${sample.balancerStatus}")
        DashState.ingest(sample)
        // Track data arrival time for stale-frame detection.
        val nowMs = System.currentTimeMillis()
        // Only cell-info frames refresh lastDataMs. Device-info and settings frames do not count
        // as data for the watchdog.
        lastDataMs = nowMs
        // Throttle widget refresh to at most once per WIDGET_UPDATE_MIN_MS.
        if (nowMs - lastWidgetPushMs >= WIDGET_UPDATE_MIN_MS) {
            lastWidgetPushMs = nowMs
            try {
                BatteryWidgetProvider.pokeAll(this)
            } catch (_: Exception) {}
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun closeGatt() {
        // Cleared first so the poller stops writing before the GATT goes away.
        notifyReady = false
        handshakeSent96 = false
        // The fields are swapped out under the lock, and disconnect and close run outside it, so
        // no Bluetooth call is made while gattLock is held.
        val g = synchronized(gattLock) {
            val x = gatt; gatt = null; ffe1Char = null; x
        }
        try { g?.disconnect() } catch (_: Exception) {}
        try { g?.close()      } catch (_: Exception) {}
    }

    private fun resetBackoff() { backoffMs = BACKOFF_MIN_MS }
    /**
     * Doubles the delay, capped at BACKOFF_MAX_MS.
     */
    private fun bumpBackoff()  { backoffMs = (backoffMs * 2).coerceAtMost(BACKOFF_MAX_MS) }
    private fun sleep(ms: Long) {
        // An interrupt only cuts this sleep short (a wake-up); keeping the flag set would cut every
        // later sleep too and spin the loops. onDestroy ends them through running.
        try { Thread.sleep(ms) } catch (_: InterruptedException) {}
    }
}
