/*
 * Connects a reader over a raw USB device chosen by product and vendor ID, then exchanges data
 * with it. connect() must run before the other calls: it opens a UsbReaderDevice, stores it in
 * device, and starts a background thread that passes each nonempty chunk it reads to
 * onDataReceived. writeCommand, isConnected and disconnect all act on that stored device; while it
 * is null they do nothing, report false or report failure.
 */
package app.serial

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import reader.CommandResult
import reader.MessageHandler
import reader.ReaderMessage
import reader.ReaderType
import reader.UsbReaderDevice

/**
 * [UsbDeviceReader]是利用Android底层Api进行通信的方式
 * 根据USB的VID和PID连接即可
 * @param T : ReaderMessage
 * @property context Context?
 * @property productId Int?
 * @property vendorId Int?
 * @property device UsbReaderDevice?
 */
class UsbDeviceReader<T : ReaderMessage> : SerialCommandExecutor<T> {

    /**
     * Set by connect() before the open attempt, so it holds the device even when opening fails.
     */
    var device: UsbReaderDevice? = null

    var context: Context? = null
    var productId: Int? = null
    var vendorId: Int? = null

    constructor(readerType: ReaderType, listener: MessageHandler<T>) : super(readerType, listener) {}

    constructor(
        readerType: ReaderType,
        context: Context?,
        productId: Int?,
        vendorId: Int?,
        listener: MessageHandler<T>
    ) : this(readerType, listener) {
        this.context = context
        this.productId = productId
        this.vendorId = vendorId
    }

    override fun connect(): CommandResult {
        val context = this.context ?: return CommandResult.failure("context为空")

        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val usbDeviceList = usbManager.deviceList.values

        // If either ID is null the lookup returns null, which ends here as a failure.
        val usbDevice = findDeviceByIds(usbDeviceList, productId, vendorId)
            ?: return CommandResult.failure("未找到USB设备 pId=$productId vId=$vendorId")

        val targetDevice = UsbReaderDevice()
        this.device = targetDevice

        targetDevice.setDevice(usbDevice)
        // open() reports success only as 1.
        if (targetDevice.open(context) != 1) return CommandResult.failure("USB设备打开失败")
        // 连接期间持续读取设备返回的数据
        Thread({
            // The buffer is reused across reads, so each chunk is copied at its real length before
            // it is handed on. The loop ends once the device stops reporting itself open, and the
            // daemon flag keeps the thread from blocking process exit.
            val buffer = ByteArray(64)
            while (targetDevice.isOpened()) {
                val length = targetDevice.read(buffer, 0, buffer.size)
                if (length > 0) onDataReceived(buffer.copyOf(length))
            }
        }, "UsbDeviceReader").apply {
            isDaemon = true
            start()
        }
        return CommandResult()
    }

    override fun disconnect(): CommandResult {
        // A null device also counts as failure, since null != 1.
        return if (device?.close() != 1) {
            CommandResult(CommandResult.CODE_FAILURE)
        } else {
            CommandResult()
        }
    }

    override fun isConnected(): Boolean {
        return device?.isOpened() ?: false
    }

    override fun writeCommand(command: T) {
        device?.bulkWrite(command.encode())
    }

    /**
     * 1.默认strictMode
     * 2.只使用productId和vendorId
     * @param usbDeviceList Collection<UsbDevice>
     * @param productId Int?
     * @param vendorId Int?
     * @return UsbDevice?
     */
    fun findDeviceByIds(usbDeviceList: Collection<UsbDevice>, productId: Int?, vendorId: Int?): UsbDevice? {
        if (usbDeviceList.isNullOrEmpty()) return null
        if (productId == null || vendorId == null) return null
        for (device in usbDeviceList) {
            if (device.productId == productId && device.vendorId == vendorId) {
                return device
            }
        }
        return null
    }
}
