package nl.bradetec.voltronjk.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs

/**
 * Process-wide live dashboard state: BMS sample, GPS speed and position,
 * and trip distance.
 */
object DashState {

    // -- JK BMS --------------------------------------------------------
    private val _bms = MutableStateFlow<JkSample?>(null)
    val bms: StateFlow<JkSample?> = _bms

    /** System time when the BMS sample was last updated (for staleness UI). */
    private val _bmsAgeMsAt = MutableStateFlow(0L)
    val bmsAgeMsAt: StateFlow<Long> = _bmsAgeMsAt

    /** BLE connection status string (for UI status line). */
    private val _bmsStatus = MutableStateFlow("Waiting for JK BMS…")
    val bmsStatus: StateFlow<String> = _bmsStatus

    /** Last ingest time in ms for deriving Wh/km. */
    @Volatile
    private var lastBmsSampleMs: Long = 0L

    // -- GPS speed -----------------------------------------------------
    private val _speedKmh = MutableStateFlow(0f)
    val speedKmh: StateFlow<Float> = _speedKmh

    /** False when the GPS fix is lost. */
    private val _speedValid = MutableStateFlow(false)
    val speedValid: StateFlow<Boolean> = _speedValid

    /** GPS speed (km/h), snapped to zero below the noise floor. */
    private val _gpsSpeedKmh = MutableStateFlow(0f)
    val gpsSpeedKmh: StateFlow<Float> = _gpsSpeedKmh

    /** Last GPS horizontal accuracy in meters (null = unknown). */
    private val _gpsAccuracyM = MutableStateFlow<Float?>(null)
    val gpsAccuracyM: StateFlow<Float?> = _gpsAccuracyM

    private val _gpsHasFix = MutableStateFlow(false)
    val gpsHasFix: StateFlow<Boolean> = _gpsHasFix

    @Volatile private var smoothedSpeed: Float = 0f

    // GPS position.
    private val _lat = MutableStateFlow<Double?>(null)
    val lat: StateFlow<Double?> = _lat
    private val _lng = MutableStateFlow<Double?>(null)
    val lng: StateFlow<Double?> = _lng

    // -- Derived dashboard -------------------------------------------------
    /** Distance traveled since start or the last [resetTrip] [km]. */
    private val _tripKm = MutableStateFlow(0f)
    val tripKm: StateFlow<Float> = _tripKm

    /** Last GPS fix timestamp for distance integration gating. */
    @Volatile private var lastFixMs: Long = 0L

    // ---- Mutators ----------------------------------------------------------
    fun ingest(sample: JkSample) {
        val now = System.currentTimeMillis()
        // Wh bookkeeping from pack voltage × current × dt.
        _bms.value?.let { prev ->
            if (lastBmsSampleMs > 0 && sample.currentA < -0.5f) {
                val dtHours = (now - lastBmsSampleMs) / 3_600_000f
                // The 0.01 h bound is 36 s. An interval that goes negative because the clock
                // stepped back also fails this check.
                if (dtHours in 0f..0.01f) {  // skip >36 s gaps (e.g. reconnect)
                    // Current is negative while discharging, so abs gives positive power. The
                    // newer sample's power is applied to the whole interval.
                    val avgPowerW = abs(sample.packVolts * sample.currentA)
                    val wh = avgPowerW * dtHours
                    if (wh > 0f && wh < 50f) {
                        Prefs.updateLearnedConsumption(wh, 0f)
                    }
                }
            }
        }
        // This is stamped on every sample, even charging or skipped ones, so the next interval
        // never spans them.
        lastBmsSampleMs = now
        _bms.value = sample
        _bmsAgeMsAt.value = now
    }

    fun clearBms(reason: String) {
        // With no sample held, the next ingest skips Wh bookkeeping.
        _bms.value = null
        _bmsStatus.value = reason
    }

    fun setBmsStatus(msg: String) { _bmsStatus.value = msg }

    /** GPS tick: updates speed and position, and
     *  distance-integrates the trip. */
    fun ingestGps(lat: Double, lng: Double, speedKmh: Float, accuracyM: Float?) {
        // Longitude first: collectors of lat (the tracking upload) may run at once on this thread
        // and read lng.
        _lng.value = lng
        _lat.value = lat
        _gpsAccuracyM.value = accuracyM
        _gpsHasFix.value = true

        // Below the noise floor the phone often reports junk jitter — snap
        // to zero so the gauge settles cleanly at standstill.
        val raw = if (speedKmh < 3f) 0f else speedKmh
        _gpsSpeedKmh.value = raw
        _speedKmh.value = raw
        _speedValid.value = true

        // EMA of speed gates distance integration against single-fix spikes.
        smoothedSpeed += (speedKmh - smoothedSpeed) * 0.3f

        val now = System.currentTimeMillis()
        val accOk = accuracyM != null && accuracyM < 20f
        // Unknown accuracy blocks integration.
        if (lastFixMs != 0L && smoothedSpeed > 4f && accOk) {
            val dtHours = (now - lastFixMs) / 3_600_000f
            // Example: 36 km/h over 1 s adds 0.01 km.
            val deltaKm = speedKmh * dtHours
            _tripKm.value += deltaKm
            // The trip takes every delta, but learning only takes deltas under 1 km.
            if (deltaKm > 0f && deltaKm < 1f) {
                Prefs.updateLearnedConsumption(0f, deltaKm)
            }
        }
        lastFixMs = now
    }

    fun gpsLost() {
        _gpsHasFix.value = false
        _gpsSpeedKmh.value = 0f
        _lat.value = null
        _lng.value = null
        smoothedSpeed = 0f
        // Zero makes the first fix after recovery only set the timestamp.
        lastFixMs = 0L
        _speedKmh.value = 0f
        _speedValid.value = false
    }

    fun resetTrip() {
        _tripKm.value = 0f
    }
}
