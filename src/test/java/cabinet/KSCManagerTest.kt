/*
 * Runs KSCManager against fresh devices from StandIns for every case, with one Events object as
 * all three listeners. Results delivered through consumers are read with answer, and listener
 * callbacks with await. Cleanup closes KSCManager first and puts back the CabinetConfig values
 * some cases change. readerPort needs no reset because the next StandIns sets it again.
 */
package cabinet

import app.cabinet.CabinetConfig
import com.welbenor.smartcabinet.KSCManager
import com.welbenor.smartcabinet.bean.external.FrequencyResult
import com.welbenor.smartcabinet.bean.external.LockResult
import com.welbenor.smartcabinet.bean.external.PowerResult
import com.welbenor.smartcabinet.bean.external.Result
import com.welbenor.smartcabinet.bean.external.THResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KSCManagerTest {
    /**
     * Keys name antennas: tag 02 sits on antennas 1 and 8, 09 on 9 and 16 on 16. power and
     * power.16 are read back as inventoryPower 28 and inStockPower 21.
     */
    private val state = """
        tags.1=E28011700000020A1B2C3D01,E28011700000020A1B2C3D02
        tags.5=E28011700000020A1B2C3D05
        tags.8=E28011700000020A1B2C3D02,E28011700000020A1B2C3D08
        tags.9=E28011700000020A1B2C3D09
        tags.16=E28011700000020A1B2C3D16
        power=28
        power.16=21
        region=02 00 06
        door=closed
        temperature=-3.5
        humidity=61.2
        address=1
    """.trimIndent()
    private lateinit var devices: StandIns
    private val events = Events()

    @Before
    fun start() {
        devices = StandIns(state)
    }

    @After
    fun stop() {
        // KSCManager closes before the device processes stop, so its disconnects happen while the
        // ports still exist.
        KSCManager.close()
        devices.close()
        CabinetConfig.sensorAddress = 1
        CabinetConfig.inventoryMode = 1
    }

    private fun init(): Result {
        val result = KSCManager.init(events, events, events)
        // init can return before the sensor connects; waiting for its log line keeps later sensor
        // calls and log checks in order.
        await { events.log.takeIf { "sensor connected" in it } }
        return result
    }

    @Test
    fun initConnectsAllThreeDevices() {
        assertEquals(200, init().resultCode)
        // The log order shows the connect order: reader, then lock, then sensor.
        assertEquals(listOf("reader connected", "lock connected", "sensor connected"), events.log)
    }

    @Test
    fun initWithBlankReaderPortNamesTheReader() {
        // A blank reader port also fails the lock, which needs a connected reader. The sensor on
        // its own port is not named in the message.
        CabinetConfig.readerPort = " "
        val result = KSCManager.init(events, events, events)
        assertEquals(10001, result.resultCode)
        assertTrue(result.msg, result.msg.startsWith("读写器连接失败"))
        assertTrue(result.msg, result.msg.contains("锁控板连接失败"))
        assertFalse(result.msg, result.msg.contains("温湿度连接失败"))
    }

    @Test
    fun closeTellsEveryListener() {
        init()
        KSCManager.close()
        assertTrue(events.log.containsAll(listOf("reader disconnected 关闭连接", "lock disconnected 关闭连接", "sensor disconnected 关闭连接")))
        // After close a power query answers 10001 at once instead of waiting for a device.
        assertEquals(10001, answer<PowerResult> { KSCManager.getReaderPower(it) }.resultCode)
    }

    @Test
    fun openLockOpensTheDoor() {
        init()
        assertFalse(answer<LockResult> { KSCManager.getLockStatus(it) }.open)
        assertEquals(200, answer<Result> { KSCManager.openLock(it) }.resultCode)
        val status = answer<LockResult> { KSCManager.getLockStatus(it) }
        assertEquals(200, status.resultCode)
        assertTrue(status.open)
    }

    @Test
    fun readerPowerIsReadAndSet() {
        init()
        val before = answer<PowerResult> { KSCManager.getReaderPower(it) }
        assertEquals(listOf(200, 28, 21), listOf(before.resultCode, before.inventoryPower, before.inStockPower))
        assertEquals(200, answer<Result> { KSCManager.setReaderPower(18, 25, it) }.resultCode)
        val after = answer<PowerResult> { KSCManager.getReaderPower(it) }
        assertEquals(listOf(18, 25), listOf(after.inventoryPower, after.inStockPower))
        // 34 as inventory power and -1 as in-stock power are both rejected with 10002.
        assertEquals(10002, answer<Result> { KSCManager.setReaderPower(34, 25, it) }.resultCode)
        assertEquals(10002, answer<Result> { KSCManager.setReaderPower(20, -1, it) }.resultCode)
    }

    @Test
    fun inventoryReportsEachTagOfAntennasOneToEight() {
        init()
        assertEquals(200, KSCManager.startInventory(0).resultCode)
        // A second start while the first still runs is refused with 10003.
        assertEquals(10003, KSCManager.startInventory(0).resultCode)
        val tags = await { events.inventories.firstOrNull() }
        // Tag 02 appears once although two antennas hold it, and 09 on antenna 9 is not read.
        assertEquals(listOf("01", "02", "05", "08").map { "E28011700000020A1B2C3D$it" }, tags.sorted())
        // recognized counts reads per antenna: 02 is reported on both 1 and 8, so 4 distinct tags
        // give 5 callbacks.
        assertEquals(5, events.recognized.size)
        KSCManager.startInventory(0, null, 2) // each round reports its tags again
        assertEquals(tags.sorted(), await { events.inventories.getOrNull(1) }.sorted())
        // The two rounds add 5 reads each: 5 + 10.
        assertEquals(5 + 10, events.recognized.size)
    }

    @Test
    fun inStockReadsAntennaSixteenOnly() {
        init()
        assertEquals(200, KSCManager.startInStock(0).resultCode)
        // Only antenna 16 is read, so none of the tags on 1 to 9 are listed.
        assertEquals(listOf("E28011700000020A1B2C3D16"), await { events.inventories.firstOrNull() })
    }

    @Test
    fun forceResetEndsARunningInventory() {
        init()
        // 600000 ms keeps the inventory running until forceResetInventoryFlag ends it.
        KSCManager.startInventory(600_000)
        await { events.recognized.takeIf { it.size >= 5 } }
        KSCManager.forceResetInventoryFlag()
        // The ended run still reports the 4 distinct tags, and the 3000 ms limit shows the reset
        // ends it promptly.
        assertEquals(4, await(3000) { events.inventories.firstOrNull() }.size)
    }

    @Test
    fun temperatureAndHumidityComeFromTheSensor() {
        init()
        val th = answer<THResult> { KSCManager.getTHData(it) }
        assertEquals(listOf(200f, -3.5f, 61.2f), listOf(th.resultCode.toFloat(), th.temperature, th.humidity))
    }

    @Test
    fun sensorThatDoesNotAnswerTimesOut() {
        // The state's sensor answers at address 1, so asking address 2 gets no reply, yet init
        // still returns 200.
        CabinetConfig.sensorAddress = 2
        assertEquals(200, KSCManager.init(events, events, events).resultCode)
        val start = System.currentTimeMillis()
        await { Unit.takeIf { System.currentTimeMillis() - start > 1500 } } // the connect's own read times out
        val th = answer<THResult> { KSCManager.getTHData(it) }
        // -1 with 响应超时 is the timeout answer, and the sensor connected callback never fires.
        assertEquals(-1, th.resultCode)
        assertEquals("响应超时", th.msg)
        assertFalse(events.log.contains("sensor connected"))
    }

    @Test
    fun frequencyRegionIsRead() {
        init()
        val freq = answer<FrequencyResult> { KSCManager.getFrequencyRegion(it) }
        assertEquals(listOf(200, 2), listOf(freq.resultCode, freq.freq))
    }

    @Test
    fun callsWithoutReaderAnswerNotConnected() {
        // No init ran, so every call answers 10001 at once, startInventory through its returned
        // Result.
        assertEquals(10001, answer<LockResult> { KSCManager.getLockStatus(it) }.resultCode)
        assertEquals(10001, answer<Result> { KSCManager.openLock(it) }.resultCode)
        assertEquals(10001, answer<FrequencyResult> { KSCManager.getFrequencyRegion(it) }.resultCode)
        assertEquals(10001, KSCManager.startInventory(0).resultCode)
    }
}
