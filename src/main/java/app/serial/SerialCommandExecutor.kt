/*
 * Serializes commands to a reader so that only one is in flight at a time, and turns the byte
 * stream coming back into parsed responses. Callers enqueue through sendFollowedList, which
 * registers a MessageQueue and its continuation. sendCommand appends to msgDeque and writes the
 * head only when the executing flag flips from false to true. Parsed replies from onDataReceived,
 * timeouts and assumed successes from the main-looper CommandHandler all meet in
 * onCommandFinished, which asks resolveCommand whether to wait, repeat, advance inside the
 * MessageQueue or move on to the next queued command. When a MessageQueue finishes and yields a
 * result, its stored continuation is resumed and dropped.
 */
package app.serial

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import app.bytes.HexConverter
import app.bytes.resendMessageDelayedKeyed
import app.bytes.toHex
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import reader.CommandResult
import reader.DataListener
import reader.LogListener
import reader.MessageHandler
import reader.MessageQueue
import reader.ReaderMessage
import reader.ReaderType
import reader.ResultCallback

/**
 * 串口命令执行器，按队列逐条发送命令并处理返回
 */
abstract class SerialCommandExecutor<T : ReaderMessage>(var readerType: ReaderType) {
    /**
     * Posts delayed timeout and default-success messages on the main looper, and holds this
     * executor only through a weak reference.
     */
    private val handler = CommandHandler<T>(this)
    /**
     * Set by the compareAndSet in sendCommand. It is cleared in onCommandFinished only when the
     * outcome allows the next command. While it is true, new commands just wait in msgDeque.
     */
    private val executing = AtomicBoolean(false)//是否正在发送指令

    /**
     * 日志回调
     */
    var logListener: LogListener? = null
    var messageHandler: MessageHandler<T>? = null
    var resultCallback: ResultCallback? = null
    var dataListener: DataListener? = null
    /**
     * Maps each MessageQueue from sendFollowedList to the continuation resumed once that queue's
     * result is produced. resolveCommand scans its keys to find which queue a reply belongs to.
     */
    private val coroutineMap = HashMap<MessageQueue<T>, Continuation<CommandResult>?>()
    /**
     * Pending commands in send order. The head is the command being executed, and an equal command
     * is never added twice.
     */
    private val msgDeque: ConcurrentLinkedDeque<T> = ConcurrentLinkedDeque()
    /**
     * Keeps one canonical instance per equal command. The object attached to a delayed Handler
     * message is then the same one later passed to removeMessages, which compares message objects
     * by reference.
     */
    private val cmdMap: ConcurrentHashMap<T, T> = ConcurrentHashMap()

    /**
     * When false, log writes nothing.
     */
    var debug = false
    private var startTime: Long = 0//命令开始时间
    private var endTime: Long = 0//命令结束时间

    constructor(readerType: ReaderType, messageHandler: MessageHandler<T>?) : this(readerType) {
        this.messageHandler = messageHandler
    }

    /**
     * 连接设备
     */
    abstract fun connect() : CommandResult

    /**
     * 断开设备连接
     */
    abstract fun disconnect(): CommandResult

    /**
     * 设备是否已经连接
     */
    abstract fun isConnected(): Boolean

    /**
     * 重连设备
     */
    fun restart(): CommandResult {
        // Drops partial reply bytes left from the old connection before reconnecting. Pending
        // commands are discarded after connect returns, whatever its result.
        clearBuffer()
        val connectResult = connect()
        msgDeque.clear()
        return connectResult
    }

    /**
     * 停止设备
     */
    fun stop(): CommandResult {
        val disconnect = disconnect()
        // Listeners are released after disconnecting, so later replies and results are no longer
        // reported to them.
        messageHandler = null
        logListener = null
        resultCallback = null
        return disconnect
    }


    /**
     * 发送指令
     */
    abstract fun writeCommand(message: T)


    //用来保存返回的字节数组，考虑到分片返回的情况，这里设为4096
    private var buffer = ByteArray(4096)
    /**
     * Count of valid bytes at the start of buffer that no parsed response has consumed yet.
     */
    private var bufferOffset = 0 //返回命令长度

    protected fun clearBuffer() {
        buffer = ByteArray(4096)
        bufferOffset = 0
    }

