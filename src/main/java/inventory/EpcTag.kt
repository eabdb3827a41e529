/*
 * Represents one EPC tag seen by the reader and keeps one ReadRecord per antenna that reported it.
 * Each record holds the strongest RSSI seen on that antenna and a read count. Raw byte RSSI values
 * are turned into ints before being merged. The sorted-readings methods rank antennas by that RSSI
 * to pick the strongest one.
 */
package inventory

import app.bytes.HexConverter
import reader.CommandResult

/**
 * 协议 EPC结果类
 *
 * @property epc 16进制EPC字符串.
 * @property data 标签数据内容.
 */
class EpcTag constructor(
    epc: String,
    rssi: Byte,
    antNumber: Int,
) : CommandResult() {
    var epc: String = epc

    var data: String? = null

    var readings: MutableList<ReadRecord> = mutableListOf()

    /**
     * Because of this call, every new tag starts with exactly one reading, so the
     * strongest-reading methods have data to work on.
     */
    init {
        addByteReading(antNumber, rssi)
    }

    /**
     * A signed byte of zero or less gets 129 added, so a byte of -60 becomes 69 and 0 becomes 129.
     * A positive byte first goes through HexConverter.byteToInt minus 129, then gets the same +129
     * step if the result is not above zero.
     */
    fun addByteReading(antNumber: Int, rssiBt: Byte) {
        var rssi = rssiBt.toInt()
        if (rssi > 0) {
            rssi = HexConverter.byteToInt(rssi.toByte()) - 129
        }
        if (rssi <= 0) {
            rssi += 129
        }
        addReading(antNumber, rssi)
    }

    /**
     * Readings merge per antenna. A new antenna adds a record with count 1. A repeat antenna
     * increases its count and raises its RSSI only if the new value is higher.
     */
    fun addReading(antNumber: Int, rssi: Int) {
        readings.firstOrNull { it.antNumber == antNumber }.let {
            if (it == null) {
                readings.add(ReadRecord(antNumber, rssi, 1))
            } else {
                it.readNumber++
                if (it.rssi < rssi) {
                    it.rssi = rssi
                }
            }
        }
    }

    /**
     * Sorts a copy, so readings keeps its insertion order. The copy is ordered by RSSI, strongest
     * first.
     */
    fun getSortedReadings(): List<ReadRecord> {
        val list = readings.toMutableList()
        if (list.size > 1) {
            list.sortWith(RssiDescComparator())
        }
        return list
    }

    /**
     * first() throws on an empty list. The list is only non-empty because of the reading added in
     * init, unless readings is replaced or cleared.
     */
    fun getStrongestReading(): ReadRecord {
        return getSortedReadings().first()
    }

    fun getStrongestAntenna(): Int {
        return getStrongestReading().antNumber
    }

    internal class RssiDescComparator : Comparator<ReadRecord> {
        override fun compare(first: ReadRecord, second: ReadRecord): Int {
            return second.rssi.compareTo(first.rssi)
        }
    }
}
