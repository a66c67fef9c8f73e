/*
 * Checks JkBmsFrame's decoding and encoding against frames built by standIn and sample. It covers
 * field offsets for each protocol layout, sign and missing-sensor rules, checksum and length
 * rejection, SoC fallback, NUL-terminated device strings, protocol detection, error-bit names and
 * request framing. For every bad frame shown, parse and parseDeviceInfo return null rather than a
 * value, so callers test for null. A cell-info frame is 300 bytes, with its checksum in the last
 * byte.
 */
package nl.bradetec.voltronjk.data

import nl.bradetec.voltronjk.data.JkBmsFrame.Protocol
import nl.bradetec.voltronjk.sample
import nl.bradetec.voltronjk.standIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JkBmsFrameTest {

    @Test
    fun eachLayoutDecodesItsFieldsAtItsOffsets() {
        for (p in Protocol.values()) {
            val s = sample("layout" to p.name)
            // JK02_24S has 24 cell slots and every other layout has 32. The 16 cells fill slots
            // 0–15 and the remaining slots read 0.
            assertEquals(if (p == Protocol.JK02_24S) 24 else 32, s.maxSlots)
            assertEquals(16, s.cellCount)
            assertEquals(3312, s.cellsMv[0])
            assertEquals(3284, s.cellsMv[15])
            assertEquals(0, s.cellsMv[16])
            assertEquals(57, s.cellResistancesMohm[15])
            assertEquals(52.895f, s.packVolts, 1e-4f)
            assertEquals(-18.4f, s.currentA, 1e-4f)
            assertEquals(24.6f, s.temp1C!!, 1e-4f)
            assertEquals(25.1f, s.temp2C!!, 1e-4f)
            assertEquals(31.4f, s.mosTempC!!, 1e-4f)
            assertEquals(0, s.errorBits)
            assertEquals(0.045f, s.balanceCurrent, 1e-4f)
            assertTrue(s.balancerActive)
            assertEquals(1, s.balancerStatus)
            assertEquals(76, s.socPct)
            assertEquals(76f, s.capacityRemainingAh, 1e-4f)
            assertEquals(100f, s.fullCapacityAh, 1e-4f)
            assertEquals(42, s.chargeCycles)
            assertEquals(98, s.sohPct)
            assertEquals(3_888_000L, s.totalRuntimeSec)
            assertTrue(s.chargeMosOn && s.dischargeMosOn)
        }
        // Read with the wrong layout, the fields after the cells come from other offsets.
        val bd = standIn("layout" to "JK_BD_32S").cellInfoFrame()
        // The parse still succeeds, so a wrong layout is not caught by length or checksum, only by
        // wrong values.
        assertTrue(JkBmsFrame.parse(bd, Protocol.JK02_24S)!!.packVolts != 52.895f)
    }

    @Test
    fun signsMissingSensorsAndFlags() {
        val s = sample("current_ma" to "2500", "temp1_c" to "0", "temp2_c" to "-5.0", "error_bits" to "1025",
            "balance_status" to "0", "charge_mos" to "2", "discharge_mos" to "0", "cells_mv" to "3300,0,3310")
        assertEquals(2.5f, s.currentA, 1e-4f)
        // A temperature of exactly 0 reads as a missing sensor, while −5 keeps its sign.
        assertNull(s.temp1C)
        assertEquals(-5f, s.temp2C!!, 1e-4f)
        assertEquals(1025, s.errorBits)
        assertFalse(s.balancerActive)
        // Any non-zero MOS byte, here 2, counts as on.
        assertTrue(s.chargeMosOn)
        assertFalse(s.dischargeMosOn)
        // Only non-zero slots count as cells, and there is always at least one.
        assertEquals(2, s.cellCount)
        assertEquals(1, sample("cells_mv" to "").cellCount)
    }

    @Test
    fun badChecksumWrongLengthAndWrongTypeGiveNull() {
        val bms = standIn()
        val cell = bms.cellInfoFrame()
        val info = bms.deviceInfoFrame()
        assertTrue(JkBmsFrame.checksumOk(cell))
        val bad = cell.copyOf().also { it[299] = (it[299] + 1).toByte() }
        assertNull(JkBmsFrame.parse(bad, Protocol.JK_BD_32S))
        // 299 bytes (one short) and 301 bytes (one over) both fail.
        assertNull(JkBmsFrame.parse(cell.copyOf(299), Protocol.JK_BD_32S))
        assertFalse(JkBmsFrame.checksumOk(cell.copyOf(301)))
        // A device-info frame is not accepted as cell info, nor the other way round.
        assertNull(JkBmsFrame.parse(info, Protocol.JK_BD_32S))
        assertNull(JkBmsFrame.parseDeviceInfo(cell))
        assertNull(JkBmsFrame.parseDeviceInfo(info.copyOf().also { it[10] = (it[10] + 1).toByte() }))
    }

    @Test
    fun socFallsBackToCapacitiesAndClamps() {
        // 45000 / 100000 mAh gives 45 %. 120 % clamps to 100, and a zero full capacity gives 0
        // instead of dividing by zero.
        assertEquals(45, sample("soc" to "0", "remaining_mah" to "45000", "full_mah" to "100000").socPct)
        assertEquals(100, sample("soc" to "0", "remaining_mah" to "120000", "full_mah" to "100000").socPct)
        assertEquals(0, sample("soc" to "0", "remaining_mah" to "45000", "full_mah" to "0").socPct)
        assertEquals(0, sample("soc" to "0", "remaining_mah" to "0").socPct)
        // A non-zero SoC byte wins over the capacities.
        assertEquals(30, sample("soc" to "30", "remaining_mah" to "45000").socPct)
    }

    @Test
    fun deviceInfoStringsStopAtNul() {
        val di = JkBmsFrame.parseDeviceInfo(standIn().deviceInfoFrame())!!
        assertEquals(JkBmsFrame.DeviceInfo("JK-BD6A20S10P", "V19.0", "19.08", "5063211024"), di)
        // A full 16-byte field without NUL ends at its length, not in the next field.
        val full = JkBmsFrame.parseDeviceInfo(standIn("model" to "ABCDEFGHIJKLMNOPQR").deviceInfoFrame())!!
        // An 18-character model is cut to the field's 16 bytes, and the next field, hw, still
        // reads correctly.
        assertEquals("ABCDEFGHIJKLMNOP", full.model)
        assertEquals("V19.0", full.hw)
    }

    @Test
    fun protocolDetectionChecksModelBeforeFirmware() {
        assertEquals(Protocol.JK_BD_32S, JkBmsFrame.detectProtocolFromSw("11.2", "JK-BD4A"))
        assertEquals(Protocol.JK_BD_32S, JkBmsFrame.detectProtocolFromSw("11.2", " jk-bd6a "))
        // Model names are trimmed and compared without case. A JK-BD model chooses JK_BD_32S
        // whatever the firmware, and firmware 20.1 or 21.0 also chooses it for other models, where
        // 11.2 and 2.0 do not.
        assertEquals(Protocol.JK_BD_32S, JkBmsFrame.detectProtocolFromSw(" 20.1 ", "JK_B2A24S"))
        assertEquals(Protocol.JK_BD_32S, JkBmsFrame.detectProtocolFromSw("21.0"))
        assertEquals(Protocol.JK02_24S, JkBmsFrame.detectProtocolFromSw("11.2", "JK_B2A24S"))
        assertEquals(Protocol.JK02_24S, JkBmsFrame.detectProtocolFromSw("2.0"))
    }

    @Test
    fun errorNamesInBitOrder() {
        assertEquals(emptyList<String>(), JkBmsFrame.errorNames(0))
        // 0x0401 sets bits 0 and 10, listed lowest bit first. Bit 12 is MOS overtemp, bit 13 has
        // no name, and the 13 bits of 0x1FFF give 13 names.
        assertEquals(listOf("Cell overvoltage", "Short circuit"), JkBmsFrame.errorNames(0x0401))
        assertEquals(listOf("MOS overtemp"), JkBmsFrame.errorNames(0x1000))
        assertEquals(emptyList<String>(), JkBmsFrame.errorNames(0x2000))
        assertEquals(13, JkBmsFrame.errorNames(0x1FFF).size)
    }

    @Test
    fun requestFramesCarryCommandAndChecksum() {
        val head = byteArrayOf(0xAA.toByte(), 0x55, 0x90.toByte(), 0xEB.toByte())
        for ((req, cmd, sum) in listOf(Triple(JkBmsFrame.buildCellInfoRequest(), 0x96, 0x10),
                Triple(JkBmsFrame.buildDeviceInfoRequest(), 0x97, 0x11))) {
            assertEquals(20, req.size)
            assertArrayEquals(head, req.copyOf(4))
            // Bytes 0–3 are the header, byte 4 the command, bytes 5–18 zero, and byte 19 the low
            // byte of the sum of the earlier bytes. For example, 0xAA+0x55+0x90+0xEB+0x96 = 0x310,
            // which gives 0x10, and 0x97 gives 0x11.
            assertEquals(cmd, req[4].toInt() and 0xFF)
            assertTrue(req.copyOfRange(5, 19).all { it == 0.toByte() })
            assertEquals(sum, req[19].toInt() and 0xFF)
        }
    }
}
