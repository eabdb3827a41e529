package com.welbenor.smartcabinet.bean.external

/**
 *fileName:LockType
 * fileDescription:锁类型
 */
class LockType(
    var isHighToOpen: Boolean = true,
    var isHighWhileOpen: Boolean = true
)
