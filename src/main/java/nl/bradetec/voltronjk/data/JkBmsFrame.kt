/*
 * Validates and decodes fixed 300-byte JK-BMS frames and builds the 20-byte request commands that
 * ask for them. parse and parseDeviceInfo both run checksumOk first, then check the type byte at
 * offset 4, and only then read fields. Cell-info frames are routed by Protocol to one of three
 * layout readers. Each reader gathers cell voltages and resistances and passes its own offset
 * table to buildSample, which does the shared decoding and unit scaling into a JkSample.
 * detectProtocolFromSw picks the Protocol from device-info strings, and errorNames turns the
 * decoded error word into readable labels.
 */
package nl.bradetec.voltronjk.data

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes JK-BMS notification frames.
 *
 * Frame layout (300 bytes total):
 *   [0..3]    Preamble 55 AA EB 90
 *   [4]       Type: 0x01 = Settings, 0x02 = Cell info, 0x03 = Device info
 *   [6..]     Cell voltage uint16 slots (2-byte LE), mV; further fields at
 *             layout-dependent offsets (see the per-protocol offsets below)
 *   [299]     Checksum (sum of bytes 0..298 mod 256)
 */
object JkBmsFrame {

    /**
     * Expected first four bytes of an incoming frame. Neither checksumOk nor parse compares
     * against it; they rely only on the size, the checksum and the type byte.
     */
    val PREAMBLE = byteArrayOf(0x55.toByte(), 0xAA.toByte(), 0xEB.toByte(), 0x90.toByte())
    /**
     * checksumOk rejects any other length, so every fixed offset read later falls inside the
     * array.
     */
    const val SIZE = 300

    // Offsets for the JK-BD 32S layout.
    private const val OFF_TYPE = 4
    /**
     * The 32 cell slots of two bytes each fill bytes 6..69, which is why the resistance block
     * starts right after them at 70.
     */
    private const val OFF_CELLS_BD = 6
    private const val OFF_RESISTANCES_BD = 70
    private const val OFF_PACK_MV_BD = 150
    private const val OFF_CURRENT_MA_BD = 158
    private const val OFF_TEMP1_BD = 162
    private const val OFF_TEMP2_BD = 164
    private const val OFF_MOS_TEMP_BD = 166
    private const val OFF_ERRORS_BD = 168
    private const val OFF_BAL_CURRENT_BD = 170
    private const val OFF_BAL_STATUS_BD = 172
    private const val OFF_SOC_BD = 173
    private const val OFF_CAP_REMAIN_BD = 174
    private const val OFF_CAP_FULL_BD = 178
    private const val OFF_CYCLES_BD = 182
    private const val OFF_SOH_BD = 190
    private const val OFF_RUNTIME_BD = 194
    private const val OFF_CHG_MOS_BD = 198
    private const val OFF_DCHG_MOS_BD = 199

    // JK02 24S (standard 24-cell).
    private const val OFF_CELLS_24 = 6
    /**
     * 24 cell slots of two bytes each fill bytes 6..53, so the resistance block begins at 54 and
     * runs to 101.
     */
    private const val OFF_RESISTANCES_24 = 54
    private const val OFF_PACK_MV_24 = 118
    private const val OFF_CURRENT_MA_24 = 126
    private const val OFF_TEMP1_24 = 130
    private const val OFF_TEMP2_24 = 132
    private const val OFF_MOS_TEMP_24 = 134
    private const val OFF_ERRORS_24 = 136
    private const val OFF_BAL_CURRENT_24 = 138
    private const val OFF_BAL_STATUS_24 = 140
    private const val OFF_SOC_24 = 141
    private const val OFF_CAP_REMAIN_24 = 142
    private const val OFF_CAP_FULL_24 = 146
    private const val OFF_CYCLES_24 = 150
    private const val OFF_SOH_24 = 158
    private const val OFF_RUNTIME_24 = 162
    private const val OFF_CHG_MOS_24 = 166
    private const val OFF_DCHG_MOS_24 = 167
    private const val MAX_CELLS_24 = 24

