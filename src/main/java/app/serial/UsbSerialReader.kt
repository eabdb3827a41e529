/*
 * Connects a reader through the usb-serial-for-android library. connect() finds a USB device by
 * serial number or by product and vendor ID, probes a serial driver for it, and opens the driver's
 * first port with the configured line settings. It then starts a SerialInputOutputManager on its
 * own thread, which forwards incoming bytes to onDataReceived. port and serialManager are the
 * shared state: writeCommand queues encoded commands on that manager, isConnected reads the port,
 * and disconnect stops and clears both.
 */
package app.serial

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.util.concurrent.Executors
import reader.CommandResult
import reader.MessageHandler
import reader.ReaderMessage
import reader.ReaderType

@Suppress("MemberVisibilityCanBePrivate")
class UsbSerialReader<T : ReaderMessage> : SerialCommandExecutor<T> {

    var context: Context? = null
    var baudRate: Int? = null
    var productId: Int? = null
    var vendorId: Int? = null

    var dataBits: Int = 8
    var stopBits: Int = UsbSerialPort.STOPBITS_1
    var parity: Int = UsbSerialPort.PARITY_NONE

    var serialNumber: String? = null
    /**
     * Ignored when serialNumber is null or blank, because findDeviceBySerial then returns null
     * before it checks the mode.
     */
    var strictMode: Boolean = false    // strictMode只有设置了serialNumber才起作用

    /**
     * Set by connect() and cleared by disconnect(); port is also cleared if setting the line
     * parameters fails.
     */
    var port: UsbSerialPort? = null
    var serialManager: SerialInputOutputManager? = null

    constructor(
        readerType: ReaderType,
        context: Context?,
        usbSerialNumber: String?,
        baud: Int,
        strictMode: Boolean = false,
        listener: MessageHandler<T>
    ) : this(readerType, listener) {
        this.context = context
        this.serialNumber = usbSerialNumber
        this.baudRate = baud
        this.strictMode = strictMode
    }

    constructor(
        readerType: ReaderType,
        context: Context?,
        productId: Int?,
        vendorId: Int?,
        baud: Int,
        listener: MessageHandler<T>
    ) : this(readerType, listener) {
        this.context = context
        this.baudRate = baud
        this.productId = productId
        this.vendorId = vendorId
    }

    constructor(readerType: ReaderType, listener: MessageHandler<T>) : super(readerType, listener) {

    }

    override fun connect(): CommandResult {
        log("开始连接：usbSerialNumber=${serialNumber}  strictMode=$strictMode  productId=$productId  vendorId=$vendorId")
        val context = this.context ?: return CommandResult.failure("context为空")
        val baud = this.baudRate ?: return CommandResult.failure("波特率为空")

        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val usbDeviceList = usbManager.deviceList.values

        val deviceByStringId = findDeviceBySerial(usbDeviceList, serialNumber, strictMode)
        val deviceById = findDeviceByIds(usbDeviceList, productId, vendorId)

        // A serial-number match wins over an ID match. Both lookups always run, and if neither
        // finds a device, connect fails.
        val usbDevice: UsbDevice? = deviceByStringId ?: deviceById

        if (usbDevice == null) return CommandResult.failure("未找到USB设备")

        // probeDevice returns null for a device that the default prober has no driver for.
        val driver: UsbSerialDriver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice)
            ?: return CommandResult.failure("未找到Driver")

        val connection: UsbDeviceConnection = usbManager.openDevice(driver.device)
            ?: return CommandResult.failure("USB设备打开失败")

        // Only the driver's first port is used.
        port = driver.ports[0]
        if (port == null) return CommandResult.failure("未找到UsbSerialPort")

        port?.open(connection)
        try {
            // If the parameters are rejected, the port is closed and cleared so that isConnected
            // reports false and no half-configured port remains.
            port?.setParameters(baud, dataBits, stopBits, parity)
        } catch (e: Exception) {
            port?.close()
            port = null
            return CommandResult.failure("串口参数设置失败：${e.message ?: ""}")
        }

        // Incoming data reaches onDataReceived on the manager's thread; run errors are only
        // logged, which leaves port and serialManager set.
        serialManager = SerialInputOutputManager(port, object : SerialInputOutputManager.Listener {
            override fun onNewData(data: ByteArray?) {
                onDataReceived(data)
            }

            override fun onRunError(e: Exception?) {
                log("USB通信失败: ${e?.message ?: ""}")
            }
        })

        // shutdown lets the submitted manager run until stop() and then ends the thread
        Executors.newSingleThreadExecutor().apply { submit(serialManager); shutdown() }
        return CommandResult()
    }

    override fun disconnect(): CommandResult {
        // The manager is stopped before the port closes, and the method returns success whatever
        // state it started from.
        serialManager?.stop()
        port?.close()

        serialManager = null
        port = null
        return CommandResult()
    }

    override fun isConnected(): Boolean {
        return port?.isOpen ?: false
    }

    override fun writeCommand(command: T) {
        // The command is queued on the manager; before connect() or after disconnect() the manager
        // is null and the command is dropped.
        serialManager?.writeAsync(command.encode())
    }

    /**
     * 前提是：serialNumber有值 且不为空 否则返回空
     * 1.strictMode == true时，找到相等的
     * 2.strictMode == false时，找到SN以serialNumber开头的
     */
    fun findDeviceBySerial(
        usbDeviceList: Collection<UsbDevice>,
        serialNumber: String?,
        strictMode: Boolean = false
    ): UsbDevice? {
        if (usbDeviceList.isNullOrEmpty()) {
            return null
        }
        if (serialNumber.isNullOrBlank()) {
            return null
        }
        for (device in usbDeviceList) {
            if (strictMode) {
                // Strict mode needs an exact match; otherwise the first device whose serial starts
                // with the given text is taken, so "AB" matches "AB12".
                if (device.serialNumber == serialNumber) {
                    return device
                }
            } else {
                val deviceSN = device.serialNumber
                if (deviceSN != null && deviceSN.startsWith(serialNumber)) {
                    return device
                }
            }
        }
        return null
    }

    fun findDeviceByIds(usbDeviceList: Collection<UsbDevice>, productId: Int?, vendorId: Int?): UsbDevice? {
        if (usbDeviceList.isNullOrEmpty()) return null
        // Same rule as in UsbDeviceReader: both IDs must be set and must match, and the first
        // match in the list wins.
        if (productId == null || vendorId == null) return null
        for (device in usbDeviceList) {
            if (device.productId == productId && device.vendorId == vendorId) {
                return device
            }
        }
        return null
    }
}
