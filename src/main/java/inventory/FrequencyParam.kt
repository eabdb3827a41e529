/*
 * Holds the reader's frequency setting as either a fixed RegionBand or a CustomFrequency, never
 * both at once. Assigning a non-null value to either property clears the other and updates the
 * custom flag. The factories build preset bands, a band decoded from raw region and index bytes,
 * or a custom plan.
 */
package inventory

import model.Region
import reader.CommandResult

/**
 * 频率管理: 固定频段或自定义频率
 */
class FrequencyParam : CommandResult() {
    /**
     * 固定频段
     */
    var regionBand: RegionBand? = null
        set(value) {
            // Clearing customFreq goes through its setter with null, which only stores the null,
            // so the two setters do not call each other in a loop. Assigning null here leaves
            // customFreq and custom unchanged.
            field = value
            if (value != null) {
                //自动切换状态
                customFreq = null
                custom = false
            }
        }

    /**
     * 自定义频率
     */
    var customFreq: CustomFrequency? = null
        set(value) {
            // Works like the regionBand setter but in the other direction. A non-null value clears
            // regionBand and sets custom to true.
            field = value
            if (value != null) {
                //自动切换状态
                regionBand = null
                custom = true
            }
        }

    /**
     * Tells which of the two properties is active. It is kept in step by the setters, but it can
     * also be written directly.
     */
    var custom: Boolean = false

    companion object Factory {

        /**
         * 默认的中国频段
         */
        fun createChn(): FrequencyParam {
            return FrequencyParam().let {
                it.regionBand = RegionBand.createChn()
                it
            }
        }

        fun createEtsi(): FrequencyParam {
            return FrequencyParam().let {
                it.regionBand = RegionBand.createEtsi()
                it
            }
        }

        fun createFcc(): FrequencyParam {
            return FrequencyParam().let {
                it.regionBand = RegionBand.createFcc()
                it
            }
        }

        /**
         * 指定频段及起止频段号码
         */
        fun createRegion(region: Byte, freqStart: Byte, freqEnd: Byte): FrequencyParam {
            return FrequencyParam().let {
                it.custom = false
                it.regionBand = RegionBand().let { it2 ->
                    it2.region = when (region) {
                        0x01.toByte() -> Region.FCC
                        0x02.toByte() -> Region.ETSI
                        0x03.toByte() -> Region.CHN
                        else -> Region.UNKNOWN
                    }
                    it2.freqStartIndex = freqStart
                    it2.freqEndIndex = freqEnd
                    it2
                }
                it
            }
        }

        /**
         * 自定义频率
         */
        fun createCustom(
            freqStart: Long,
            freqInterval: Int,
            freqQuantity: Int,
        ): FrequencyParam {
            return FrequencyParam().let {
                // The customFreq assignment below also sets custom to true through its setter.
                it.custom = true
                it.customFreq = CustomFrequency().let { it2 ->
                    it2.startFreq = freqStart
                    it2.freqInterval = freqInterval
                    it2.freqQuantity = freqQuantity
                    it2
                }
                it
            }
        }

        /**
         * 默认的 自定义频率
         */
        fun createCustomDefault(): FrequencyParam {
            return FrequencyParam().let {
                it.customFreq = CustomFrequency.createDefault()
                it
            }
        }
    }
}
