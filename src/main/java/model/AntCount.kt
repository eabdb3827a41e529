package model

enum class AntCount(var count: Int) {
    ANT_4(4),       // 4天线模式
    ANT_8(8),       // 8天线模式
    ANT_16(16)      // 16天线模式（Group切换）
}
