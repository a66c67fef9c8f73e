package nl.bradetec.voltronjk.data

/**
 * Dash derivations: remaining range from SOC and a learned Wh/km.
 * Pure functions over the BMS sample + persisted learned values.
 */
object DashCompute {

    /** Speed limit in km/h. */
    const val SPEED_LIMIT_KMH = 45f

    /** km per kWh from the learned consumption, or a default when nothing is learned yet. */
    private val kmPerKwh: Float
        get() {
            val whPerKm = Prefs.learnedWhPerKm.value
            // Example: 70 Wh/km gives 1000 / 70 ≈ 14.29 km/kWh, the same as the default.
            return if (whPerKm > 0f) 1000f / whPerKm else 14.29f
        }

    /** Estimated remaining range [km] using learned consumption. */
    fun remainingKm(s: JkSample): Int {
        if (s.socPct <= 0) return 0
        val remainingKwh = s.nominalKwh * (s.socPct / 100f)
        // Example: 2 kWh at 50 % SOC with the default gives 14 km. The result is capped at 999.
        return (kmPerKwh * remainingKwh).toInt().coerceIn(0, 999)
    }

    /** Range at 100 % SOC, at least 1 km. */
    fun maxRangeKm(s: JkSample): Int {
        return (s.nominalKwh * kmPerKwh).toInt().coerceAtLeast(1)
    }
}
