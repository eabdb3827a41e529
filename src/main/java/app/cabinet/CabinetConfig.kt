/*
 * Process-wide mutable settings for the cabinet: serial ports, baud rates, lock options and
 * inventory timing. ReaderSdk's loop inventory methods overwrite endTime and inventoryMode before
 * each run, so those values persist into later calls.
 */
package app.cabinet

import com.welbenor.smartcabinet.bean.external.LockType

object CabinetConfig {
    var antennaCount: Int = 16
    var readerPort: String? = "/dev/ttyS1"
    var readerBaudRate: Int = 115200
    var lockPort: String? = "/dev/ttyS3"
    var lockBaudRate: Int = 9600
    var thSensorPort: String? = "/dev/ttyS4"
    var thSensorBaudRate: Int = 9600
    var sensorAddress: Int = 0x01
    var lockConfig: LockType = LockType()
    var resetDelay: Long = 300L
    var lockMode: Int = 1
    var gpioNumber: Int = 3
    var thRetries: Int = 1
    var inventoryTimeout: Long = 5000L
    var retryIntervalMillis: Long = 1500L
    var antLoopTimes: Int = 1
    var isFilterEnabled: Boolean = true
    var inventoryType: Int = 2
    var lastInventoryTime: Long = 0
    var lastAnt: Int = 0
    /**
     * Default list holds eleven antenna numbers, 0x01 through 0x0B, while ReaderSdk's
     * multi-antenna inventory passes its own list of 0x01 through 0x08.
     */
    var antennas: List<Int> = listOf(0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B)
    /**
     * Both stay null until a ReaderSdk loop method sets endTime.
     */
    var inventoryTime: Long? = null
    var endTime: Long? = null
    var inventoryMode: Int = 1
}
