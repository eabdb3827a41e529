/*
 * Maps a raw region byte to a Region constant.
 */
package model

enum class Region(var region: Byte) {
    UNKNOWN(0x00),      //未知地区
    FCC(0x01),          //FCC
    ETSI(0x02),         //ETSI
    CHN(0x03),          //CHN
    CUSTOM(0x04);       //自定义

    companion object RegionFinder {
        /**
         * Null or any byte outside 0x01–0x04 returns UNKNOWN, so 0x00 and unrecognised values
         * cannot be told apart.
         */
        fun fromValue(region: Byte?): Region {
            return when (region) {
                FCC.region -> FCC
                ETSI.region -> ETSI
                CHN.region -> CHN
                CUSTOM.region -> CUSTOM
                else -> UNKNOWN
            }
        }
    }
}
