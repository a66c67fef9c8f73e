package nl.bradetec.voltronjk.service

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Live BLE scan.
 *
 * Runs a low-latency scan (12 seconds by default) and collects every
 * device that advertises a name, sorted by signal strength.
 */
object BleScanner {
    data class Discovered(val mac: String, val name: String, val rssi: Int)

    private val _results = MutableStateFlow<List<Discovered>>(emptyList())
    val results: StateFlow<List<Discovered>> = _results
    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning

    private const val TAG = "BleScanner"
    @Volatile private var callback: ScanCallback? = null
    /** Wall-clock millis when the current scan is due to stop. */
    @Volatile private var stopAt: Long = 0L

    /**
     * Starts a live scan that self-terminates at [timeoutMs] from now.
     * Any scan already running is stopped first. [scanning] flips back
     * to false when the scan ends.
     */
    @SuppressLint("MissingPermission")
    fun start(ctx: Context, timeoutMs: Long = DEFAULT_TIMEOUT_MS) {
        val adapter = adapter(ctx) ?: run { Log.w(TAG, "no BluetoothAdapter"); return }
        if (!adapter.isEnabled) { Log.w(TAG, "adapter disabled"); return }
        val scanner = adapter.bluetoothLeScanner ?: return

        // Wipe any prior scan.
        stop(ctx)
        _results.value = emptyList()
        _scanning.value = true
        stopAt = System.currentTimeMillis() + timeoutMs

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device
                // Devices with no name, either cached or advertised, are ignored.
                val name = dev.name ?: result.scanRecord?.deviceName ?: return
                val row = Discovered(dev.address, name, result.rssi)
                // Keeps one row per MAC with the latest RSSI, strongest first. It assigns a new
                // list so the StateFlow emits.
                val cur = _results.value.toMutableList()
                val idx = cur.indexOfFirst { it.mac == row.mac }
                if (idx >= 0) cur[idx] = row else cur += row
                _results.value = cur.sortedByDescending { it.rssi }
            }
            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "scan failed: $errorCode")
                // callback stays set here, so the timer still calls stop() when it fires.
                _scanning.value = false
            }
        }
        callback = cb

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            // Null filters report every advertising device.
            scanner.startScan(null, settings, cb)
        } catch (se: SecurityException) {
            Log.w(TAG, "no BLUETOOTH_SCAN permission: ${se.message}")
            _scanning.value = false
            return
        }

        // Auto-stop timer; only stops the scan it was started for.
        Thread({
            try { Thread.sleep(timeoutMs) } catch (_: InterruptedException) {}
            // A later start() or stop() replaces callback, so an old timer never stops a newer
            // scan.
            if (callback === cb) stop(ctx)
        }, "ble-scan-timer").apply { isDaemon = true; start() }
    }

    /** Stop a running scan immediately. Idempotent. */
    @SuppressLint("MissingPermission")
    fun stop(ctx: Context) {
        // Even with no scan running, scanning is forced back to false.
        val cb = callback ?: run { _scanning.value = false; return }
        callback = null
        // Errors are swallowed so that scanning is always reset afterwards.
        try { adapter(ctx)?.bluetoothLeScanner?.stopScan(cb) } catch (_: SecurityException) {} catch (_: Exception) {}
        _scanning.value = false
    }

    @SuppressLint("MissingPermission")
    private fun adapter(ctx: Context): BluetoothAdapter? {
        val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return bm?.adapter
    }

    const val DEFAULT_TIMEOUT_MS = 12_000L
}
