/*
 * Provides an abstract reader that owns at most one current SerialCommandExecutor and routes
 * commands and results through it. Each connect method first disconnects any existing executor,
 * then builds a new one bound to this reader as its MessageHandler. It copies the debug flag and
 * the three listeners onto the new executor and restarts it, all under the instance lock. The
 * listener setters store their value here and also push it to the live executor, so settings
 * survive reconnects. sendMessages either hands a batch to the executor or, with no executor,
 * completes every message as not connected and resumes the caller at once.
 */
package reader

import android.content.Context
import android.util.Log
import app.serial.SerialCommandExecutor
import app.serial.SerialPortExecutor
import app.serial.UsbDeviceReader
import app.serial.UsbSerialReader
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

abstract class BaseReader<T : ReaderMessage>(var readerType: ReaderType) : MessageHandler<T> {


    /**
     * The result keeps the default success code 200 and carries AppConfig.VERSION_NAME as its
     * value.
     */
    fun getVersion(): ValueResult<String> {
        val result = ValueResult<String>()
        result.value = AppConfig.VERSION_NAME
        return result
    }


    @Volatile
    var handler: SerialCommandExecutor<T>? = null
    /**
     * Debug flag copied onto every newly created executor; it also decides whether log() writes
     * anything.
     */
    var enabled = false
    /**
     * The listeners are kept on the reader itself so each later connect can hand them to the new
     * executor.
     */
    private var dataListener: DataListener? = null
    private var resultCallback: ResultCallback? = null
    var logListener: LogListener? = null

    /**
     * Replaces any current connection with a serial-port executor. For example, port and baud 9600
     * go to SerialPortExecutor, and the return value of restart() becomes the result.
     */
    @Synchronized
    fun connectSerialPort(port: String, baud: Int): CommandResult {
        var result: CommandResult? = null

        try {
            //如果已经有连接了，那么需要先关闭连接
            this.disconnect()

            // Passing this makes the reader the executor's MessageHandler, so parsing and result
            // shaping come back to the overridable methods below.
            handler = SerialPortExecutor(
                this.readerType,
                port,
                baud,
                this
            )

            // Settings are applied before restart() so the new executor already has the debug flag
            // and listeners when it is started.
            handler?.let {
                it.debug = this.enabled
                it.dataListener = dataListener
                it.resultCallback = resultCallback
                it.logListener = this.logListener
            }
            result = handler?.restart()
        } catch (e: Exception) {
            e.printStackTrace()
            // A throw from disconnect, the constructor or restart() becomes a failure carrying the
            // exception message. handler keeps whatever was assigned before the throw.
            result = CommandResult(CommandResult.CODE_FAILURE, e.message)
        }
        // If restart() yields null, the caller gets CODE_FAILURE (-1) with no message.
        return result ?: CommandResult(CommandResult.CODE_FAILURE)
    }

    /**
     * Same sequence as the serial-port variant, but it selects the USB device by serial number;
     * strictMode is passed through unchanged and defaults to false.
     */
    @Synchronized
    fun connectUsbBySerialNumber(
        context: Context?,
        serialNumber: String?,
        baud: Int,
        strictMode: Boolean = false
    ): CommandResult {
        var result: CommandResult? = null

        try {
            this.disconnect()
            handler = UsbSerialReader(
                this.readerType,
                context,
                serialNumber,
                baud,
                strictMode,
                this
            )

            handler?.let {
                it.debug = this.enabled
                it.dataListener = this.dataListener
                it.resultCallback = this.resultCallback
                it.logListener = this.logListener
            }
            result = handler?.restart()
        } catch (e: Exception) {
            e.printStackTrace()
            result = CommandResult(CommandResult.CODE_FAILURE, e.message)
        }
        return result ?: CommandResult(CommandResult.CODE_FAILURE)
    }

    /**
     * Selects the USB device by product and vendor id with an explicit baud rate.
     */
    @Synchronized
    fun connectUsbByIds(
        context: Context?,
        productId: Int?,
        vendorId: Int?,
        baud: Int
    ): CommandResult {
        var result: CommandResult? = null

        try {
            this.disconnect()
            handler = UsbSerialReader(this.readerType, context, productId, vendorId, baud, this)
            handler?.let {
                it.debug = this.enabled
                it.dataListener = this.dataListener
                it.resultCallback = this.resultCallback
                it.logListener = this.logListener
            }
            result = handler?.restart()
        } catch (e: Exception) {
            e.printStackTrace()
            result = CommandResult(CommandResult.CODE_FAILURE, e.message)
        }
        return result ?: CommandResult(CommandResult.CODE_FAILURE)
    }

    /**
     * Uses UsbDeviceReader, which is given no baud argument, instead of UsbSerialReader.
     */
    @Synchronized
    fun connectUsbByIdsDefaultBaud(
        context: Context?,
        productId: Int?,
        vendorId: Int?
    ): CommandResult {
        var result: CommandResult? = null

        try {
            this.disconnect()
            handler = UsbDeviceReader(this.readerType, context, productId, vendorId, this)
            handler?.let {
                it.debug = this.enabled
                it.dataListener = this.dataListener
                it.resultCallback = this.resultCallback
                it.logListener = this.logListener
            }
            result = handler?.restart()
        } catch (e: Exception) {
            e.printStackTrace()
            result = CommandResult(CommandResult.CODE_FAILURE, e.message)
        }
        return result ?: CommandResult(CommandResult.CODE_FAILURE)
    }

