/*
 * Byte-array helpers: XOR and complemented-sum checksums over index ranges, two-digit uppercase
 * hex for single bytes, whole arrays or slices, decoding of zero-padded or zero-terminated UTF-8
 * text, and fixed-length copying or zero-padded UTF-8 encoding. The functions are independent and
 * share no state.
 */
package app.bytes

import java.nio.charset.Charset
import java.util.Locale

/**
 * 异或校验和
 */
internal fun xorChecksum(data: ByteArray, start: Int, end: Int): Byte {
    // start and end are both inclusive: 01 02 04 with start 0 and end 2 gives 07.
    var r: Byte = data[start]
    var i = start + 1
    if (i <= end) {
        do {
            r = (r.toInt() xor data[i++].toInt()).toByte()
        } while (i != end + 1)
    }
    return r
}

// 二进制数组转换成标准的HEX字符串
internal fun toHex(r: ByteArray): String {
    val ret = StringBuilder(r.size)
    var index = 0
    while (index < r.size) {
        // The 0xFF mask keeps the value in 0..255, so negative bytes give two digits; a lone digit
        // gets a leading 0, so 0x0A becomes "0A".
        val bt: Int = r[index].toInt() and 0xFF
        var strHex = Integer.toHexString(bt)
        if (strHex.length < 2) {
            ret.append(0)
        }
        strHex = strHex.uppercase(Locale.getDefault())
        ret.append(strHex)
        index++
    }
    return ret.toString()
}

internal fun byteToHex(b: Byte): String {
    val sb = StringBuilder()
    val bt = b.toInt() and 0xff
    var strHex = Integer.toHexString(bt)
    if (strHex.length < 2) {
        sb.append(0)
    }
    strHex = strHex.uppercase(Locale.getDefault())
    sb.append(strHex)
    return sb.toString()
}

/**
 * 二进制数组转换成标准的HEX字符串。
 *
 * @param btAryHex  二进制数组数据
 * @param nIndex    开始位置的索引
 * @param nLen      转换的长度
 *
 * @TODO buffer溢出没处理
 */
fun toHexRange(btAryHex: ByteArray, nIndex: Int, nLen: Int): String {
    var nLen = nLen
    // Clips a length that runs past the end of the array.
    if (nLen + nIndex > btAryHex.size) {
        nLen = btAryHex.size - nIndex
    }
    val builder = StringBuilder(java.lang.String.format("%02X", btAryHex[nIndex]))
    for (i in 1 until nLen) {
        builder.append(java.lang.String.format("%02X", btAryHex[nIndex + i]))
    }
    return builder.toString()
}

/**
 * 二进制数组去掉末尾的0x00后转换成字符串，并且trim。
 * @param bytes 二进制数据
 */
internal fun decodeTrimmedString(bytes: ByteArray): String {
    var b: MutableList<Byte> = mutableListOf()
    // Keeps the bytes up to the last nonzero one; an all-zero or empty array gives an empty
    // string.
    for (i in bytes.size - 1 downTo 0) {
        if (bytes[i].toInt() != 0x00) { // remove trailing #0
            b = bytes.toMutableList().subList(0, i + 1)
            break
        }
    }
    return String(b.toByteArray(), Charset.forName("utf-8")).trim()
}

/**
 * 以0x00结尾截取字符串
 * 适用于字符串有以0x00结尾的情况。这类字符串读到0x00后，就必须结束了。
 * @param value 二进制数据
 */
fun decodeCString(value: ByteArray): String {
    // 查找0x00
    var terminalIndex = -1
    for (i in value.indices) {
        if (value[i].toInt() == 0x00) {
            terminalIndex = i
            break
        }
    }
    if (terminalIndex == -1) {
        terminalIndex = value.size
    }
    val subBytes = ByteArray(terminalIndex)
    System.arraycopy(value, 0, subBytes, 0, subBytes.size)
    return String(subBytes, Charset.forName("utf-8"))
}

fun copyOfRange(b: ByteArray, start: Int, len: Int): ByteArray {
    val ret = ByteArray(len)
    System.arraycopy(b, start, ret, 0, len)
    return ret
}

// 对index..index+count求和（不含最后一个字节）后取反
fun complementSum(b: ByteArray, index: Int, count: Int): Byte {
    var r = 0
    // Both ends of the range are inclusive, and the array's last byte is never added: for 01 02 03
    // 04, index 1 and count 3 sum 02+03=5 and return FA.
    for (i in index..index + count) {
        if (i < b.size - 1) {
            r += b[i].toInt()
        }
    }
    return r.inv().toByte()
}

fun encodeUtf8Padded(content: String, len: Int): ByteArray {
    val data = content.toByteArray(Charsets.UTF_8)
    val ret = ByteArray(len)
    // UTF-8 bytes longer than len make arraycopy throw; shorter content is padded with zero bytes.
    System.arraycopy(data, 0, ret, 0, data.size)
    return ret
}