    /**
     * 处理设备返回的数据，解析出其中完整的命令
     */
    @Synchronized
    fun onDataReceived(receive: ByteArray?) {
        // The raw chunk is reported and logged before the null or empty check, so those inputs
        // also reach onRead.
        dataListener?.onRead(readerType, receive)
        log("收到设备返回数据：" + HexConverter.bytesToHex(receive))
        if (receive == null || receive.isEmpty()) {
            return
        }
        receive?.let {
            // With 4000 bytes held and 200 arriving, 4200 exceeds 4096, so the held bytes are
            // discarded and the new chunk starts a fresh buffer. A single chunk of 5000 bytes gets
            // a buffer of exactly 5000.
            if (bufferOffset + it.size > buffer.size) {
                log("缓存空间不足，丢弃未解析数据 $bufferOffset 字节")
                clearBuffer()
                if (it.size > buffer.size) {
                    buffer = ByteArray(it.size)
                }
            }
            //拷贝到缓存中
            System.arraycopy(it, 0, buffer, bufferOffset, it.size)
            bufferOffset += it.size
            // Parsing works on an exact-size copy, so parseResponse sees only the valid bytes and
            // never stale trailing ones.
            val processData = ByteArray(bufferOffset)
            System.arraycopy(buffer, 0, processData, 0, processData.size)
            var cmdLength = 0 //用来计数解析了多少指令
            //数组解包
            //计数返回的数组有多少是有效数据，更新下一个指令的返回数组
            messageHandler?.parseResponse(processData)?.apply {
                for (msg in this) {
                    // A flagged reply takes the cmd of the command at the head of the queue. It
                    // keeps its own cmd when the queue is empty.
                    if (msg.flagged) {//需要沿用队列中当前命令的cmd
                        msg.cmd = msgDeque.firstOrNull()?.cmd ?: msg.cmd
                    }
                    onCommandFinished(msg, CommandResult(msg.execCode), "命令解析完成")
                    // The sum of raw sizes of parsed messages tells how much of processData has
                    // been used up.
                    cmdLength += msg.msgOriginArySize
                }
            }

            // With 50 bytes held and 30 consumed, bufferOffset becomes 20 and bytes 30..49 move to
            // indexes 0..19, waiting to be joined with the next chunk. When everything was
            // consumed, the buffer is simply emptied.
            if (cmdLength < bufferOffset) {
                bufferOffset -= cmdLength

                //把未匹配到的数据重新放到缓存中
                Arrays.fill(buffer, 0.toByte())
                System.arraycopy(processData, cmdLength, buffer, 0, bufferOffset)
            } else {
                bufferOffset = 0
            }
        }
    }

    /**
     * The list is wrapped in a MessageQueue, the continuation (which may be null) is stored under
     * that wrapper, and only the wrapper's first message is sent now. Later ones are sent from
     * onCommandFinished as replies arrive.
     */
    fun sendFollowedList(followedList: List<T>, continuation: Continuation<CommandResult>?) {
        val wrapper = MessageQueue(followedList)
        coroutineMap[wrapper] = continuation
        sendCommandIfNotNull(wrapper.peekMessage())
    }

    private fun sendCommandIfNotNull(cmd: T?) {
        cmd?.apply {
            sendCommand(this)
        }
    }

    /**
     * Shares the instance lock with onDataReceived. When the reader is not connected, the command
     * goes straight to onCommandFinished with a not-connected result, so a waiting caller still
     * gets an outcome.
     */
    @Synchronized
    private fun sendCommand(command: T) {
        if (!isConnected()) {
            onCommandFinished(
                command,
                CommandResult.notConnected(),
                "设备未连接"
            )
            return
        }
        if (!msgDeque.contains(command)) {
            msgDeque.add(command)
            log("添加命令队列 ${msgDeque.size} $command")
        } else {
            log("命令已存在 ${msgDeque.size} $command")
        }
        // Only the caller that flips the flag writes. What is written is the queue head, which may
        // be an earlier command rather than the one just passed in.
        if (executing.compareAndSet(false, true)) {
            //每次执行一个队列中的指令
            val execCom = msgDeque.first()
            scheduleTimeout(execCom)
            messageHandler?.onMessage(execCom)
            log("发送 ${execCom.describe()} ${toHex(execCom.encode())}")
            dataListener?.onSend(execCom.readerType, execCom.encode())
            writeCommand(execCom)
        } else {
            log("共有" + msgDeque.size + "个命令待执行，当前正在执行" + msgDeque.first().describe() + "，等待...")
        }
    }

