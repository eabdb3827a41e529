package cabinet

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import app.cabinet.CabinetConfig
import command.UhfReader
import model.AntCount
import reader.UsbReaderDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Keeps the connection that openDevice hands out, so the test can play the USB bus; without the
 * permission it hands out none, as Android does.
 */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    /**
     * The connection is recorded only when permission is held, so a failed open leaves the
     * previous value in opened.
     */
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        if (hasPermission(device)) super.openDevice(device).also { opened = it } else null

    companion object {
        /**
         * Kept in the companion so the test can reach it without the shadow instance; a later
         * successful openDevice replaces it.
         */
        @Volatile var opened: UsbDeviceConnection? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class UsbReaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private lateinit var devices: StandIns
    /**
     * Sixteen antennas, which is why the power query below yields sixteen values.
     */
    private val reader = UhfReader(AntCount.ANT_16)

    @Before
    fun start() {
        // power=30 sets every antenna and power.2 and power.16 override antennas 2 and 16, so the
        // power list reads 30, 12, then 30 up to 27 at position 16; fastTid=8D is the value the
        // fast-TID query returns.
        devices = StandIns("power=30\npower.2=12\npower.16=27\nfastTid=8D")
        val iface = UsbInterface(0, 0, "serial", 0xFF, 0, 0).apply {
            // bulk IN and OUT; one byte a packet, as the shadowed request fills its whole buffer
            setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 1, 0), UsbEndpoint(0x02, 2, 1, 0)))
        }
        // The serial KR840-0042 is what the prefix lookups match; passing true grants permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(device(0x7523, "KR840-0042", iface), true)
        // This device has no interface, so it can be found but not opened, giving "USB设备打开失败"
        // later.
        shadowOf(usbManager).addOrUpdateUsbDevice(device(0x7524, "EMPTY-1"), true)
    }

    private fun device(productId: Int, serial: String, vararg interfaces: UsbInterface): UsbDevice {
        val config = UsbConfiguration(1, "c", 0, 50).apply { setInterfaces(arrayOf(*interfaces)) }
        // Every device gets vendor 0x1A86 (6790 in decimal), and the product id goes into the
        // device name, so the two devices keep distinct entries in deviceList.
        return UsbDevice.Builder("/dev/bus/usb/001/$productId", 0x1A86, productId, 0, 0, 0, "maker", "KR-840", "1.0",
            arrayOf(config), serial, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String) = serial
            })
    }

    @After
    fun stop() {
        reader.disconnect()
        devices.close()
    }

    /**
     * Carries the bytes between the opened connection and the reader stand-in's serial port. The
     * shadowed request's pipe wakes its reader only once a second, so these tests leave the main
     * looper (where the command timeouts run) still and wait with runBlocking.
     */
    private fun bridge(): ShadowUsbDeviceConnection {
        val usb = Shadow.extract<ShadowUsbDeviceConnection>(RecordingUsbManager.opened)
        // Raw mode without echo passes frame bytes through unchanged and keeps the port from
        // sending the reader's own commands back to it.
        ProcessBuilder("stty", "-F", CabinetConfig.readerPort, "raw", "-echo").start().waitFor()
        val toReader = FileOutputStream(CabinetConfig.readerPort)
        val fromReader = FileInputStream(CabinetConfig.readerPort)
        // A one-byte buffer forwards each byte as soon as it is written rather than waiting for a
        // fuller buffer; runCatching lets the thread end quietly when the stream fails.
        thread(isDaemon = true) { runCatching { usb.outgoingDataStream.copyTo(toReader, 1) } }
        thread(isDaemon = true) {
            runCatching {
                val buffer = ByteArray(256)
                while (true) {
                    // A negative count means end of stream and stops the loop; copyOf(n) hands
                    // over only the bytes actually read.
                    val n = fromReader.read(buffer)
                    if (n < 0) break
                    if (n > 0) usb.writeIncomingData(buffer.copyOf(n))
                }
            }
        }
        return usb
    }

    @Test
    fun powerQueryTravelsOverUsbSerialFoundByIds() {
        // The arguments are product id then vendor id, followed by the baud rate.
        assertTrue(reader.connectUsbByIds(context, 0x7523, 0x1A86, 115200).isSuccess())
        bridge()
        val powers = runBlocking { reader.getOutputPower() }.powers!!.toList()
        assertEquals(listOf(30, 12, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 27), powers)
    }

    @Test
    fun deviceFoundBySerialNumberPrefixUnlessStrict() {
        // With strict set, "KR840" is not a prefix match for "KR840-0042", so no device is found.
        assertEquals("未找到USB设备", reader.connectUsbBySerialNumber(context, "KR840", 115200, true).message)
        // The product id matches but the vendor 0x0001 does not.
        assertEquals("未找到USB设备", reader.connectUsbByIds(context, 0x7523, 0x0001, 115200).message)
        val kr840 = usbManager.deviceList.values.first { it.productId == 0x7523 }
        // With permission revoked, RecordingUsbManager.openDevice returns null, so the device is
        // found but opening fails.
        shadowOf(usbManager).revokePermission(kr840, context.packageName)
        assertEquals("USB设备打开失败", reader.connectUsbBySerialNumber(context, "KR840", 115200).message)
        // Re-adding the device with true grants permission again.
        shadowOf(usbManager).addOrUpdateUsbDevice(kr840, true)
        assertTrue(reader.connectUsbBySerialNumber(context, "KR840", 115200).isSuccess())
        bridge()
        assertEquals(0x8D.toByte(), runBlocking { reader.getFastTid() }.value)
        reader.disconnect()
        assertFalse(reader.isConnected())
    }

    @Test
    fun rawEndpointsOpenTheDeviceAndSendTheFrame() {
        // Product id 1 matches no device; the message prints both ids in decimal.
        assertEquals("未找到USB设备 pId=1 vId=6790", reader.connectUsbByIdsDefaultBaud(context, 1, 0x1A86).message)
        val noInterface = usbManager.deviceList.values.first { it.productId == 0x7524 }
        val empty = UsbReaderDevice().apply { setDevice(noInterface) }
        // open returns 0 on a device without interfaces and leaves it unopened.
        assertEquals(0, empty.open(context))
        assertFalse(empty.isOpened())
        assertEquals("USB设备打开失败", reader.connectUsbByIdsDefaultBaud(context, 0x7524, 0x1A86).message)
        assertTrue(reader.connectUsbByIdsDefaultBaud(context, 0x7523, 0x1A86).isSuccess())
        assertTrue(reader.isConnected())
        val usb = Shadow.extract<ShadowUsbDeviceConnection>(RecordingUsbManager.opened)
        val sent = ByteArrayOutputStream()
        thread(isDaemon = true) { runCatching { usb.outgoingDataStream.copyTo(sent, 1) } }
        reader.sendMessages(listOf(command.CommandBuilder().queryFastTid()), null)
        // Head A0, length 03, address FF, command 8E, then the checksum: A0+03+FF+8E = 560, 560
        // mod 256 = 0x30, and 0x100 − 0x30 = 0xD0.
        val frame = byteArrayOf(0xA0.toByte(), 0x03, 0xFF.toByte(), 0x8E.toByte(), 0xD0.toByte())
        // The block yields null until the frame appears as a contiguous run anywhere in the
        // captured bytes, so earlier bytes do not matter.
        await { sent.toByteArray().takeIf { bytes -> bytes.indices.any { i -> frame.indices.all { bytes.getOrNull(i + it) == frame[it] } } } }
        reader.disconnect()
        assertFalse(reader.isConnected())
    }
}
