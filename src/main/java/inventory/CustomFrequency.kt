/*
 * Holds a user-chosen frequency plan as a start frequency, hop interval and hop count, with the
 * region fixed to CUSTOM; FrequencyParam stores it in place of a fixed RegionBand.
 */
package inventory

import model.Region

/**
 * 自定义频率，自行指定频率点
 * @property startFreq 自定义起始频率
 * @property freqInterval 自定义跳频间隔
 * @property freqQuantity 自定义跳频数量
 */
class CustomFrequency {
    var region: Region = Region.CUSTOM
    var startFreq: Long = 0
    var freqInterval: Int = 0
    var freqQuantity: Int = 0

    companion object Factory {
        /**
         * 默认的自定义频率
         */
        fun createDefault(): CustomFrequency {
            // The default sets the start to 800000 and the interval and quantity to 0xFF each;
            // region keeps its CUSTOM initial value.
            return CustomFrequency().let {
                it.startFreq = 800000
                it.freqInterval = 0xFF
                it.freqQuantity = 0xFF
                it
            }
        }
    }
}
