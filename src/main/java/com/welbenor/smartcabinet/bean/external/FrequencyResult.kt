/*
 * Result subclass carrying the frequency region value, which stays 0 until set.
 */
package com.welbenor.smartcabinet.bean.external

/**
 *fileName:FrequencyResult
 * fileDescription: 获取频率返回参数
 */
class FrequencyResult : Result(){
    var freq: Int = 0
}