    /**
     * Cancels the command's pending timers, reports the result, then either keeps waiting by
     * re-arming the timeout or removes the command from msgDeque and sends the next one. That is
     * the command chosen by resolveCommand if there is one, otherwise the new queue head.
     */
    fun onCommandFinished(msg: T, result: CommandResult, flag: String) {
        log("命令执行完成 flag=$flag command=${msg.describe()} result=${result.describe()}")
        val executeResult = resolveCommand(msg, result)
        val nextMsg = executeResult.nextMsg //下一个待执行命令
        val msgWrapper = executeResult.msgWrapper
        cancelTimeout(msg)
        if (executeResult.executeNext) executing.set(false)

        //在队列中查找当前返回的命令
        var currentMsg: T? = null
        var index = -1
        for ((i, any) in msgDeque.withIndex()) {
            if (any == msg) {
                currentMsg = any
                index = i
                break
            }
        }
        // A reply for a command that is not at the head is still reported and processed; only the
        // log notes the mismatch.
        if (index != 0 || currentMsg == null) {
            log("返回数据的指令不是当前执行指令 返回指令：$msg  当前指令：$currentMsg")
        }
        log(
            "命令：${
                currentMsg?.describe()
            } 返回结果：${result.describe()}"
        )
        resultCallback?.onResult(msg, result)
        // When executeNext is false, the executing flag stays true, so no other queued command is
        // written while this one waits.
        if (executeResult.executeNext) {
            //执行了，移除该指令哦
            currentMsg?.apply {
                msgDeque.remove(this)
            }
            //优先执行下一个指令
            if (nextMsg != null) {
                sendCommandIfNotNull(nextMsg)
            } else {
                //不需要下一个指令，检查队列中是否有待执行指令
                if (!msgDeque.isEmpty()) {
                    log(
                        "还有" + msgDeque.size + "个待执行，执行下一个命令 " +
                                msgDeque.firstOrNull()?.describe()
                    )
                    sendCommand(msgDeque.first())
                }
            }
        } else {
            //重新开启倒计时
            scheduleTimeout(msg)
        }

