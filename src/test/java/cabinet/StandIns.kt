package cabinet

import android.os.Looper
import app.cabinet.CabinetConfig
import com.welbenor.smartcabinet.base.KSCConsumer
import com.welbenor.smartcabinet.bean.external.LabelSimpleBean
import com.welbenor.smartcabinet.listener.external.ILockListener
import com.welbenor.smartcabinet.listener.external.IReaderListener
import com.welbenor.smartcabinet.listener.external.ITHSensorListener
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/**
 * Starts the device stand-ins of stubs/devices on pseudo-terminals with the given state and points
 * CabinetConfig's ports at them; [close] stops them.
 */
class StandIns(state: String) : AutoCloseable {
    val dir: File = Files.createTempDirectory("cabinet").toFile()
    private val pids: List<Long>

    init {
        val stateFile = File(dir, "state.properties").apply { writeText(state) }
        val process = ProcessBuilder("bash", "stubs/devices/start.sh", dir.path, stateFile.path).start()
        pids = process.inputStream.bufferedReader().readLines().map { it.trim().toLong() }
        check(process.waitFor() == 0) { process.errorStream.bufferedReader().readText() }
        CabinetConfig.readerPort = File(dir, "reader").path
        CabinetConfig.thSensorPort = File(dir, "sensor").path
    }

    override fun close() {
        pids.forEach { pid -> ProcessHandle.of(pid).ifPresent { it.destroy() } }
        dir.deleteRecursively()
    }
}

/** Waits for [get] to give a value, running the main looper at the pace of real time. */
fun <T> await(timeoutMs: Long = 10_000, get: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        get()?.let { return it }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    throw AssertionError("timed out")
}

/** Runs a call that answers through a KSCConsumer and waits for the answer. */
fun <T> answer(call: (KSCConsumer<T>) -> Unit): T {
    val result = AtomicReference<T>()
    call(KSCConsumer { result.set(it) })
    return await { result.get() }
}

/** Records what the three listeners hear. */
open class Events : IReaderListener, ILockListener, ITHSensorListener {
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val recognized: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val inventories: MutableList<List<String>> = java.util.Collections.synchronizedList(mutableListOf())

    override fun onReaderConnected() { log += "reader connected" }
    override fun onReaderDisConnected(msg: String) { log += "reader disconnected $msg" }
    override fun onRfidRecognized(label: LabelSimpleBean) { recognized += label.epc }
    override fun onInventoryDown(result: MutableList<LabelSimpleBean>) { inventories += result.map { it.epc } }
    override fun onLockConnected() { log += "lock connected" }
    override fun onLockDisConnected(msg: String) { log += "lock disconnected $msg" }
    override fun onTHSensorConnected() { log += "sensor connected" }
    override fun onTHSensorDisConnected(msg: String) { log += "sensor disconnected $msg" }
}

/** Runs a suspending call off the main thread and waits for its result. */
fun <T> call(block: suspend () -> T): T {
    val result = AtomicReference<T>()
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch { result.set(block()) }
    return await { result.get() }
}
