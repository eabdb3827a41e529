/*
 * Tests the serial Connection and the stream readers that split bytes into frames. socat creates a
 * pair of linked pseudo-terminals, a and b: Connection opens a, while the test writes and reads at
 * b. The reader tests run over in-memory streams: whatever is available, chunks of up to 4096
 * bytes, fixed lengths, head and tail delimiters, and a length field.
 */
package helpers

import channel.Connection
import model2.ConnectionData
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stream.AvailableStreamReader
import stream.ChunkStreamReader
import stream.DelimitedStreamReader
import stream.FixedStreamReader
import stream.LengthFieldStreamReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteOrder
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class SerialHelperTest {
    private val dir = Files.createTempDirectory("pty").toFile()
    private lateinit var socat: Process

    @Before
    fun ptyPair() {
        // raw with echo=0 passes bytes unchanged; each link option makes a symlink in dir to one
        // end.
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=${dir}/a", "pty,raw,echo=0,link=${dir}/b").start()
        val end = System.currentTimeMillis() + 5000
        // Waits up to five seconds for both links before the test opens them.
        while (!(File(dir, "a").exists() && File(dir, "b").exists()) && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @After
    fun stop() {
        // Ending socat closes both pseudo-terminals.
        socat.destroy()
        dir.deleteRecursively()
    }

    /**
     * Takes ints so values such as 0xA0 need no casts to Byte.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun connectionSendsReceivesAndStopsOnClose() {
        val received = LinkedBlockingQueue<ConnectionData>()
        val connection = object : Connection(File(dir, "a").path, 9600) {
            override fun onReceive(connectionData: ConnectionData?) { received += connectionData!! }
        }
        // Each three received bytes become one ConnectionData.
        connection.streamReader = FixedStreamReader(3)
        // connect returns null on success and an error message otherwise.
        assertNull(connection.connect())
        assertTrue(connection.isOpen)
        FileOutputStream(File(dir, "b")).use { other ->
            FileInputStream(File(dir, "b")).use { input ->
                connection.send(bytes(0xA0, 0x03, 0x01))
                val echo = ByteArray(3)
                var n = 0
                // A read may return fewer bytes than asked, so it loops until all three arrive.
                while (n < 3) n += input.read(echo, n, 3 - n)
                assertArrayEquals(bytes(0xA0, 0x03, 0x01), echo)
            }
            // Six bytes split into two frames of three.
            other.write(bytes(1, 2, 3, 4, 5, 6))
            val first = received.poll(3, TimeUnit.SECONDS)!!
            assertArrayEquals(bytes(1, 2, 3), first.bytes)
            assertEquals(File(dir, "a").path, first.label)
            // The timestamp starts with the current hour.
            assertEquals(SimpleDateFormat("HH").format(Date()), first.timestamp.take(2))
            assertArrayEquals(bytes(4, 5, 6), received.poll(3, TimeUnit.SECONDS)!!.bytes)
            connection.close()
            assertFalse(connection.isOpen)
            other.write(bytes(7, 8, 9))
            // After close, bytes written at b produce no frame within 500 ms.
            assertNull(received.poll(500, TimeUnit.MILLISECONDS))
        }
        // A missing port gives a message that includes its path.
        assertEquals("串口不存在 ${dir}/none", object : Connection("$dir/none", 9600) {
            override fun onReceive(connectionData: ConnectionData?) {}
        }.connect())
    }

    @Test
    fun availableAndChunkReadersReturnWhatIsThere() {
        assertArrayEquals(bytes(1, 2, 3), AvailableStreamReader().read(ByteArrayInputStream(bytes(1, 2, 3))))
        assertNull(AvailableStreamReader().read(ByteArrayInputStream(ByteArray(0))))
        val big = ByteArrayInputStream(ByteArray(5000) { it.toByte() })
        assertEquals(4096, ChunkStreamReader().read(big).size)
        // 5000 bytes give a 4096-byte chunk, then 904, then null once the stream is empty.
        assertEquals(904, ChunkStreamReader().read(big).size)
        assertNull(ChunkStreamReader().read(big))
    }

    @Test
    fun fixedReaderSplitsByLengthAndDropsAPartialTail() {
        val stream = ByteArrayInputStream(bytes(1, 2, 3, 4, 5))
        val reader = FixedStreamReader(3)
        assertArrayEquals(bytes(1, 2, 3), reader.read(stream))
        // Only two bytes remain, which is short of a three-byte frame, so read returns null.
        assertNull(reader.read(stream))
    }

    @Test
    fun delimitedReaderFindsHeadToTail() {
        val both = DelimitedStreamReader(bytes(0xAA, 0x55), bytes(0x55))
        val stream = ByteArrayInputStream(bytes(9, 0xAA, 0x55, 1, 0x55, 0xAA, 0x55, 2, 3, 0x55, 0xAA))
        // The leading 9 is skipped; after the head AA 55, the first later 55 ends the frame.
        assertArrayEquals(bytes(0xAA, 0x55, 1, 0x55), both.read(stream))
        assertArrayEquals(bytes(0xAA, 0x55, 2, 3, 0x55), both.read(stream))
        // The trailing AA never gets a tail.
        assertNull(both.read(stream))
        // head only: a frame ends before the next head, which begins the next frame
        val headOnly = DelimitedStreamReader(bytes(0x7E), ByteArray(0))
        val heads = ByteArrayInputStream(bytes(0, 0x7E, 1, 2, 0x7E, 3, 4, 0x7E, 5, 6, 0x7E))
        assertArrayEquals(bytes(0x7E, 1, 2), headOnly.read(heads))
        assertArrayEquals(bytes(0x7E, 3, 4), headOnly.read(heads))
        assertArrayEquals(bytes(0x7E, 5, 6), headOnly.read(heads))
        // The last 7E has no following head to close its frame.
        assertNull(headOnly.read(heads))
        // tail only: a frame is what was read up to and including the tail
        val tailOnly = DelimitedStreamReader(ByteArray(0), bytes(0x0D))
        val tails = ByteArrayInputStream(bytes(1, 0x0D, 4, 5, 0x0D, 6))
        assertArrayEquals(bytes(1, 0x0D), tailOnly.read(tails))
        assertArrayEquals(bytes(4, 5, 0x0D), tailOnly.read(tails))
        // The trailing 6 has no 0D after it.
        assertNull(tailOnly.read(tails))
    }

    @Test
    fun lengthFieldReaderSplitsReaderFrames() {
        // reader frames: A0, len (the bytes after it), ...; whole frame = len + 2
        val reader = LengthFieldStreamReader(ByteOrder.BIG_ENDIAN, 1, 1, 2)
        val stream = ByteArrayInputStream(bytes(0xA0, 3, 1, 0x72, 0xEA, 0xA0, 4, 1, 0x61, 0x10, 0xEA, 0xA0, 9))
        // Length byte 3 gives a 5-byte frame, and 4 gives 6 bytes.
        assertArrayEquals(bytes(0xA0, 3, 1, 0x72, 0xEA), reader.read(stream))
        assertArrayEquals(bytes(0xA0, 4, 1, 0x61, 0x10, 0xEA), reader.read(stream))
        // A0 09 needs 11 bytes but only two are left.
        assertNull(reader.read(stream))
        // 01 02 read little-endian is 0x0201 = 513.
        assertEquals(513, reader.decodeLength(bytes(1, 2), ByteOrder.LITTLE_ENDIAN))
    }
}
