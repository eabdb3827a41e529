/*
 * Drives ReaderSdk and ReaderController directly after connectAllWithLog, with a Logger that keeps
 * each line as level, tag and content. Every case gets fresh devices and a connected SDK. Cleanup
 * disconnects before the devices stop and restores isFilterEnabled, which the inventory loop
 * changes.
 */
package cabinet

import app.cabinet.CabinetConfig
import app.cabinet.ReaderSdk
import app.reader.ReaderController
import command.AntennaCommand
import command.UhfReader
import com.welbenor.smartcabinet.bean.external.FrequencyResult
import com.welbenor.smartcabinet.bean.external.Result
import log.Logger
import logging.LogLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ReaderSdkTest {
    private val state = """
        tags.2=E28011700000020A1B2C3D02
        tags.7=E28011700000020A1B2C3D07,E28011700000020A1B2C3D17
        tags.9=E28011700000020A1B2C3D09
        tags.16=E28011700000020A1B2C3D16
        region=03 2B 35
    """.trimIndent()
    private lateinit var devices: StandIns
    private val events = Events()
    /**
     * Synchronized so that appends from the logger and reads in the checks go through one lock.
     */
    private val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val logger = object : Logger {
        // Lines take the form "LEVEL tag content"; an empty tag therefore gives two spaces after
        // INFO, as the startsWith checks below expect.
        override fun log(level: LogLevel, tag: String, content: String, throwable: Throwable?) { lines += "$level $tag $content" }
        // Entries that come with a throwable are not recorded.
        override fun logThrowable(level: LogLevel, tag: String, content: String, throwable: Throwable?) {}
    }

    @Before
    fun start() {
        devices = StandIns(state)
        assertEquals(200, ReaderSdk.connectAllWithLog(events, events, events, logger).resultCode)
    }

    @After
    fun stop() {
        ReaderSdk.disconnectAll()
        devices.close()
        CabinetConfig.isFilterEnabled = true
    }

    private fun frequency() = answer<FrequencyResult> { ReaderSdk.queryFrequency(it) }.freq

    @Test
    fun frequencyRegionIsSetAndReadBack() {
        // With this state the region reads as 3, and setReaderMode moves it to 4.
        assertEquals(3, frequency())
        assertEquals(200, answer<Result> { ReaderSdk.setReaderMode(it) }.resultCode)
        assertEquals(4, frequency())
        // Each of 1, 2 and 3 is accepted and read back, while 5 is rejected with 10002.
        for (freq in listOf(1, 2, 3)) {
            assertEquals(200, answer<Result> { ReaderController.instance.setFrequency(freq, it) }.resultCode)
            assertEquals(freq, frequency())
        }
        assertEquals(10002, answer<Result> { ReaderController.instance.setFrequency(5, it) }.resultCode)
    }

    @Test
    fun abLoopInventoryReadsAntennasOneToEight() {
        // Both filter settings must give the same tags. Clearing inventories makes firstOrNull
        // return this round's list.
        for (fastTag in listOf(true, false)) {
            CabinetConfig.isFilterEnabled = fastTag
            events.inventories.clear()
            assertEquals(200, ReaderSdk.multiAntInventory(0).resultCode)
            // Tags on antennas 9 and 16 lie outside 1 to 8 and are absent; 07 and 17 share antenna
            // 7.
            assertEquals(listOf("02", "07", "17"), await { events.inventories.firstOrNull() }.map { it.takeLast(2) }.sorted())
        }
        // an antenna/error frame names no tag, and a frame too short for an EPC is still read
        val parser = UhfReader()
        assertNull(parser.parseCustomInventory(AntennaCommand(0xFF.toByte(), 0x8B.toByte(), byteArrayOf(1, 0x22))).label)
        assertEquals("", parser.parseCustomInventory(AntennaCommand(0xFF.toByte(), 0x8B.toByte(), byteArrayOf(1, 0x30, 0))).label!!.epc)
    }

    @Test
    fun inventoryWithTheCallersAntennas() {
        // With the caller's list 2 and 9, tag 09 is read, although the 1 to 8 loop skips it.
        assertEquals(200, ReaderSdk.inventoryWithAnts(0, 1, listOf(2, 9)).resultCode)
        assertEquals(listOf("02", "09"), await { events.inventories.firstOrNull() }.map { it.takeLast(2) }.sorted())
    }

    @Test
    fun logLinesReachTheLogger() {
        // An inventory on antenna 9 alone produces the SET_WORK_ANTENNA and RealtimeInventory
        // lines checked below. Waiting for its list makes sure they have been logged.
        ReaderSdk.inventoryWithAnts(0, 1, listOf(9))
        await { events.inventories.firstOrNull() }
        assertTrue(lines.toString(), lines.any { it.startsWith("INFO  开始连接 ${CabinetConfig.readerPort}") })
        assertTrue(lines.toString(), lines.any { it.startsWith("INFO  开始连接温湿度") })
        assertTrue(lines.toString(), lines.any { it.contains("SET_WORK_ANTENNA 设置工作天线9") })
        assertTrue(lines.toString(), lines.any { it.contains("RealtimeInventory epc=E28011700000020A1B2C3D09 antNumber=9") })
    }
}
