/*
 * Checks UhfReader, built for 16 antennas, over the reader port that StandIns starts. Suspending
 * calls go through call, and inventories report to a Collector that the checks poll with await.
 * The state puts tags on antennas of both groups, 1 to 8 and 9 to 16, and sets the power, firmware
 * and fast TID values that are read back. The last case connects to a socat pseudo-terminal pair
 * instead, so it sees exactly which bytes go out and can answer by hand.
 */
package cabinet

import app.cabinet.CabinetConfig
import command.AntennaCommand
import command.CommandBuilder
import command.UhfReader
import inventory.EpcTag
import inventory.InventoryTask
import inventory.ReadTagParam
import listener.CommandCallback
import listener.ExtendedCommandCallback
import listener.InventoryListener
import model.AntCount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reader.CommandResult
import reader.ReaderMessage
import reader.ResultCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Collections
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UhfReaderTest {
    /**
     * 09 and 19 share antenna 9 and antenna 3 holds nothing; the firmware and fastTid lines are
     * what the version and fast TID reads return.
     */
    private val state = """
        tags.1=E28011700000020A1B2C3D01
        tags.2=E28011700000020A1B2C3D02
        tags.8=E28011700000020A1B2C3D08
        tags.9=E28011700000020A1B2C3D09,E28011700000020A1B2C3D19
        tags.11=E28011700000020A1B2C3D11
        tags.16=E28011700000020A1B2C3D16
        reserved.E28011700000020A1B2C3D01=00000000111122223333
        reserved.E28011700000020A1B2C3D11=0000000044445555666677778888
        power=30
        door=closed
        firmware=2.7
        fastTid=8D
    """.trimIndent()
    private lateinit var devices: StandIns
    /**
     * ANT_16 allows antennas 9 to 16, and 17 is refused.
     */
    private val reader = UhfReader(AntCount.ANT_16)

    @Before
    fun start() {
        devices = StandIns(state)
        // Every case starts with the reader connected at 115200 baud on the port StandIns set.
        assertTrue(reader.connectSerialPort(CabinetConfig.readerPort!!, 115200).isSuccess())
    }

    @After
    fun stop() {
        // The reader disconnects before the device processes stop.
        reader.disconnect()
        devices.close()
    }

    /** Collects what an inventory reports; done once the list arrives. */
    private class Collector : ExtendedCommandCallback, CommandCallback {
        /**
         * onCommand collects every single read, while list is set by either overload when the
         * inventory ends and is what await polls.
         */
        val reads: MutableList<EpcTag> = Collections.synchronizedList(mutableListOf())
        /**
         * Volatile so a value written in a callback is seen by the thread that polls it.
         */
        @Volatile var list: Collection<EpcTag>? = null
        @Volatile var finishTag: Int? = null
        override fun onCommand(param: EpcTag) { reads += param }
        override fun onCommandList(list: Collection<EpcTag>, timeoutCommandCount: Int) { this.list = list }
        override fun onCommandList(list: Collection<EpcTag>, timeoutCommandCount: Int, inventoryTag: Int?, finishTag: Int?) {
            // finishTag is written before list, so a check that sees list also sees finishTag.
            this.finishTag = finishTag
            this.list = list
        }
    }

    /**
     * Maps the last two EPC characters to the antenna with the strongest read, e.g. ...D19 read on
     * antenna 9 gives "19" to 9.
     */
    private fun antennasOf(list: Collection<EpcTag>) = list.associate { it.epc.takeLast(2) to it.getStrongestAntenna() }

    @Test
    fun workAntennaOfGroupTwoIsSentAsOneToEightAndReadBackAsNineToSixteen() {
        // 12 from the second group and 3 from the first are both read back as set, while 17 gives
        // code -1.
        assertTrue(call { reader.setWorkAntenna(12) }.isSuccess())
        assertEquals(12, call { reader.getWorkAntennaInfo() }.value)
        assertTrue(call { reader.setWorkAntenna(3) }.isSuccess())
        assertEquals(3, call { reader.getWorkAntennaInfo() }.value)
        assertEquals(-1, call { reader.setWorkAntenna(17) }.code)
    }

    @Test
    fun realtimeInventoryNamesTheAntennasOfBothGroups() {
        val collector = Collector()
        // Antennas 2, 9 and 16 give four tags because 09 and 19 share antenna 9; 01 on antenna 1
        // is not read.
        assertTrue(reader.startRealtimeInventory(antNumberList = listOf(2, 9, 16), listener = collector).isSuccess())
        val list = await { collector.list }
        assertEquals(mapOf("02" to 2, "09" to 9, "19" to 9, "16" to 16), antennasOf(list))
        // Four single reads means each tag was reported once in this run.
        assertEquals(4, collector.reads.size)
        assertEquals(0xFF.toByte(), call { reader.getFastTid() }.value) // the inventory set fast TID off
    }

    @Test
    fun inventoryEndsWhenItsTimeIsUpOrWhenStopped() {
        val timed = Collector()
        val start = System.currentTimeMillis()
        // With a 1500 ms minimum time antenna 1 is read repeatedly: more than one read, but one
        // listed tag.
        reader.startRealtimeInventory(antNumberList = listOf(1), inventoryMinTimeInMills = 1500, listenerV2 = timed)
        assertEquals(1, await { timed.list }.size)
        assertTrue(System.currentTimeMillis() - start >= 1500)
        // An inventory that ends because its time ran out reports no finishTag.
        assertNull(timed.finishTag)
        assertTrue(timed.reads.size > 1)

        val stopped = Collector()
        reader.startRealtimeInventory(antNumberList = listOf(1), inventoryMinTimeInMills = 600_000, listenerV2 = stopped)
        // A second start while one is running returns code -1.
        assertEquals(-1, reader.startRealtimeInventory(antNumberList = listOf(1)).code)
        await { stopped.reads.firstOrNull() }
        // The stop tag 7 ends the running inventory and comes back as finishTag.
        reader.setInventoryTag(7)
        await { stopped.list }
        assertEquals(7, stopped.finishTag)
        assertFalse(reader.isInventoryRunning())
    }

    @Test
    fun fastSwitchInventoryVisitsTheListedAntennas() {
        val collector = Collector()
        reader.startFastSwitchInventory(antNumberList = listOf(1, 8, 16), listener = collector)
        // Antenna 9's tags are not read because 9 is not in the list.
        assertEquals(mapOf("01" to 1, "08" to 8, "16" to 16), antennasOf(await { collector.list }))
    }

    @Test
    fun readTagSelectsByEpcAndNarrowsToAnsweringAntennas() {
        val collector = Collector()
        val narrowed = Collections.synchronizedList(mutableListOf<List<Int>>())
        val listener = object : InventoryListener {
            override fun onInventory(inventoryParam: InventoryTask) { narrowed += (inventoryParam as ReadTagParam).antennaList!! }
        }
        // the read-tag reply names the antenna in two bits: 1-4 of each group
        reader.startReadTag(antNumberList = listOf(1, 3, 11), inventoryMinTimeInMills = 1500, listener = collector, smartListener = listener)
        // Antenna 3 holds no tag, so only 01 and 11 are listed.
        assertEquals(mapOf("01" to 1, "11" to 11), antennasOf(await { collector.list }))
        // The first task handed to smartListener already keeps only antennas 1 and 11, the two
        // that answered.
        assertEquals(listOf(1, 11), narrowed.first())

        val selected = Collector()
        // lockEpc limits the read to 11, although antenna 1 also holds 01.
        reader.startReadTag(antNumberList = listOf(1, 11), lockEpc = "E28011700000020A1B2C3D11", listener = selected)
        assertEquals(listOf("E28011700000020A1B2C3D11"), await { selected.list }.map { it.epc })
    }

    @Test
    fun selectedTagIsReadBackAndCleared() {
        // The selection is read back with its EPC, and after clearing it no longer matches.
        assertTrue(call { reader.selectTagByEpc("E28011700000020A1B2C3D09") }.isSuccess())
        val selected = call { reader.getAccessEpcMatch() }
        assertTrue(selected.matched)
        assertEquals("E28011700000020A1B2C3D09", selected.epc)
        assertTrue(call { reader.clearSelectedTag() }.isSuccess())
        assertFalse(call { reader.getAccessEpcMatch() }.matched)
    }

    @Test
    fun firmwareVersionAndFastTidSetting() {
        val version = call { reader.getFirmwareVersion() }
        // Firmware 2.7 in the state reads as minValue 2 and maxValue 7.
        assertEquals(listOf(2, 7), listOf(version.minValue, version.maxValue))
        assertEquals(0x8D.toByte(), call { reader.getFastTid() }.value)
    }

    @Test
    fun powersAreCheckedThenSetPerGroup() {
        // 15 powers fail the length check; with 16, a 34 at index 3 fails the value check.
        assertEquals("功率列表长度不合法", call { reader.setPowerPerAntenna(IntArray(15) { 20 }) }.message)
        assertEquals("功率设置不合法", call { reader.setPowerPerAntenna(IntArray(16) { if (it == 3) 34 else 20 }) }.message)
        // Powers 10 to 25, one per antenna, are read back in antenna order.
        assertTrue(call { reader.setPowerPerAntenna(IntArray(16) { it + 10 }) }.isSuccess())
        assertEquals((10..25).toList(), call { reader.getOutputPower() }.powers!!.toList())
        // setOutputPower gives all 16 antennas the same value.
        assertTrue(call { reader.setOutputPower(17) }.isSuccess())
        assertEquals(List(16) { 17 }, call { reader.getOutputPower() }.powers!!.toList())
    }

    @Test
    fun aCommandSentWhileTagsArriveWaitsForTheInventoryToEnd() {
        // the test plays the reader on a pseudo-terminal pair of its own
        val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=${devices.dir}/a", "pty,raw,echo=0,link=${devices.dir}/b").start()
        try {
            // Waits until socat has created both links; the reader uses a, and the test reads and
            // writes b.
            val device = await { File(devices.dir, "b").takeIf { it.exists() && File(devices.dir, "a").exists() } }
            assertTrue(reader.connectSerialPort("${devices.dir}/a", 115200).isSuccess())
            val results = Collections.synchronizedList(mutableListOf<Int>())
            reader.setCommandListener(object : ResultCallback {
                // Records the command byte of each reply the reader reports.
                override fun onResult(command: ReaderMessage, result: CommandResult) { results += command.cmd.toInt() and 0xFF }
            })
            val sent = ByteArrayOutputStream()
            // Copies one byte at a time, so sent.size() grows as each byte the reader writes
            // arrives.
            thread(isDaemon = true) { runCatching { FileInputStream(device).copyTo(sent, 1) } }
            val inventory = CommandBuilder().realtimeInventory(1)
            val query = CommandBuilder().queryFastTid()
            reader.sendMessages(listOf(inventory), null)
            // At this point only the inventory command has been written.
            await { sent.size().takeIf { it == inventory.encode().size } }
            FileOutputStream(device).use { out ->
                out.write(AntennaCommand(0xFF.toByte(), 0x89.toByte(), byteArrayOf(0, 0x30, 0, 1, 2, 3, 4, 0x40)).encode())
                // Once the reader reports this first frame, the query is sent while the inventory
                // is still in progress.
                await { results.firstOrNull() }
                reader.sendMessages(listOf(query), null)
                out.write(AntennaCommand(0xFF.toByte(), 0x89.toByte(), byteArrayOf(0, 0, 1, 0, 0, 0, 1)).encode())
                // The query's bytes only show up after the second frame has been written.
                await { sent.size().takeIf { it > inventory.encode().size } }
            }
            // The pause lets any further bytes arrive before the comparison.
            Thread.sleep(200)
            // Exactly the inventory and then the query, each once and in that order.
            assertEquals((inventory.encode() + query.encode()).toList(), sent.toByteArray().toList())
        } finally {
            // socat is stopped even when an assertion fails.
            socat.destroy()
        }
    }
}
