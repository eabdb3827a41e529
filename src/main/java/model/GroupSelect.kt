/*
 * Maps antenna numbers and raw group bytes to one of two antenna groups.
 */
package model

/**
 * 天线组选择（用于16天线模式的Group切换）
 */
enum class GroupSelect(var group: Byte) {
    GROUP_1(0x00),    // Group 1: 天线组1（通常为ANT1-ANT8）
    GROUP_2(0x01);    // Group 2: 天线组2（通常为ANT9-ANT16）

    companion object GroupFinder {
        /**
         * Numbers up to 8, including zero and negatives, give GROUP_1, and 9 and above give
         * GROUP_2.
         */
        fun fromAntNumber(antNumber: Int): GroupSelect {
            return if (antNumber <= 8) GROUP_1
                   else GROUP_2
        }
        /**
         * Only 0x01 maps to GROUP_2; null and every other byte fall back to GROUP_1.
         */
        fun fromValue(group: Byte?): GroupSelect {
            return if (group == GROUP_2.group) GROUP_2
                    else GROUP_1
        }
    }
}
