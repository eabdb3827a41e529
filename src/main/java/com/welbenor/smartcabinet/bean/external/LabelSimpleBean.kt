package com.welbenor.smartcabinet.bean.external

/**
 *fileName:LabelSimpleBean
 * fileDescription:只提供RFID信息的标签实体类
 */
class LabelSimpleBean (var epc: String) {
}
