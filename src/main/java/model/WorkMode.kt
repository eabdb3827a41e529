package model

enum class WorkMode {
    REAL_TIME, // 实时
    FAST_SWITCH, // 快速
    CUSTOM, // 自定义
    TAG_FOCUS, // 标签专注
    READ_TAG // 标签读取
}
