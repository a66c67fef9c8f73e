package nl.bradetec.voltronjk.data

/**
 * Typed representation of a complete JK BMS polling cycle.
 */
data class JkSample(
    /** Cell voltages in millivolts; unused slots are 0. */
    val cellsMv: IntArray,
    /** Per-cell resistance in mΩ. */
    val cellResistancesMohm: IntArray,
    /** Number of active cells at the start of [cellsMv]. */
    val cellCount: Int,
    val maxSlots: Int,

    val packVolts: Float,
    val currentA: Float,
    val socPct: Int,
    val temp1C: Float?,
    val temp2C: Float?,
    val mosTempC: Float?,
    val balanceCurrent: Float,
    val balancerActive: Boolean,
    val balancerStatus: Int,

    val chargeMosOn: Boolean,
    val dischargeMosOn: Boolean,
    val capacityRemainingAh: Float,
    val fullCapacityAh: Float,
    val chargeCycles: Int,
    val sohPct: Int,
    val totalRuntimeSec: Long,

    /** Raw error status bits. */
    val errorBits: Int,
) {
    /** Lowest non-zero cell voltage in the active cell range. */
    val cellMinMv: Int? get() = cellsMv.take(cellCount).filter { it > 0 }.minOrNull()

    /** Highest non-zero cell voltage in the active cell range. */
    val cellMaxMv: Int? get() = cellsMv.take(cellCount).filter { it > 0 }.maxOrNull()

    /** Cell-to-cell spread in mV. */
    val cellDeltaMv: Int? get() {
        // Null when every active cell reads 0 or cellCount is 0; e.g. 3300 and 3350 give 50.
        val mn = cellMinMv ?: return null
        val mx = cellMaxMv ?: return null
        return mx - mn
    }

    /** P = V × I. */
    val powerW: Float get() = packVolts * currentA

    /** Nominal energy capacity in kWh. */
    val nominalKwh: Float get() = fullCapacityAh * packVolts / 1000f

    /** Human-readable accumulated runtime string, e.g. "3d 14h". */
    val runtimeFormatted: String get() {
        // Example: 310000 s is 3 days plus 50800 s, which is 14 whole hours, giving "3d 14h".
        // Leftover minutes are dropped.
        val days  = totalRuntimeSec / 86400L
        val hours = (totalRuntimeSec % 86400L) / 3600L
        return buildString {
            // The day part is left out under one day, e.g. "5h".
            if (days > 0) append("${days}d ")
            append("${hours}h")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JkSample) return false
        // Arrays are compared by content, because the generated data-class equals would compare
        // array references. maxSlots, balanceCurrent, balancerStatus and totalRuntimeSec are not
        // compared, so samples differing only in those are equal.
        return cellsMv.contentEquals(other.cellsMv) &&
               cellResistancesMohm.contentEquals(other.cellResistancesMohm) &&
               cellCount == other.cellCount &&
               packVolts == other.packVolts &&
               currentA  == other.currentA  &&
               socPct    == other.socPct    &&
               temp1C    == other.temp1C    &&
               temp2C    == other.temp2C    &&
               mosTempC  == other.mosTempC  &&
               balancerActive == other.balancerActive &&
               chargeMosOn    == other.chargeMosOn    &&
               dischargeMosOn == other.dischargeMosOn &&
               capacityRemainingAh == other.capacityRemainingAh &&
               fullCapacityAh == other.fullCapacityAh &&
               chargeCycles   == other.chargeCycles   &&
               sohPct    == other.sohPct    &&
               errorBits == other.errorBits
    }

    /**
     * Hashes only fields that equals compares, so equal samples always share a hash code.
     */
    override fun hashCode(): Int {
        var result = cellsMv.contentHashCode()
        result = result * 31 + packVolts.hashCode()
        result = result * 31 + currentA.hashCode()
        result = result * 31 + socPct
        result = result * 31 + errorBits
        return result
    }

}
