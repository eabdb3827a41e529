/*
 * Opens a serial device by path. connect closes any earlier session and sets the line up with
 * stty. It then opens separate input and output streams and starts a daemon thread that passes
 * every chunk streamReader returns to onReceive while isOpen holds. Errors come back as a message
 * string instead of an exception. close clears isOpen before anything else so the loop stops,
 * waits briefly for the thread and then releases both streams.
 */
package channel

import model2.ConnectionData
import stream.ChunkStreamReader
import stream.StreamReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 串口连接：以读写方式打开串口设备，用 stty 设为原始模式及波特率，在线程中经 [streamReader] 读取，
 * 每段数据包装为 [ConnectionData] 交给 [onReceive]
 */
abstract class Connection(val path: String?, val baud: Int) {
    /**
     * The thread reads this field on every pass, so a reader assigned later takes effect on the
     * next read.
     */
    var streamReader: StreamReader = ChunkStreamReader()

    @Volatile
    var isOpen = false
        private set
    private var input: FileInputStream? = null
    private var output: FileOutputStream? = null
    private var readThread: Thread? = null

    /**
     * 打开串口，成功返回 null，失败返回错误信息
     */
    fun connect(): String? {
        close()
        val device = path
        // A null, blank or missing path fails before stty runs.
        if (device.isNullOrBlank() || !File(device).exists()) return "串口不存在 $device"
        try {
            // min 0 time 1: a read returns after 100 ms without data, so close() ends the thread
            val stty = ProcessBuilder("stty", "-F", device, "raw", "-echo", "$baud", "min", "0", "time", "1")
                .redirectErrorStream(true).start()
            // stderr is merged into this output, so a failing stty's message ends up in the
            // returned error text.
            val sttyOutput = stty.inputStream.bufferedReader().readText()
            if (stty.waitFor() != 0) return "串口设置失败 $sttyOutput"
            input = FileInputStream(device)
            output = FileOutputStream(device)
        } catch (e: Exception) {
            close()
            return e.message ?: e.toString()
        }
        isOpen = true
        // Captured locally so the thread keeps the stream it started with even after close sets
        // input to null.
        val stream = input
        readThread = Thread({
            while (isOpen) {
                // A null read gives nothing to pass on; the loop just rechecks isOpen.
                val bytes = streamReader.read(stream) ?: continue
                // The second check drops data that was read while close was already under way.
                if (isOpen) onReceive(ConnectionData(device, bytes, bytes.size))
            }
        }, "Connection-$device").apply {
            isDaemon = true
            start()
        }
        return null
    }

    fun send(bytes: ByteArray?) {
        if (bytes == null || !isOpen) return
        output?.apply {
            write(bytes)
            flush()
        }
    }

    fun close() {
        isOpen = false
        // The join is bounded, so close returns within about 500 ms even if the read thread has
        // not ended yet.
        readThread?.join(500)
        readThread = null
        // Close failures are ignored so both streams are always attempted and both fields are
        // nulled.
        runCatching { input?.close() }
        runCatching { output?.close() }
        input = null
        output = null
    }

    /**
     * 收到一段数据
     */
    abstract fun onReceive(connectionData: ConnectionData?)
}
