package model

enum class MemoryBank(var area: Byte) {     //目标区域
    RESERVED(0x00),     //保留区
    EPC(0x01),          //EPC区域
    TID(0x02),          //TID区域
    USER(0x03)          //USER区域
}
