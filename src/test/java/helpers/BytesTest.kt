/*
 * Checks byte, hex, checksum, date and tag-reading helpers from three packages against fixed
 * vectors. The CRC tests use the nine-byte "123456789" input, whose CRC-16/MODBUS value is 0x4B37.
 * The other tests trace small inputs to exact results, including signed conversions, range
 * arguments that run past the array, and locale-independent rounding.
 */
package helpers

import app.bytes.DateUtils
import app.bytes.HexConverter
import app.bytes.complementSum
import app.bytes.decodeCString
import app.bytes.decodeTrimmedString
import app.bytes.toHex
import app.bytes.toHexRange
import app.bytes.xorChecksum
import app.rfid.reading.TagReadings
import codec.HexUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Locale
import logging.ByteUtils as LogBytes

@RunWith(RobolectricTestRunner::class)
class BytesTest {
    private val check = "123456789".toByteArray()

    @Test
    fun bothModbusCrcRoutinesGiveTheCheckValue() {
        assertEquals(0x4B37, HexConverter.crc16(check, false))
        // With true the two result bytes come out swapped.
        assertEquals(0x374B, HexConverter.crc16(check, true))
        assertEquals(0x4B37, LogBytes.crc16(check, false))
        // Offset 2 and length 9 skip the two leading zeros, so the result matches the plain
        // swapped call.
        assertEquals(0x374B, LogBytes.crc16Range(byteArrayOf(0, 0) + check, 2, 9, true))
        // 0x31C3 is the check value for polynomial 0x1021 with an initial value of 0.
        assertEquals(0x31C3, LogBytes.crc16Ccitt(check))
    }

    @Test
    fun hexConverter() {
        assertArrayEquals(byteArrayOf(0x0A, 0x1B, -1), HexConverter.hexToBytes("0A1bFF"))
        assertEquals("0A1BFF", HexConverter.bytesToHex(byteArrayOf(0x0A, 0x1B, -1)))
        // An odd number of hex digits throws.
        assertThrows(RuntimeException::class.java) { HexConverter.hexToBytes("ABC") }
        // True gives little-endian order: 0x1234 becomes 34 12.
        assertArrayEquals(byteArrayOf(0x34, 0x12), HexConverter.intToBytesOrder(0x1234, 2, true))
        // 800000 is 0x0C3500, which fits exactly in the three bytes and survives the round trip.
        assertEquals(0x0C3500L, HexConverter.bytesToLong(HexConverter.longToBytes(800000, 3)))
        // FF FE read big-endian is 0xFFFE, which is −2 as a signed short.
        assertEquals(-2, HexConverter.bytesToShort(byteArrayOf(-1, -2)))
        assertEquals(-2, HexConverter.bytesToShortRange(byteArrayOf(0, -1, -2), 1, 2))
        // The bytes at 1 and 2 are 01 FE, so 0x01FE = 510, not sign-extended.
        assertEquals(0x1FE, HexConverter.bytesToShortRange(byteArrayOf(-1, 1, -2), 1, 2))
        assertEquals(255, HexConverter.byteToInt(-1))
        // True adds in hex (FF + 1 = 100); false adds in decimal (199 + 1 = 200).
        assertEquals("100", HexConverter.addWithCarry("FF", 1, true))
        assertEquals("200", HexConverter.addWithCarry("199", 1, false))
    }

    @Test
    fun appBytesHelpers() {
        assertEquals("00A0FF", toHex(byteArrayOf(0, -96, -1)))
        // An end past the array stops at its last byte.
        assertEquals("A0FF", toHexRange(byteArrayOf(0, -96, -1), 1, 5))
        // Covers the bytes at 1 and 2: 1 xor 2 = 3.
        assertEquals(0x03.toByte(), xorChecksum(byteArrayOf(9, 1, 2, 9), 1, 2))
        assertEquals("AB", decodeTrimmedString(byteArrayOf(' '.code.toByte(), 'A'.code.toByte(), 'B'.code.toByte(), 0, 0)))
        assertEquals("", decodeTrimmedString(ByteArray(4)))
        assertEquals("AB", decodeCString(byteArrayOf('A'.code.toByte(), 'B'.code.toByte(), 0, 'C'.code.toByte())))
        // Sums 1 + 2 from the first two bytes and inverts the sum.
        assertEquals((1 + 2).inv().toByte(), complementSum(byteArrayOf(1, 2, 7), 0, 2))
    }

    @Test
    fun loggingByteUtils() {
        assertEquals(-1, LogBytes.signedByteToInt(-1))
        assertEquals(127, LogBytes.signedByteToInt(127))
        // 0x81 has bit 7 set, so its unsigned value 129 comes back negated.
        assertEquals(-129, LogBytes.negateIfSigned(0x81.toByte()))
        assertEquals(-35, LogBytes.bytesToShort(byteArrayOf(-1, -35)))
        // Surrounding spaces are trimmed and the fraction is truncated; unparsable text gives 0.
        assertEquals(1L, LogBytes.parseLongSafe(" 1.5 "))
        assertEquals(0, LogBytes.parseIntSafe("x"))
        assertArrayEquals(byteArrayOf(0x12, 0x34), LogBytes.intToBytes(0x1234, 2))
        assertEquals("0AFF", LogBytes.bytesToHex(byteArrayOf(10, -1)))
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY) // a comma as decimal separator
        try {
            assertEquals(1.26f, LogBytes.roundToDecimals(1.256f, 2), 0f)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun codecHexUtil() {
        assertEquals("0AFF", HexUtil.toHex(byteArrayOf(10, -1)))
        assertEquals("FF01", HexUtil.toHex(byteArrayOf(10, -1, 1, 2), 1, 3))
        // 0x1FF is narrowed to its low byte, FF, which is −1.
        assertEquals((-1).toByte(), HexUtil.parseHexByte("1FF"))
        assertEquals(1, HexUtil.lowBit(7))
        assertArrayEquals(byteArrayOf(0x12, -1), HexUtil.hexToBytes("12ff"))
    }

    @Test
    fun dateUtils() {
        val start = DateUtils.parseDayStart("2026-03-05 17:45:12")
        // Calendar months start at 0, so 2 is March; clear() zeroes the time fields.
        val midnight = Calendar.getInstance().apply { clear(); set(2026, 2, 5) }.timeInMillis
        assertEquals(midnight, start)
        // Unpadded month and day give 0.
        assertEquals(0L, DateUtils.parseDayStart("2026-3-5"))
        assertEquals("2026-03-05 00:00:00", DateUtils.formatSecond(start))
        assertEquals(DateUtils.parseDate("2026-03-05"), DateUtils.parseDateTime("2026-03-05 00:00:00"))
        assertEquals("", DateUtils.formatMillis(0))
        // Exactly two days apart counts as at least two.
        assertEquals(true, DateUtils.daysBetweenAtLeast(start, start + 2 * DateUtils.MILLIS_PER_DAY, 2))
    }

    @Test
    fun tagReadingsKeepEachAntennasCountAndBestRssi() {
        // The first reading is RSSI 40 on antenna 1.
        val tag = TagReadings("E200", 40, 1)
        tag.addReading(3, 70)
        tag.addReading(1, 55)
        tag.addReading(1, 50)
        assertEquals(3, tag.getStrongestAntNumber())
        // Antenna 1 keeps its best RSSI, 55, and its count rises to 3; readings are ordered
        // strongest first.
        assertEquals(listOf(3 to 70, 1 to 55), tag.getSortedReadings().map { it.antNumber to it.rssi })
        assertEquals(3, tag.readings.first { it.antNumber == 1 }.readCount)
    }
}