    // JK02 32S. Fields after the cell block shift +16 vs the 24S layout.
    private const val OFF_CELLS_32 = 6
    /**
     * Equals the 24S pack offset 118 plus 16, the room taken by 8 more cell slots in both the
     * voltage and resistance blocks.
     */
    private const val OFF_PACK_MV_32 = 134
    private const val OFF_CURRENT_MA_32 = 142
    private const val OFF_TEMP1_32 = 146
    private const val OFF_TEMP2_32 = 148
    private const val OFF_MOS_TEMP_32 = 150
    private const val OFF_ERRORS_32 = 152
    private const val OFF_BAL_CURRENT_32 = 154
    private const val OFF_BAL_STATUS_32 = 156
    private const val OFF_SOC_32 = 157
    private const val OFF_CAP_REMAIN_32 = 158
    private const val OFF_CAP_FULL_32 = 162
    private const val OFF_CYCLES_32 = 166
    private const val OFF_SOH_32 = 174
    private const val OFF_RUNTIME_32 = 178
    private const val OFF_CHG_MOS_32 = 182
    private const val OFF_DCHG_MOS_32 = 183
    /**
     * Slot count, not the installed cell count: this many slots are always read, and empty slots
     * read as 0.
     */
    private const val MAX_CELLS_32 = 32

    // Extra bytes vs the 24S layout.
    private const val EXTRA_32 = 16
    private const val EXTRA_BD = 32

    /**
     * Returns false for a wrong length before indexing, so a short array never throws here. Bytes
     * are masked to 0..255 before summing, and only the low 8 bits of the sum are compared.
     */
    fun checksumOk(frame: ByteArray): Boolean {
        if (frame.size != SIZE) return false
        var sum = 0
        for (i in 0 until SIZE - 1) sum += frame[i].toInt() and 0xFF
        return (sum and 0xFF) == (frame[SIZE - 1].toInt() and 0xFF)
    }

    fun parse(frame: ByteArray, protocol: Protocol = Protocol.JK02_24S): JkSample? {
        // The checksum runs first, so the type byte is read only after the size is known to be
        // 300.
        if (!checksumOk(frame)) return null
        if (frame[OFF_TYPE] != TYPE_CELL_INFO) return null

        // Absolute-index gets do not move the buffer position, so the buffer and the raw array can
        // be read side by side.
        val bb = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
        return when (protocol) {
            Protocol.JK02_24S -> parse24S(bb, frame)
            Protocol.JK02_32S -> parse32S(bb, frame)
            Protocol.JK_BD_32S -> parseBD(bb, frame)
        }
    }

    private fun parseBD(bb: ByteBuffer, frame: ByteArray): JkSample {
        val maxSlots = MAX_CELLS_32
        // Each slot is an unsigned little-endian 16-bit value; the mask keeps readings of 32768 mV
        // and up from turning negative.
        val cells = IntArray(maxSlots) { bb.getShort(OFF_CELLS_BD + it * 2).toInt() and 0xFFFF }
        val resistances = IntArray(maxSlots) { bb.getShort(OFF_RESISTANCES_BD + it * 2).toInt() and 0xFFFF }
        // Counts every nonzero slot wherever it sits, so a gap between populated slots does not
        // end the count.
        val count = cells.count { it > 0 }
        return buildSample(
            bb, frame, cells, resistances, count, maxSlots,
            offPackMv = OFF_PACK_MV_BD, offCurrentMa = OFF_CURRENT_MA_BD,
            offTemp1 = OFF_TEMP1_BD, offTemp2 = OFF_TEMP2_BD,
            offMosTemp = OFF_MOS_TEMP_BD, offErrors = OFF_ERRORS_BD,
            offBalCurrent = OFF_BAL_CURRENT_BD, offBalStatus = OFF_BAL_STATUS_BD,
            offSoc = OFF_SOC_BD, offCapRemain = OFF_CAP_REMAIN_BD,
            offCapFull = OFF_CAP_FULL_BD, offCycles = OFF_CYCLES_BD,
            offSoh = OFF_SOH_BD, offRuntime = OFF_RUNTIME_BD,
            offChgMos = OFF_CHG_MOS_BD, offDchgMos = OFF_DCHG_MOS_BD,
        )
    }

