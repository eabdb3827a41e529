/*
 * Converts between hexadecimal text and bytes or ints. hexToBytes pads an odd-length string with a
 * leading zero, then walks it two characters at a time through parseHexByte. The toHex overloads
 * print each byte as two uppercase digits.
 */
package codec;

public class HexUtil {


    /**
     * Yields 1 for odd numbers and 0 for even ones, negatives included; hexToBytes uses it to
     * detect an odd string length.
     */
    public static int lowBit(int num) {
        return num & 0x1;
    }


    /**
     * 转换成16进制数据
     */
    public static int parseHexInt(String string) {
        return Integer.parseInt(string, 16);
    }

    /**
     * 字符串转16进制数据
     */
    public static byte parseHexByte(String string) {
        // Keeps only the low 8 bits: "FF" parses to 255 and casts to -1, and "1FF" also gives -1.
        return (byte) ( 0xFF & Integer.parseInt(string, 16) );
    }

    /**
     * 将字节数据转换16进制字符
     */
    public static String toHex(Byte b) {
        // 0x0A gives "0A", so every byte takes exactly two characters.
        return String.format("%02x", b).toUpperCase();
    }

    public static String toHex(byte[] values) {
        StringBuilder sb = new StringBuilder();

        for (Byte b : values) {
            sb.append(toHex(b));
            sb.append("");
        }

        return sb.toString();
    }

    /**
     * end is exclusive: toHex(v, 1, 3) formats v[1] and v[2].
     */
    public static String toHex(byte[] values, int start, int end) {
        StringBuilder sb = new StringBuilder();

        for (int i = start; i < end; i++) {
            sb.append(toHex(values[i]));
        }

        return sb.toString();
    }


    /**
     * hex to byte[]
     *
     * @param hexString the hex string
     * @return byte[]
     */
    public static byte[] hexToBytes(String hexString) {

        int len = hexString.length();
        int index = 0;
        byte[] bytes;
        if (lowBit(len) == 1) {
            //奇数
            hexString = "0" + hexString;
            // "ABC" becomes "0ABC" and gives {0x0A, 0xBC}; the loop still bounds on the old length
            // 3, so i = 0 and 2 take exactly two pairs.
            bytes = new byte[(len + 1) / 2];
        } else {
            //偶数
            bytes = new byte[len / 2];
        }

        int byteIndex = 0;
        for (int i = 0; i < len; i += 2) {

            String subString = hexString.substring(index, index + 2);
            bytes[byteIndex] = HexUtil.parseHexByte(subString);
            index = index + 2;
            byteIndex++;
        }

        return bytes;
    }
}
