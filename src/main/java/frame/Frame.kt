/*
 * Mutable holder for one frame's payload, raw packet and function code.
 */
package frame

class Frame {
    var payload = ByteArray(0)
    var packet = ByteArray(0)
    var functionCode : Byte = 0x00
}
