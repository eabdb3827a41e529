package cabinet

import com.welbenor.smartcabinet.KSCManager
import com.welbenor.smartcabinet.bean.external.FrequencyResult
import com.welbenor.smartcabinet.bean.external.LockResult
import com.welbenor.smartcabinet.bean.external.PowerResult
import com.welbenor.smartcabinet.bean.external.Result
import com.welbenor.smartcabinet.bean.external.THResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The host's part, once: starts the device stand-ins with the state file given as
 * -Dcabinet.state (default stubs/devices/cabinet.properties), points CabinetConfig's ports at them
 * (StandIns does) and calls each KSCManager job in turn, printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class CabinetExample {
    /**
     * value holds the result-specific fields and defaults to empty, so a plain Result prints only
     * its code and message.
     */
    private fun show(job: String, r: Result, value: String = "") = println("$job: code=${r.resultCode} msg=${r.msg} $value")

    @Test
    fun run() {
        val state = File(System.getProperty("cabinet.state", "stubs/devices/cabinet.properties")).readText()
        StandIns(state).use {
            // The subclass calls super first so recognized still fills, which the await after the
            // long inventory depends on; the println only adds output.
            val events = object : Events() {
                override fun onRfidRecognized(label: com.welbenor.smartcabinet.bean.external.LabelSimpleBean) {
                    super.onRfidRecognized(label)
                    println("onRfidRecognized ${label.epc}")
                }
            }
            show("init", KSCManager.init(events, events, events))
            // init can return before the sensor listener fires, so this blocks until the log holds
            // "sensor connected" before any device is queried.
            await { events.log.takeIf { "sensor connected" in it } }
            println("listeners: ${events.log}")
            // The lock status is read before and after openLock, so the printout shows the door
            // changing state.
            answer<LockResult> { KSCManager.getLockStatus(it) }.let { show("getLockStatus", it, "open=${it.open}") }
            show("openLock", answer<Result> { KSCManager.openLock(it) })
            answer<LockResult> { KSCManager.getLockStatus(it) }.let { show("getLockStatus", it, "open=${it.open}") }
            answer<PowerResult> { KSCManager.getReaderPower(it) }
                .let { show("getReaderPower", it, "inventoryPower=${it.inventoryPower} inStockPower=${it.inStockPower}") }
            // KSCManagerTest shows 34 or -1 answering 10002, so both 20 and 26 are values the call
            // accepts.
            show("setReaderPower(20, 26)", answer<Result> { KSCManager.setReaderPower(20, 26, it) })
            answer<PowerResult> { KSCManager.getReaderPower(it) }
                .let { show("getReaderPower", it, "inventoryPower=${it.inventoryPower} inStockPower=${it.inStockPower}") }
            answer<FrequencyResult> { KSCManager.getFrequencyRegion(it) }.let { show("getFrequencyRegion", it, "freq=${it.freq}") }
            answer<THResult> { KSCManager.getTHData(it) }
                .let { show("getTHData", it, "temperature=${it.temperature} humidity=${it.humidity}") }
            // startInventory returns its Result at once; the tag list only arrives later through
            // onInventoryDown, hence the await on index 0.
            show("startInventory(0)", KSCManager.startInventory(0))
            println("onInventoryDown ${await { events.inventories.getOrNull(0) }}")
            show("startInStock(0)", KSCManager.startInStock(0))
            println("onInventoryDown ${await { events.inventories.getOrNull(1) }}")
            // A 600000 ms inventory keeps running on its own; waiting for a first recognized tag
            // makes sure it has started before forceResetInventoryFlag ends it.
            show("startInventory(600000)", KSCManager.startInventory(600_000))
            await { events.recognized.takeIf { it.isNotEmpty() } }
            println("forceResetInventoryFlag")
            KSCManager.forceResetInventoryFlag()
            println("onInventoryDown ${await { events.inventories.getOrNull(2) }}")
            KSCManager.close()
            // drop(3) skips the three connect entries init logged, leaving only the disconnect
            // messages close produced.
            println("close, listeners: ${events.log.drop(3)}")
        }
    }
}
