/*
 * Drives one serial link to a temperature/humidity sensor, sending a fixed read command and
 * turning the reply into a THResult for a single waiting consumer. connectWithLog opens a
 * SensorConnection whose incoming bytes go to PacketAssembler, and the frames handed to
 * onFrameReceived end the request. Each sent frame also posts a delayed MSG_TIMEOUT to a
 * main-looper handler keyed by function code. If no reply cancels it within TIMEOUT_MS,
 * onResponseTimeout delivers an error instead. pendingRequest is the single request slot, set by
 * requestTemperature and cleared by deliverResult or disconnect.
 */
package sensor

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.welbenor.smartcabinet.base.KSCConsumer
import com.welbenor.smartcabinet.bean.external.Result
import com.welbenor.smartcabinet.bean.external.THResult
import com.welbenor.smartcabinet.listener.external.ITHSensorListener
import app.cabinet.CabinetConfig
import channel.Connection
import model2.ConnectionData
import frame.Frame
import log.Logger
import logging.ByteUtils
import logging.replaceMessageDelayedKeyed
import protocol.CommandRequest
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class THSensorController private constructor() {

    var sensorListener: ITHSensorListener? = null
    var logListener: Logger? = null
    private val handler = ControllerHandler(this)
    private var connection: Connection? = null
    private val connected = AtomicBoolean(false)

    /**
     * While non-null, new requestTemperature calls are refused. Only deliverResult and disconnect
     * clear it.
     */
    private var pendingRequest: CommandRequest<out Result>? = null

    fun connect(listener: ITHSensorListener?): Result {
        return connectWithLog(listener, null)
    }

    fun connectWithLog(listener: ITHSensorListener?, logger: Logger?): Result {
        // Tears down any earlier link without firing onTHSensorDisConnected. The new listeners are
        // assigned after this call, so the reset does not wipe them.
        disconnect(false)
        sensorListener = listener
        logListener = logger
        val port = CabinetConfig.thSensorPort
        val baudRate = CabinetConfig.thSensorBaudRate
        // A blank or null port, or a baud rate of zero or less, returns DEVICE_NOT_CONNECTED
        // without opening anything.
        if (port.isNullOrBlank() || baudRate <= 0) {
            return Result().apply {
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = "连接参数不正确  $port $baudRate"
            }
        }
        logListener?.info("开始连接温湿度 $port  $baudRate")
        connection = SensorConnection(port, baudRate)
        // Drops leftover bytes from an earlier link so they are not joined to frames from the new
        // one.
        PacketAssembler.clear()
        val errorMsg = connection?.connect()
        // connect reports failure through a message, so a null or blank message counts as success.
        val isSuccess = errorMsg.isNullOrBlank()
        if (isSuccess) {
            //连接成功后，需要立即获取数据，以确定设备已就绪
            requestTemperature(false) {
                connected.set(it.isSuccess)
                logListener?.infoPrint("连接成功后获取温湿度数据 ${if (it.isSuccess) "温度：${it.temperature}  湿度：${it.humidity}" else "获取失败 ${it.msg}"}")
            }
        }
        return Result().apply {
            resultCode = if (isSuccess) Result.RESULT_CODE_SUCCESS else Result.RESULT_CODE_DEVICE_NOT_CONNECTED
            msg = if (isSuccess) "" else "连接失败"
        }
    }

    fun disconnect(triggerDisConnected: Boolean = true) {
        connected.set(false)
        connection?.close()
        connection = null
        if (triggerDisConnected) {
            sensorListener?.onTHSensorDisConnected("关闭连接")
        }
        sensorListener = null
        logListener = null
        pendingRequest = null
    }

    fun requestTemperature(checkConnect: Boolean = true, consumer: KSCConsumer<THResult>) {
        // The busy check comes before the connection check. A refused consumer gets
        // EXECUTE_OTHER_TASK, and the existing request is left untouched.
        if (pendingRequest != null) {
            consumer.accept(
                THResult().apply {
                    resultCode = Result.RESULT_CODE_EXECUTE_OTHER_TASK
                    msg = "等待其他操作完成"
                }
            )
            return
        }
        // The request is stored before the connection check so that deliverResult can route the
        // not-connected result to this consumer and free the slot.
        pendingRequest = CommandRequest(3, consumer)
        if (checkConnect && !isConnected()) {
            deliverResult(
                THResult().apply {
                    resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                    msg = "设备未连接"
                }
            )
            return
        }
        logListener?.infoPrint("开始获取温湿度")
        // toByte keeps only the low 8 bits of the configured address.
        sendReadCommand(CabinetConfig.sensorAddress.toByte())
    }

    fun isConnected(): Boolean {
        return connected.get()
    }

    private fun sendFrame(message: Frame) {
        // obj carries the function code so that removeMessages(MSG_TIMEOUT, code) in the reply and
        // timeout paths targets this timeout.
        val handlerMessage = handler.obtainMessage(MSG_TIMEOUT)
        handlerMessage.obj = message.functionCode
        handler.replaceMessageDelayedKeyed(handlerMessage, TIMEOUT_MS)
        logListener?.infoPrint("发送命令 ${ByteUtils.byteToHex(message.functionCode)}")
        connection?.send(message.payload)
    }

    private fun sendReadCommand(deviceAddress: Byte) {
        // The 8-byte payload holds six fixed bytes (address, 3, 0, 0, 0, 2), and the last two
        // slots are filled with the CRC below.
        val frame = Frame().apply {
            functionCode = 3
            val readPayLoad = ByteArray(8).apply {
                set(0, deviceAddress)
                set(1, 3)
                set(2, 0)
                set(3, 0)
                set(4, 0)
                set(5, 2)
            }
            payload = readPayLoad
            val crc = ByteUtils.intToBytes(ByteUtils.crc16Range(payload, 0, 6, true), 2)
            // crc[0] goes to index 6 and crc[1] to index 7.
            payload[payload.size - 1] = crc[1]
            payload[payload.size - 2] = crc[0]
        }
        sendFrame(frame)
    }

    /**
     * Passes the result to whichever consumer is waiting, then frees the slot. With no pending
     * request, nothing is called.
     */
    private fun deliverResult(result: Result) {
        try {
            @Suppress("UNCHECKED_CAST")
            (pendingRequest?.consumer as KSCConsumer<Result>?)?.accept(result)
            pendingRequest = null
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun onFrameReceived(message: Frame) {
        // Only the first frame seen while disconnected flips the flag and fires
        // onTHSensorConnected. Later frames leave it alone.
        if (connected.compareAndSet(false, true)) {   //算作一次连接成功了
            sensorListener?.onTHSensorConnected()
        }
        handler.removeMessages(MSG_TIMEOUT, message.functionCode)
        if (message.functionCode == 3.toByte()) {
            val tempData = ByteArray(2)
            val humidityData = ByteArray(2)
            // Humidity comes from packet bytes 3–4 and temperature from bytes 5–6. Each is read as
            // a short and divided by 10, so a raw 253 becomes 25.3.
            System.arraycopy(message.packet, 3, humidityData, 0, 2)
            System.arraycopy(message.packet, 5, tempData, 0, 2)
            val temperatureValue = ByteUtils.bytesToShort(tempData)
            val humidityValue = ByteUtils.bytesToShort(humidityData)
            deliverResult(
                THResult().apply {
                    temperature = temperatureValue * 1.0f / 10
                    humidity = humidityValue * 1.0f / 10
                }
            )
        }
    }

    /**
     * Runs from ControllerHandler when no reply removed the timeout in time. Only function code 3
     * produces the "响应超时" error result.
     */
    fun onResponseTimeout(commandStatus: Byte) {
        handler.removeMessages(MSG_TIMEOUT, commandStatus)
        if (commandStatus == 3.toByte()) {
            deliverResult(
                THResult().apply {
                    resultCode = Result.RESULT_CODE_ERROR
                    msg = "响应超时"
                })
        }
    }

    companion object SingletonHolder {
        /**
         * Lazily creates the single shared instance under synchronization, since the constructor
         * is private.
         */
        private val instanceLazy: Lazy<THSensorController> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            THSensorController()
        }

        fun getInstanceLazy(): Lazy<THSensorController> {
            return instanceLazy
        }

        fun getInstance(): THSensorController {
            return getInstanceLazy().value
        }

        const val TIMEOUT_MS = 1000L

        const val MSG_TIMEOUT = 1

        private class SensorConnection(port: String?, baudRate: Int) : Connection(port, baudRate) {
            override fun onReceive(connectionData: ConnectionData?) {
                PacketAssembler.feed(connectionData?.bytes)
            }
        }

        /**
         * Runs on the main looper and holds the controller only weakly. If the controller is gone,
         * the message is dropped.
         */
        private class ControllerHandler(controller: THSensorController) : Handler(Looper.getMainLooper()) {
            private val controller: WeakReference<THSensorController> = WeakReference(controller)
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val controller = controller.get() ?: return
                when (msg.what) {
                    MSG_TIMEOUT -> {
                        // This is the boxed function code that sendFrame stored in obj.
                        val commandStatus = msg.obj as Byte
                        controller.onResponseTimeout(commandStatus)
                    }
                }
            }
        }
    }
}
