/*
 * Keeps app settings in a private SharedPreferences file and mirrors each one in a
 * MutableStateFlow whose read-only view callers collect. init must run first: it loads every
 * stored value once, and until then isReady is false and every setter, including the consumption
 * update and reset, returns without doing anything. Each setter changes the flow first, then
 * writes its key in the background with apply. updateLearnedConsumption keeps running Wh and km
 * totals and derives the Wh/km figure from them, while resetLearnedConsumption puts back the 70
 * Wh/km start.
 */
package nl.bradetec.voltronjk.data

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persistent miragejk settings.
 *
 * Values are loaded once in [init] and exposed as StateFlows so the UI can
 * collect them directly and react instantly when any value changes.
 */
object Prefs {
    private const val NAME = "miragejk"
    /**
     * Only touched after an isInitialized check, so reading a value before init never throws.
     */
    private lateinit var sp: SharedPreferences

    private val _tracking = MutableStateFlow(false)
    val trackingEnabled: StateFlow<Boolean> = _tracking

    private val _carName = MutableStateFlow("")
    val carName: StateFlow<String> = _carName

    // BLE binding for auto-connect on boot.
    private val _bleMac = MutableStateFlow<String?>(null)
    val bleBoundMac: StateFlow<String?> = _bleMac
    private val _bleName = MutableStateFlow<String?>(null)
    val bleBoundName: StateFlow<String?> = _bleName

    // ---- BMS configuration ----
    // Cell count, kept within 4..32.
    private val _cellCount = MutableStateFlow(DEFAULT_CELL_COUNT)
    val cellCount: StateFlow<Int> = _cellCount
    // BMS protocol family, defaulting to JK_BD_32S.
    private val _protocol = MutableStateFlow(JkBmsFrame.Protocol.JK_BD_32S)
    val protocolVersion: StateFlow<JkBmsFrame.Protocol> = _protocol

    // Self-calibrating Wh/km baseline. Starts at 70 Wh/km; once at least
    // 0.5 km has been tracked, the accumulated Wh / km ratio replaces it
    // and persists.
    private val _learnedWhPerKm = MutableStateFlow(70f)
    val learnedWhPerKm: StateFlow<Float> = _learnedWhPerKm
    private val _totalWhConsumed = MutableStateFlow(0f)
    val learnedTotalWh: StateFlow<Float> = _totalWhConsumed
    private val _totalKmTracked = MutableStateFlow(0f)
    val learnedTotalKm: StateFlow<Float> = _totalKmTracked

    @Synchronized
    fun init(ctx: Context) {
        // Later calls return here, so values set after the first load are not overwritten by a
        // second read.
        if (::sp.isInitialized) return
        sp = ctx.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        _tracking.value = sp.getBoolean(K_TRACKING, false)
        // getString is typed as nullable, so an absent value is turned into an empty name.
        _carName.value = sp.getString(K_CAR_NAME, "") ?: ""
        _bleMac.value = sp.getString(K_BLE_MAC, null)
        _bleName.value = sp.getString(K_BLE_NAME, null)
        // Unset keys fall back to the default; stored values are clamped
        // into 4..32.
        _cellCount.value = sp.getInt(K_CELL_COUNT, DEFAULT_CELL_COUNT).coerceIn(4, 32)
        // valueOf throws for a stored name that matches no constant, and runCatching turns that
        // into the JK_BD_32S default.
        _protocol.value = runCatching {
            JkBmsFrame.Protocol.valueOf(
                sp.getString(K_PROTOCOL, JkBmsFrame.Protocol.JK_BD_32S.name)
                    ?: JkBmsFrame.Protocol.JK_BD_32S.name
            )
        }.getOrDefault(JkBmsFrame.Protocol.JK_BD_32S)
        _learnedWhPerKm.value = sp.getFloat(K_LEARNED_WH_KM, 70f)
        _totalWhConsumed.value = sp.getFloat(K_LEARNED_TOTAL_WH, 0f)
        _totalKmTracked.value = sp.getFloat(K_LEARNED_TOTAL_KM, 0f)
    }