    /**
     * Installs an executor built by the caller. Passing null still disconnects the old one, leaves
     * handler null and returns CODE_FAILURE, because restart() is never reached.
     */
    @Synchronized
    fun connectWithHandler(handler: SerialCommandExecutor<T>?): CommandResult {
        var result: CommandResult? = null

        try {
            //如果已经有连接了，那么需要先关闭连接
            this.disconnect()

            this.handler = handler
            this.handler?.let {
                it.debug = this.enabled
                it.dataListener = dataListener
                it.resultCallback = resultCallback
                it.logListener = this.logListener
            }
            result = this.handler?.restart()
        } catch (e: Exception) {
            e.printStackTrace()
            result = CommandResult(CommandResult.CODE_FAILURE, e.message)
        }
        return result ?: CommandResult(CommandResult.CODE_FAILURE)
    }

    /**
     * With no executor, or one that reports not connected, the reference is dropped and success
     * (200) is returned without calling stop().
     */
    @Synchronized
    open fun disconnect(): CommandResult {

        if (null == handler || !handler!!.isConnected()) {
            handler = null
            return CommandResult()
        }

        var result: CommandResult? = null
        try {
            // handler is cleared only after stop() returns. If stop() throws, the old executor
            // stays referenced and the result is a failure.
            result = handler?.stop()
            handler = null
        } catch (e: Exception) {
            e.printStackTrace()
            result = CommandResult(CommandResult.CODE_FAILURE, e.message)
        }
        return result ?: CommandResult(CommandResult.CODE_FAILURE)
    }

    /**
     * True only when an executor exists and reports itself connected.
     */
    fun isConnected(): Boolean {
        return handler?.isConnected() == true
    }

    /**
     * Default no-op, so subclasses override it only if they react to unsolicited messages.
     */
    override fun onMessage(message: T) {

    }

    /**
     * Stores the flag for future connections and updates the live executor's debug flag at once.
     */
    open fun setEnabledAndPropagate(enable: Boolean) {

        this.enabled = enable
        if (null != handler) {
            handler!!.debug = enable
        }
    }

    /**
     * Same store-then-propagate pattern as the other setters; passing null removes the listener
     * from both the reader and the live executor.
     */
    fun setDataListener(listener: DataListener?) {
        this.dataListener = listener
        if (null != handler) {
            handler!!.dataListener = listener
        }
    }

    fun setCommandListener(listener: ResultCallback?) {
        this.resultCallback = listener
        if (null != handler) {
            handler!!.resultCallback = listener
        }
    }

    fun setLogListenerAndPropagate(listener: LogListener?) {
        this.logListener = listener
        if (null != handler) {
            handler!!.logListener = listener
        }
    }


    /**
     * Wraps one message in a single-element batch.
     */
    fun sendMessage(message: T, continuation: Continuation<CommandResult>?) {
        sendMessages(listOf(message), continuation)
    }

    /**
     * Each command's typed result (PowerParam, FrequencyParam, ...) comes from processWrapper, so
     * a continuation of any CommandResult subtype is resumed with it.
     */
    @Suppress("UNCHECKED_CAST")
    open fun sendMessages(followedList: List<T>, continuation: Continuation<Nothing>?) {
        // An unchecked cast lets callers pass a continuation typed for any result subtype. At
        // runtime it receives whatever processWrapper returns.
        val typed = continuation as Continuation<CommandResult>?
        handler?.let {
            // When connected, the executor owns the batch and is responsible for resuming the
            // continuation.
            it.sendFollowedList(followedList, typed)
        } ?: run {
            // 未连接时每条指令都以"设备未连接"结束
            val messageQueue = MessageQueue(followedList)
            for (msg in followedList) {
                // Each message is passed as both the sent and the matched message with a
                // not-connected result, so subclasses can still reshape it.
                val processMessage = processMessage(
                    msg, msg,
                    CommandResult.notConnected()
                )
                messageQueue.completeMessage(msg, processMessage)
            }
            // The continuation is resumed exactly once for the whole batch. A null continuation
            // means the results are built and then discarded.
            typed?.resume(processWrapper(messageQueue))
        }
    }


    /**
     * Default passes the result through unchanged.
     */
    override fun processMessage(message: T, findMessage: T?, result: CommandResult): CommandResult {
        return result
    }

    /**
     * Default reports only the first recorded result. In the not-connected path that is the first
     * message's result, and first() throws if nothing was recorded.
     */
    override fun processWrapper(wrapper: MessageQueue<T>): CommandResult {
        return wrapper.results.first()
    }


    /**
     * Writes only when enabled, using the runtime subclass name as the tag and prefixing the
     * current thread name.
     */
    fun log(content: String) {
        if (this.enabled) {
            Log.d(javaClass.simpleName, Thread.currentThread().name + "  " + content)
        }
    }

    /**
     * Returns CODE_NOT_CONNECTED (500) with its message, or a plain success (200).
     */
    fun checkConnected(): CommandResult {
        if (!isConnected()) {
            return CommandResult.notConnected()
        }
        return CommandResult()
    }

}
