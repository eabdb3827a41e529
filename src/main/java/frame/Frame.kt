package frame

class Frame {
    var payload = ByteArray(0)
    var trailer = ByteArray(0)
    var status : Byte = 0x00
}
