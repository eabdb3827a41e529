/*
 * Carries a numeric result code with an optional message and three flags that steer how following
 * commands are handled. The companion holds the code constants and shortcut constructors, and
 * subclasses add typed payloads.
 */
package reader

open class CommandResult(var code: Int = CODE_SUCCESS) {
    companion object Factory {

        /**
         * 执行结果码 - 成功
         */
        const val CODE_SUCCESS = 200

        /**
         * 执行结果码 - 超时
         */
        const val CODE_TIMEOUT = 0

        /**
         * 执行结果码 - 失败
         */
        const val CODE_FAILURE = -1

        /**
         * 执行结果码 - 未解析
         */
        const val CODE_UNPARSED = 404

        /**
         * 执行结果码 - 设备未连接
         */
        const val CODE_NOT_CONNECTED = 500

        fun notConnected(): CommandResult {
            return CommandResult(CODE_NOT_CONNECTED, "设备未连接")
        }

        fun failure(msg: String): CommandResult {
            return CommandResult(CODE_FAILURE, msg)
        }

        fun success(msg: String): CommandResult {
            return CommandResult(CODE_SUCCESS, msg)
        }

        fun timeout(msg: String): CommandResult {
            return CommandResult(CODE_TIMEOUT, msg)
        }

    }

    /**
     * The primary constructor already sets code; this one adds the message.
     */
    constructor(code: Int, msg: String?) : this(code) {
        this.code = code
        message = msg
    }


    var message: String? = null
    /**
     * Defaults are to continue with the next command, keep the following ones and not repeat the
     * current one.
     */
    var executeNext = true
    var clearFollowing = false
    var repeatCurrent = false


    /**
     * Known codes map to fixed text; any other code, such as 123, is shown as "123".
     */
    fun getCodeText(): String {
        return when (code) {
            CODE_FAILURE -> "执行失败"
            CODE_TIMEOUT -> "执行超时"
            CODE_SUCCESS -> "执行成功"
            CODE_UNPARSED -> "未解析的数据"
            CODE_NOT_CONNECTED -> "设备未连接"
            else -> "$code"
        }
    }

    fun getSummary(): String {
        return "${getCodeText()} ${message ?: ""}"
    }

    open fun describe(): String {
        return "${getCodeText()}  executeNext=${executeNext}  ${message ?: ""}"
    }

    fun isSuccess(): Boolean {
        return code == CODE_SUCCESS
    }

    fun isTimeout(): Boolean {
        return code == CODE_TIMEOUT
    }

    fun isNotConnected(): Boolean {
        return code == CODE_NOT_CONNECTED
    }

    /**
     * Copies code, message and executeNext only; clearFollowing and repeatCurrent keep this
     * object's values.
     */
    fun copyFrom(result: CommandResult) {
        code = result.code
        this.message = result.message
        executeNext = result.executeNext
    }
}
