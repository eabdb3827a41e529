/*
 * General outcome of an SDK operation. resultCode defaults to 200, and isSuccess tests for exactly
 * that value, so every other code, including the listed error codes, means failure. msg starts
 * empty, and subclasses add payload fields.
 */
package com.welbenor.smartcabinet.bean.external

import reader.CommandResult

/**
 *fileName:Result
 * fileDescription:通用结果
 */
open class Result(var resultCode:Int = RESULT_CODE_SUCCESS) {
    var msg:String = ""

    constructor(resultCode: Int, msg: String) : this(resultCode) {
        this.msg = msg
    }

    companion object{

        /**
         * 操作成功
         */
        const val    RESULT_CODE_SUCCESS = 200

        /**
         * 错误反馈
         */
        const val    RESULT_CODE_ERROR = -1

        /**
         * 失败-设备不在线（设设备未连接）
         */
        const val RESULT_CODE_DEVICE_NOT_CONNECTED = 10001

        /**
         * 失败-参数不合法（调用 SDK 时传入的参数不合法）
         */
        const val RESULT_CODE_PARAMS_ILLEGAL = 10002

        /**
         * 失败-正在盘点中，不可开启新盘点任务（有进行中的盘点任务）
         */
        const val RESULT_CODE_DURING_INVENTORY = 10003

        /**
         * 失败-正在执行其他任务（另一操作任务正在运行中）
         */
        const val RESULT_CODE_EXECUTE_OTHER_TASK = 10004

        /**
         * Copies the raw code unchanged and turns a null message into an empty one, so success
         * depends on the raw code being 200.
         */
        fun fromRaw(result: CommandResult): Result{
            return Result().also {
                it.resultCode = result.code
                it.msg = result.message?:""
            }
        }
    }

    val isSuccess: Boolean
        get() = resultCode == RESULT_CODE_SUCCESS
}
