/*
 * Binds the command executor to a serial port opened with the stored port name and baud rate.
 * connect builds a fresh Connection whose received data is fed into onDataReceived, and turns its
 * returned error text into a failure result. writeCommand sends each message's encoded bytes, and
 * isConnected requires an open port.
 */
package app.serial

import channel.Connection
import model2.ConnectionData
import reader.CommandResult
import reader.MessageHandler
import reader.ReaderMessage
import reader.ReaderType

//串口硬件控制
class SerialPortExecutor<T : ReaderMessage> :
    SerialCommandExecutor<T> {

    var serialPort: Connection? = null
    var port: String = ""
    var baud: Int = 0

    constructor(
        readerType: ReaderType,
        port: String, baud: Int,
        listener: MessageHandler<T>
    ) : super(readerType, listener) {
        this.port = port
        this.baud = baud
    }

    override fun connect(): CommandResult {
        serialPort = object : Connection(port, baud) {
            override fun onReceive(connectionData: ConnectionData?) {
                onDataReceived(connectionData?.bytes)
            }
        }
        val err = serialPort?.connect()
        // A null or blank error string means the port opened.
        return if (err.isNullOrBlank()) {
            CommandResult()
        } else {
            CommandResult.failure(err)
        }
    }

    override fun disconnect(): CommandResult {
        serialPort?.close()
        serialPort = null
        return CommandResult()
    }

    override fun isConnected(): Boolean {
        return (serialPort != null) && serialPort!!.isOpen
    }

    override fun writeCommand(msg: T) {
        serialPort?.send(msg.encode())
    }

}