    private fun parse24S(bb: ByteBuffer, frame: ByteArray): JkSample {
        val maxSlots = MAX_CELLS_24
        // A frame holding 16 cells yields 16 nonzero values followed by 8 zeros, giving count 16.
        val cells = IntArray(maxSlots) { bb.getShort(OFF_CELLS_24 + it * 2).toInt() and 0xFFFF }
        val resistances = IntArray(maxSlots) { bb.getShort(OFF_RESISTANCES_24 + it * 2).toInt() and 0xFFFF }
        val count = cells.count { it > 0 }
        return buildSample(
            bb, frame, cells, resistances, count, maxSlots,
            offPackMv = OFF_PACK_MV_24, offCurrentMa = OFF_CURRENT_MA_24,
            offTemp1 = OFF_TEMP1_24, offTemp2 = OFF_TEMP2_24,
            offMosTemp = OFF_MOS_TEMP_24, offErrors = OFF_ERRORS_24,
            offBalCurrent = OFF_BAL_CURRENT_24, offBalStatus = OFF_BAL_STATUS_24,
            offSoc = OFF_SOC_24, offCapRemain = OFF_CAP_REMAIN_24,
            offCapFull = OFF_CAP_FULL_24, offCycles = OFF_CYCLES_24,
            offSoh = OFF_SOH_24, offRuntime = OFF_RUNTIME_24,
            offChgMos = OFF_CHG_MOS_24, offDchgMos = OFF_DCHG_MOS_24,
        )
    }

    private fun parse32S(bb: ByteBuffer, frame: ByteArray): JkSample {
        val maxSlots = MAX_CELLS_32
        val cells = IntArray(maxSlots) { bb.getShort(OFF_CELLS_32 + it * 2).toInt() and 0xFFFF }
        // Reads 32 resistance slots starting at byte 70.
        val resistances = IntArray(maxSlots) { bb.getShort(70 + it * 2).toInt() and 0xFFFF }
        val count = cells.count { it > 0 }
        return buildSample(
            bb, frame, cells, resistances, count, maxSlots,
            offPackMv = OFF_PACK_MV_32, offCurrentMa = OFF_CURRENT_MA_32,
            offTemp1 = OFF_TEMP1_32, offTemp2 = OFF_TEMP2_32,
            offMosTemp = OFF_MOS_TEMP_32, offErrors = OFF_ERRORS_32,
            offBalCurrent = OFF_BAL_CURRENT_32, offBalStatus = OFF_BAL_STATUS_32,
            offSoc = OFF_SOC_32, offCapRemain = OFF_CAP_REMAIN_32,
            offCapFull = OFF_CAP_FULL_32, offCycles = OFF_CYCLES_32,
            offSoh = OFF_SOH_32, offRuntime = OFF_RUNTIME_32,
            offChgMos = OFF_CHG_MOS_32, offDchgMos = OFF_DCHG_MOS_32,
        )
    }