        //处理命令wapper处理的命令结果
        msgWrapper?.apply {
            // msgWrapper is non-null only when resolveCommand found its queue finished. A null
            // from processWrapper leaves the continuation registered.
            messageHandler?.processWrapper(this)?.apply {
                //如果有结果，继续抛出
                val resumeDispatcher = coroutineMap.remove(msgWrapper)
                if (resumeDispatcher == null) {
                    log("没有返回对象")
                } else {
                    resumeDispatcher.resume(this)
                }
            }
        }
    }

    /**
     * A command expecting no reply is finished as successful after noResponseDefaultSuccessDelay.
     * Any other command finishes with a timeout after timeoutInMills, and a value of zero or less
     * arms nothing. Either message carries the canonical instance from cmdMap.
     */
    private fun scheduleTimeout(msg: T) {
        if (msg.noResponse) {
            log("${msg.describe()}命令没有回复数据，默认成功")
            if (!cmdMap.containsKey(msg)) {
                cmdMap[msg] = msg
            }
            val message = handler.obtainMessage(MSG_RESPONSE, cmdMap[msg])
            handler.resendMessageDelayedKeyed(
                message, msg.noResponseDefaultSuccessDelay
            )
        } else if (msg.timeoutInMills > 0) {
            log("开启${msg.describe()}命令超时倒计时 ${msg.timeoutInMills}ms")
            if (!cmdMap.containsKey(msg)) {
                cmdMap[msg] = msg
            }
            val message = handler.obtainMessage(MSG_TIMEOUT, cmdMap[msg])
            handler.resendMessageDelayedKeyed(
                message, msg.timeoutInMills
            )
        } else {
            log("${msg.describe()}不需要超时倒计时")
        }
    }

    /**
     * Removes both message kinds for the canonical instance, so it works whichever one
     * scheduleTimeout posted.
     */
    private fun cancelTimeout(msg: T) {
        log("取消${msg.describe()} - ${cmdMap[msg]?.describe()}命令超时倒计时")
        handler.removeMessages(MSG_TIMEOUT, cmdMap[msg])
        handler.removeMessages(MSG_RESPONSE, cmdMap[msg])
    }

    protected fun log(str: String) {
        if (debug) {
            Log.d(javaClass.simpleName, Thread.currentThread().name +  ' ' + str)
        }
    }

    /**
     * @param result 当前命令执行结果
     */
    private fun resolveCommand(msg: T, result: CommandResult): ExecuteResult<T> {
        //查找到先前的msgWrapper
        val msgWrapper: MessageQueue<T>? =
            coroutineMap.keys.firstOrNull { wrapper -> wrapper.matchFirst(msg) }
        // The queue is the first key whose matchFirst accepts the message. With no match,
        // processMessage gets null as the queue's current message.
        if (msgWrapper == null) {
            log("未查找到发送命令记录 ${msg.describe()}  ${coroutineMap.keys.size}")
        } else {
            log("命令查找结果 first=" + msgWrapper.peekMessage())
        }
        // The executeNext, repeatCurrent and clearFollowing flags of this result drive the checks
        // below, in that order. With no messageHandler, msgResult is null and the reply simply
        // advances with no queue action.
        val msgResult = messageHandler?.processMessage(msg, msgWrapper?.peekMessage(), result)
        //更新返回结果
        msgWrapper?.addResult(msgResult)
        // In the waiting outcome nothing is sent and no wrapper is returned, so the caller re-arms
        // the timeout.
        if (msgResult != null && !msgResult.executeNext) {//不立即执行下一个指令，等待命令执行完成
            log("等待命令执行完成 ${msg.describe()}")
            return ExecuteResult<T>(
                false,
                null,
                null
            )
        }
        // findMessage picks the message to resend. If it finds none, the checks continue as if no
        // repeat had been asked.
        if (msgResult != null && msgResult.repeatCurrent && msgWrapper != null) {//重新发送当前指令
            val first =
                msgWrapper.findMessage(msg, msgResult)
            if (first != null) {
                log("重复发送当前指令 ${first.describe()}")
                return ExecuteResult<T>(
                    true, first, null
                )
            } else {
                log("找不到当前重复发送的命令1")
            }
        }
        if (msgResult != null && msgResult.clearFollowing) {
            //清除所有已经返回的当前列表的所有消息，
            msgWrapper?.clear()
            log("清除后续所有命令")
        }
        // If completeMessage returns false, the queue's next message, peeked after that call, is
        // returned to be sent.
        if (msgWrapper != null && !msgWrapper.completeMessage(msg)) {
            log("需要发送命令下一个指令 " + msgWrapper.peekMessage()?.describe())
            return ExecuteResult<T>(
                true,
                msgWrapper.peekMessage(), null
            )
        }
        // The wrapper is attached so the caller can build the queue's result. Without a wrapper,
        // the caller just moves to the next queued command.
        return ExecuteResult<T>(
            true,
            null, msgWrapper
        )
    }

    /**
     * Carries resolveCommand's decision to onCommandFinished: whether to release the executing
     * flag, the command to send next, and the finished MessageQueue, if any.
     */
    private class ExecuteResult<T : ReaderMessage>(
        var executeNext: Boolean,//立即执行下一个指令
        var nextMsg: T?,//下一个指令
        var msgWrapper: MessageQueue<T>?
    )// 当前指令是否查找到包裹的指令

    companion object {
        private const val MSG_TIMEOUT = 1

        private const val MSG_RESPONSE = 2
        /**
         * Runs on the main looper, so timeout and assumed-success completions are delivered on the
         * main thread.
         */
        private class CommandHandler<T : ReaderMessage>(serialHandler: SerialCommandExecutor<T>) :
            Handler(
                Looper.getMainLooper()
            ) {
            private val serialHandlerRef: WeakReference<SerialCommandExecutor<T>>

            init {
                serialHandlerRef = WeakReference(serialHandler)
            }

            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // If the executor has been garbage-collected, pending messages are ignored.
                val serialHandler: SerialCommandExecutor<T>? = serialHandlerRef.get() ?: return
                if (msg.what == MSG_TIMEOUT) {
                    val any = msg.obj
                    if (any != null) {
                        serialHandler?.onCommandFinished(
                            any as T,
                            CommandResult(CommandResult.CODE_TIMEOUT), "命令超时"
                        )
                    }
                } else {
                    val any = msg.obj
                    // Any message kind other than these two is ignored.
                    if (msg.what == MSG_RESPONSE && any != null) {
                        serialHandler?.onCommandFinished(
                            any as T,
                            CommandResult(CommandResult.CODE_SUCCESS), "命令默认成功"
                        )
                    }
                }
            }
        }
    }
}
