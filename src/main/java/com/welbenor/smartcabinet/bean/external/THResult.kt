/*
 * Result that also carries a sensor reading; both values stay 0 unless they are set.
 */
package com.welbenor.smartcabinet.bean.external

/**
 *fileName:THResult
 * fileDescription: 温湿度返回参数
 */
class THResult : Result() {
    var temperature: Float = 0f
    var humidity: Float = 0f
}