    private fun buildSample(
        bb: ByteBuffer, frame: ByteArray, cells: IntArray, resistances: IntArray,
        count: Int, maxSlots: Int,
        offPackMv: Int, offCurrentMa: Int,
        offTemp1: Int, offTemp2: Int, offMosTemp: Int,
        offErrors: Int, offBalCurrent: Int, offBalStatus: Int,
        offSoc: Int, offCapRemain: Int, offCapFull: Int,
        offCycles: Int, offSoh: Int, offRuntime: Int,
        offChgMos: Int, offDchgMos: Int,
    ): JkSample {
        // Read as unsigned 32-bit. For example, 53280 becomes 53.28 V after the division below.
        val packMv = bb.getInt(offPackMv).toLong() and 0xFFFFFFFFL
        // Kept signed, so a negative raw value gives a negative currentA.
        val currMa = bb.getInt(offCurrentMa)
        // Temperatures are signed tenths of a degree, so 253 becomes 25.3 °C and -50 becomes -5.0
        // °C. A raw 0 is reported as null rather than as 0 °C.
        val t1 = bb.getShort(offTemp1).toInt()
        val t2 = bb.getShort(offTemp2).toInt()
        val tFet = bb.getShort(offMosTemp).toInt()
        // Masked to 16 unsigned bits, so all bit positions that errorNames tests stay positive.
        val errors = bb.getShort(offErrors).toInt() and 0xFFFF
        val balCurr = bb.getShort(offBalCurrent).toInt()
        // balancerActive is set by any nonzero status, while balancerStatus keeps the raw byte.
        val balStatus = frame[offBalStatus].toInt() and 0xFF
        // Fallback to capRemain/capFull when the SOC byte is 0.
        val socRaw = frame[offSoc].toInt() and 0xFF
        val capRemain = bb.getInt(offCapRemain).toLong() and 0xFFFFFFFFL
        val capFull = bb.getInt(offCapFull).toLong() and 0xFFFFFFFFL
        // The fallback needs both capacities above zero, which also prevents division by zero. For
        // example, capRemain 140000 and capFull 280000 give 100*140000/280000 = 50.
        val soc = if (socRaw == 0 && capFull > 0L && capRemain > 0L) {
            // The multiplication is done in Long, so large capacity values cannot overflow before
            // the division.
            val pct = (100L * capRemain / capFull).toInt()
            pct.coerceIn(0, 100)
        } else {
            socRaw
        }
        val cycles = bb.getInt(offCycles).toLong() and 0xFFFFFFFFL
        val soh = frame[offSoh].toInt() and 0xFF
        // Runtime seconds is an unsigned 32-bit LE value.
        val runtime = bb.getInt(offRuntime).toLong() and 0xFFFFFFFFL
        // Any nonzero byte counts as on, not just 1.
        val chgEn = (frame[offChgMos].toInt() and 0xFF) != 0
        val dchgEn = (frame[offDchgMos].toInt() and 0xFF) != 0

        // Mass values are divided by 1000, and cellCount is forced to at least 1, so a frame with
        // every slot at 0 still reports one cell.
        return JkSample(
            cellsMv = cells,
            cellResistancesMohm = resistances,
            cellCount = count.coerceAtLeast(1),
            maxSlots = maxSlots,
            packVolts = packMv / 1000f,
            currentA = currMa / 1000f,
            socPct = soc,
            temp1C = if (t1 != 0) t1 / 10f else null,
            temp2C = if (t2 != 0) t2 / 10f else null,
            mosTempC = if (tFet != 0) tFet / 10f else null,
            balanceCurrent = balCurr / 1000f,
            balancerActive = balStatus != 0,
            balancerStatus = balStatus,
            chargeMosOn = chgEn,
            dischargeMosOn = dchgEn,
            capacityRemainingAh = capRemain / 1000f,
            fullCapacityAh = capFull / 1000f,
            chargeCycles = cycles.toInt(),
            sohPct = soh,
            totalRuntimeSec = runtime,
            errorBits = errors,
        )
    }

    /**
     * "Give me cell info" command (0x96); the response is a cell-info (0x02) frame.
     */
    fun buildCellInfoRequest(): ByteArray {
        // 20 bytes:
        //   [0..3] header AA 55 90 EB
        //   [4]    command 0x96 (150)
        //   [5..18] zeros
        //   [19]   checksum (sum of bytes 0..18)
        val req = ByteArray(20)
        // The header is the incoming preamble with each byte pair swapped. 0x55 fits in a signed
        // Byte, so it needs no conversion.
        req[0] = 0xAA.toByte(); req[1] = 0x55; req[2] = 0x90.toByte(); req[3] = 0xEB.toByte()
        req[4] = 0x96.toByte()
        var sum = 0
        // Only the header and command add to the sum because bytes 5..18 are zero:
        // 0xAA+0x55+0x90+0xEB+0x96 = 784, and 784 and 0xFF = 0x10.
        for (i in 0 until 19) sum += req[i].toInt() and 0xFF
        req[19] = (sum and 0xFF).toByte()
        return req
    }

    /** "Give device info" command (0x97) — response carries model/hw/sw/serial strings. */
    fun buildDeviceInfoRequest(): ByteArray {
        // Same 20-byte layout as the cell-info request; only the command byte differs.
        val req = ByteArray(20)
        req[0] = 0xAA.toByte(); req[1] = 0x55; req[2] = 0x90.toByte(); req[3] = 0xEB.toByte()
        req[4] = 0x97.toByte()
        var sum = 0
        // The sum is one higher than the cell-info request because the command is 0x97, giving a
        // checksum of 0x11.
        for (i in 0 until 19) sum += req[i].toInt() and 0xFF
        req[19] = (sum and 0xFF).toByte()
        return req
    }