    fun isReady(): Boolean = ::sp.isInitialized

    fun setTracking(on: Boolean) {
        if (!::sp.isInitialized) return
        _tracking.value = on
        sp.edit().putBoolean(K_TRACKING, on).apply()
    }

    fun setCarName(name: String) {
        if (!::sp.isInitialized) return
        _carName.value = name
        sp.edit().putString(K_CAR_NAME, name).apply()
    }

    /**
     * With SharedPreferences, passing null to putString removes the key, so the next init reads
     * null again and the binding stays cleared.
     */
    fun setBleBinding(mac: String?, name: String?) {
        if (!::sp.isInitialized) return
        _bleMac.value = mac
        _bleName.value = name
        sp.edit().putString(K_BLE_MAC, mac).putString(K_BLE_NAME, name).apply()
    }

    /** Set # of populated cells. Clamped 4..32. */
    fun setCellCount(count: Int) {
        if (!::sp.isInitialized) return
        // Out-of-range input is stored clamped, so 40 is saved as 32 and 2 as 4.
        val clamped = count.coerceIn(4, 32)
        _cellCount.value = clamped
        sp.edit().putInt(K_CELL_COUNT, clamped).apply()
    }

    fun setProtocolVersion(protocol: JkBmsFrame.Protocol) {
        if (!::sp.isInitialized) return
        _protocol.value = protocol
        sp.edit().putString(K_PROTOCOL, protocol.name).apply()
    }

    /** Self-learning Wh/km — accumulates energy and distance to rebase the baseline. */
    fun updateLearnedConsumption(addWh: Float, addKm: Float) {
        if (!::sp.isInitialized) return
        val newWh = _totalWhConsumed.value + addWh
        val newKm = _totalKmTracked.value + addKm
        _totalWhConsumed.value = newWh
        _totalKmTracked.value = newKm
        // The rate only changes once 0.5 km has built up: 30 Wh over 0.4 km keeps the old value,
        // and adding 15 Wh over 0.2 km gives 45 / 0.6 = 75 Wh/km. The result is clamped to
        // 20..200. The current rate is written in every case, even when it was not recomputed.
        if (newKm >= 0.5f) _learnedWhPerKm.value = (newWh / newKm).coerceIn(20f, 200f)
        sp.edit()
            .putFloat(K_LEARNED_TOTAL_WH, newWh)
            .putFloat(K_LEARNED_TOTAL_KM, newKm)
            .putFloat(K_LEARNED_WH_KM, _learnedWhPerKm.value)
            .apply()
    }

    fun resetLearnedConsumption() {
        if (!::sp.isInitialized) return
        _totalWhConsumed.value = 0f
        _totalKmTracked.value = 0f
        _learnedWhPerKm.value = 70f
        sp.edit()
            .putFloat(K_LEARNED_TOTAL_WH, 0f)
            .putFloat(K_LEARNED_TOTAL_KM, 0f)
            .putFloat(K_LEARNED_WH_KM, 70f)
            .apply()
    }

    /**
     * Used both as the initial flow value and as the fallback when the key was never stored.
     */
    const val DEFAULT_CELL_COUNT = 16

    private const val K_TRACKING = "tracking_enabled"
    private const val K_CAR_NAME = "car_name"
    private const val K_BLE_MAC = "ble_bound_mac"
    private const val K_BLE_NAME = "ble_bound_name"
    private const val K_CELL_COUNT = "cell_count"
    private const val K_PROTOCOL = "protocol_version"
    private const val K_LEARNED_WH_KM = "learned_wh_per_km"
    private const val K_LEARNED_TOTAL_WH = "learned_total_wh"
    private const val K_LEARNED_TOTAL_KM = "learned_total_km"
}
