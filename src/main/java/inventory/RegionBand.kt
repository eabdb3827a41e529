/*
 * Describes a fixed frequency band as a region plus a start and end channel index. A new
 * RegionBand starts as UNKNOWN with both indexes 0. The factories fill in preset index ranges for
 * CHN, ETSI and FCC, which FrequencyParam uses for its presets.
 */
package inventory

import model.Region

/**
 * 固定频段
 *
 * @property region 频段
 * @property freqStartIndex 起始频段号码
 * @property freqEndIndex 终止频段号码
 */
class RegionBand {
    var region: Region = Region.UNKNOWN
    var freqStartIndex: Byte = 0
    var freqEndIndex: Byte = 0
    /**
     * The preset ranges are CHN 0x2B to 0x35, ETSI 0x00 to 0x06 and FCC 0x07 to 0x3B, each with
     * the start index below the end index.
     */
    companion object Factory {
        fun createChn(): RegionBand {
            return RegionBand().let {
                it.region = Region.CHN
                it.freqStartIndex = 0x2B
                it.freqEndIndex = 0x35
                it
            }
        }

        fun createEtsi(): RegionBand {
            return RegionBand().let {
                it.region = Region.ETSI
                it.freqStartIndex = 0x00
                it.freqEndIndex = 0x06
                it
            }
        }

        fun createFcc(): RegionBand {
            return RegionBand().let {
                it.region = Region.FCC
                it.freqStartIndex = 0x07
                it.freqEndIndex = 0x3B
                it
            }
        }
    }
}