    /**
     * Holds the four strings read from a type-0x03 frame; each is already cut at its first zero
     * byte and trimmed.
     */
    data class DeviceInfo(val model: String, val hw: String, val sw: String, val serial: String)

    /**
     * Decode the device-info frame (type 0x03). Each string is null-padded ASCII
     * at fixed offsets within the frame.
     *
     *   [6..21]  Model
     *   [22..37] Hardware version
     *   [38..53] Software version
     *   [62..77] Serial
     */
    fun parseDeviceInfo(frame: ByteArray): DeviceInfo? {
        /**
         * The size check inside checksumOk also guarantees that the last field, ending at byte 77,
         * is in range.
         */
        if (!checksumOk(frame)) return null
        if (frame[OFF_TYPE] != TYPE_DEVICE_INFO) return null
        /**
         * Scans at most len bytes and stops at the first zero byte. A field filled with 16
         * non-zero bytes is taken whole, and a field of all zeros gives an empty string.
         */
        fun str(off: Int, len: Int): String {
            var end = off
            while (end < off + len && frame[end].toInt() != 0) end++
            return String(frame, off, end - off, Charsets.US_ASCII).trim()
        }
        return DeviceInfo(
            model = str(6, 16),
            hw = str(22, 16),
            sw = str(38, 16),
            serial = str(62, 16),
        )
    }

    /**
     * Guess the decode protocol from firmware/model:
     * - Model "JK-BD..." → JK_BD_32S (any SW)
     * - SW starting with "20." or "21." → JK_BD_32S
     * - Otherwise → JK02_24S
     */
    fun detectProtocolFromSw(sw: String, model: String = ""): Protocol {
        // Only the model is upper-cased, so the model match ignores case while the version
        // prefixes must match exactly after trimming.
        val s = sw.trim()
        val m = model.trim().uppercase()
        return when {
            // The model test runs first, so a JK-BD model wins even when the software version
            // would not match. JK02_32S is never returned from this method.
            m.startsWith("JK-BD") -> Protocol.JK_BD_32S
            // For example, sw " 21.05 " trims to "21.05" and selects JK_BD_32S, while "11.x" falls
            // through to JK02_24S.
            s.startsWith("20.") || s.startsWith("21.") -> Protocol.JK_BD_32S
            else -> Protocol.JK02_24S
        }
    }

    /** Names of the error bits set in [bits]. */
    fun errorNames(bits: Int): List<String> {
        // Bits are tested from lowest to highest, so names come out in that order. Bits above
        // 0x1000 are ignored, and 0 yields an empty list. For example, 0x0101 gives "Cell
        // overvoltage" then "Charge overcurrent".
        val names = mutableListOf<String>()
        if (bits and 0x0001 != 0) names += "Cell overvoltage"
        if (bits and 0x0002 != 0) names += "Cell undervoltage"
        if (bits and 0x0004 != 0) names += "Pack overvoltage"
        if (bits and 0x0008 != 0) names += "Pack undervoltage"
        if (bits and 0x0010 != 0) names += "Charge overtemp"
        if (bits and 0x0020 != 0) names += "Charge undertemp"
        if (bits and 0x0040 != 0) names += "Discharge overtemp"
        if (bits and 0x0080 != 0) names += "Discharge undertemp"
        if (bits and 0x0100 != 0) names += "Charge overcurrent"
        if (bits and 0x0200 != 0) names += "Discharge overcurrent"
        if (bits and 0x0400 != 0) names += "Short circuit"
        if (bits and 0x0800 != 0) names += "IC error"
        if (bits and 0x1000 != 0) names += "MOS overtemp"
        return names
    }

    /**
     * Declared as Byte so they compare directly with frame[OFF_TYPE] without conversion.
     */
    private const val TYPE_SETTINGS: Byte = 0x01
    private const val TYPE_CELL_INFO: Byte = 0x02
    private const val TYPE_DEVICE_INFO: Byte = 0x03

    /** BMS frame layout. Decode offsets differ per layout. */
    enum class Protocol {
        /**
         * Default layout used by parse when no protocol is passed.
         */
        JK02_24S,   // Standard 24-cell layout
        JK02_32S,   // 32-cell layout — 16 extra bytes vs 24S
        JK_BD_32S,  // JK-BD series — 32 extra bytes vs 24S
    }
}
