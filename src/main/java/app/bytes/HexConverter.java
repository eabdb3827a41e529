package app.bytes;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;

/**
 * A class that holds a bunch of functions for dealing with Hex
 */
public class HexConverter {

    /**
     * Null, empty or unparseable text gives 0, indistinguishable from "0"; surrounding whitespace
     * is trimmed. The OrNull variants return null instead.
     */
    public static int toInt(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        String ss = s.trim();
        try {
            return Integer.parseInt(ss);
        } catch (Exception e) {

        }
        return 0;
    }

    public static Integer toIntegerOrNull(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        String ss = s.trim();
        try {
            return Integer.parseInt(ss);
        } catch (Exception e) {

        }
        return null;
    }

    public static float toFloat(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        String ss = s.trim();
        try {
            return Float.parseFloat(ss);
        } catch (Exception e) {

        }
        return 0;
    }

    public static Float toFloatOrNull(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        String ss = s.trim();
        try {
            return Float.parseFloat(ss);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Same rules as toInt; failures also print a stack trace.
     */
    public static long toLong(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        String ss = s.trim();
        try {
            return Long.parseLong(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Long toLongOrNull(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        String ss = s.trim();
        try {
            return Long.parseLong(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * parseBoolean never throws: only "true" in any case gives true; null and anything else give
     * false.
     */
    public static boolean toBoolean(String s) {
        try {
            return Boolean.parseBoolean(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * null only for null or empty text; any other non-"true" text gives false.
     */
    public static Boolean toBooleanOrNull(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        try {
            return Boolean.parseBoolean(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turn a byte into a two-character hex string, ala 0F
     *
     * @param b byte
     * @return String
     */
    public static String toHex(byte b) {
        byte[] bb = new byte[]{b};
        return bytesToHex(bb);
    }

    public static String toHex(Byte b) {
        if (b == null) {
            return "";
        }
        byte[] bb = new byte[]{b};
        return bytesToHex(bb);
    }

    /**
     * Turn a byte array into a hex string, ala 01BF34D9
     *
     * @param bytes byte[]
     * @return String
     */
    public static String bytesToHex(byte[] bytes) {
        // Null gives an empty string. Masking with 0xff stops sign extension, so (byte) -1 gives
        // FF, not FFFFFFFF; one-digit values get a leading 0.
        if (bytes == null) {
            return "";
        }

        StringBuilder buf = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xff);
            if (hex.length() < 2) {
                buf.append(0);
            }
            buf.append(hex.toUpperCase());
        }
        return buf.toString();
    }

    /**
     * Turn a hex string into a byte array of the same value
     *
     * @param hexString String
     * @return byte[]
     */
    public static byte[] hexToBytes(String hexString) {
        char[] hexChars = hexString.toCharArray();
        return hexCharsToBytes(hexChars);
    }

    /**
     * Turn a hex char array into a byte array of the same value
     *
     * @param hexChars char[]
     * @return byte[]
     */
    public static byte[] hexCharsToBytes(char[] hexChars) {
        int length = hexChars.length;
        // Two characters per byte, so odd lengths are rejected; both cases parse, e.g. 0A1b gives
        // {0x0A, 0x1B}.
        if ((length & 1) != 0) {
            throw new RuntimeException("Odd number of characters.");
        } else {
            byte[] out = new byte[length >> 1];
            int i = 0;

            // i advances in the loop header, j twice in the body.
            for (int j = 0; j < length; ++i) {
                int f = hexDigitValue(hexChars[j], j) << 4;
                ++j;
                f |= hexDigitValue(hexChars[j], j);
                ++j;
                out[i] = (byte) (f & 255);
            }

            return out;
        }
    }

    public static int hexDigitValue(char c, int index) {
        int digit = Character.digit(c, 16);
        if (digit == -1) {
            throw new RuntimeException("Illegal hexadecimal character " + c + " at index " + index);
        } else {
            return digit;
        }
    }

    /**
     * An integer to byte converter
     *
     * @param value Int
     * @param length Int the amount of byte slots in the byte array
     * @return data Byte Array
     */
    public static byte[] intToBytes(int value, int length) {
        // Big-endian, keeping the low length bytes: 0x1234 with length 2 gives {0x12, 0x34}. Above
        // length 4 the shift wraps modulo 32, repeating low bytes.
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte)((value >> ((length - i - 1) * 8)) & 0xFF);
        }

        return data;
    }

    /**
     * An integer to byte converter
     *
     * @param value Int
     * @param length Int the amount of byte slots in the byte array
     * @param littleEndian write the least significant byte first
     * @return data Byte Array
     */
    public static byte[] intToBytesOrder(int value, int length, boolean littleEndian) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            if (littleEndian) {
                // Same bytes in mirrored slots: 0x1234, 2, true gives {0x34, 0x12}.
                data[length - i - 1] = (byte) ((value >> ((length - i - 1) * 8)) & 0xFF);
            } else {
                data[i] = (byte) ((value >> ((length - i - 1) * 8)) & 0xFF);
            }
        }

        return data;
    }

    public static byte[] longToBytes(long value, int length) {
        byte[] bs = new byte[length];

        for (int i = 0; i < length; i++) {
            // Big-endian like intToBytes; long shifts wrap modulo 64, so beyond length 8 bytes
            // repeat.
            bs[length - i - 1] = (byte) (value >> 8 * i);
        }

        return bs;
    }

    /**
     * Turn a byte array into a long
     *
     * @param b byte[]
     * @return long
     */
    public static long bytesToLong(byte[] b) {
        // Big-endian unsigned: {0x01, 0x02} gives 258. Past 8 bytes only the last 8 remain.
        long i = 0;
        for (byte n : b) {
            i <<= 8;
            i |= (n & 0xFF);
        }

        return i;
    }

    /**
     * Turn a byte array into an long
     *
     * @param b byte[]
     * @param begin int
     * @param len int
     * @return long
     */
    public static long bytesToLongRange(byte[] b, int begin, int len) {
        // begin + len must not exceed b.length.
        long i = 0;
        for (int j = begin; j < begin + len; ++j) {
            i <<= 8;
            i |= (b[j] & 0xFF);
        }

        return i;
    }

    /**
     * Turn a short byte to int, ala 0xAA -> 170
     *
     * @param byt Byte
     * @return int
     */
    public static int byteToInt(byte byt) {
        byte[] buf = new byte[1];
        buf[0] = byt;
        // ByteArrayInputStream.read returns 0..255, the same as byt & 0xFF.
        ByteArrayInputStream bas = new ByteArrayInputStream(buf);
        return bas.read();
    }

    /**
     * Turn a byte into an array of bits
     *
     * @param a byte
     * @return 8 length array of bits
     */
    public static byte[] byteToBits(byte a) {
        byte[] bits = new byte[8];
        // Filled from the end, so index 0 holds the most significant bit: 0x05 gives
        // {0,0,0,0,0,1,0,1}.
        for (int i = bits.length - 1; i >= 0; --i) {
            bits[i] = (byte) (a & 1);
            a >>= 1;
        }
        return bits;
    }

    /**
     * Set or clear one bit (1 to 8, 1 being the lowest) of a byte
     */
    public static byte setBit(byte value, int bit, boolean fix) {
        // Bits outside 1..8 leave value unchanged.
        if (bit > 8 || bit < 1) {
            return value;
        }

        // Equals 1 << (bit - 1): bit 1 is 0x01, bit 3 is 0x04, bit 8 is 0x80.
        int idx = bit < 2 ? bit : ((0x2 << (bit-2)));
        byte b = 0x0;
        if (fix) {
            b = (byte) (value | idx);
        } else {
            b = (byte) (value & (~idx));
        }
        return b;
    }

    public static byte highNibble(byte byt) {
        // Masking before the shift keeps the sign bit from spreading; the result is 0..15.
        return (byte) ((byt & 0xF0) >> 4);
    }

    /**
     * get low 4 bit of one byte
     *
     * @return 4 bit
     */
    public static byte lowNibble(byte byt) {
        return (byte) (byt & 0x0F);
    }

    /**
     * set high 4 bit of one byte
     *
     * @return byte
     */
    public static byte setHighNibble(byte dstByte, byte highNibble) {
        byte lowNibble = lowNibble(dstByte);
        // Only the low 4 bits of highNibble survive the byte cast.
        dstByte = (byte) (lowNibble | (highNibble << 4));
        return dstByte;
    }

    /**
     * set low 4 bit of one byte
     *
     * @return byte
     */
    public static byte setLowNibble(byte dstByte, byte lowNibble) {
        byte highNibble = (byte) (dstByte & 0xF0);
        dstByte = (byte) (highNibble | (lowNibble & 0x0F));
        return dstByte;
    }

    /**
     * Turn a byte array into a short
     *
     * @param d byte[]
     * @return int
     */
    public static int bytesToShort(byte[] d) {
        if (d.length == 0) {
            return 0;
        }

        // Adding 256 keeps 9 binary digits so the leading zero survives; the first kept digit is
        // the sign bit of d[0].
        String s = Integer.toBinaryString((d[0] & 0xFF) + 256);
        s = s.substring(1);
        boolean negative = s.startsWith("1");
        int value = 0;
        for (byte i : d) {
            value <<= 8;
            value |= (i & 0xFF);
        }
        // For two bytes this yields the signed 16-bit value: {0xFF, 0xFE} gives -2.
        if (negative) {
            value = value - 65536;
        }
        return value;
    }

    /**
     * Turn a byte array into a short
     *
     * @param d byte[]
     * @return int
     */
    public static int bytesToShortRange(byte[] d, int begin, int len) {
        // Returns 0 for null or empty data or a range running past the end.
        if (d == null || d.length == 0) {
            return 0;
        }

        int end = begin + len;
        if (end > d.length) {
            return 0;
        }

        String s = Integer.toBinaryString((d[begin] & 0xFF) + 256);
        s = s.substring(1);
        boolean negative = s.startsWith("1");
        int value = 0;
        for (int i = begin; i < end; ++i) {
            value <<= 8;
            value |= (d[i] & 0xFF);
        }
        if (negative) {
            value = value - 65536;
        }
        return value;
    }

    /**
     * combine a byte from two nibble
     *
     * @param highNibble , lowNibble
     */
    public static byte combineNibbles(byte highNibble, byte lowNibble) {
        byte dstByte = 0;
        dstByte = setHighNibble(dstByte, highNibble);
        return setLowNibble(dstByte, lowNibble);
    }

    /**
     * Compute the CRC-16 of a range of a byte[].
     *
     * @return a short value to be as CRC-16.
     */
    public static int crc16Range(byte[] bytes, int begin, int len, boolean bigEndian) {
        byte[] dt = new byte[len];
        // begin + len must fit within bytes.
        System.arraycopy(bytes, begin, dt, 0, len);
        return crc16(dt, bigEndian);
    }

    /**
     * CRC-16 with polynomial 0xA001 and initial value 0xFFFF; bigEndian swaps the two result bytes.
     */
    public static int crc16(byte[] bytes, boolean bigEndian) {
        // These are the CRC-16/MODBUS parameters; right shifts take each byte least significant
        // bit first. Swapping turns 0x4B37 into 0x374B.
        int crc = 0x0000ffff;
        int polynomial = 0x0000a001;
        int i, j;
        for (i = 0; i < bytes.length; i++) {
            crc ^= bytes[i] & 0x000000ff;
            for (j = 0; j < 8; j++) {
                if ((crc & 0x00000001) != 0) {
                    crc >>= 1;
                    crc ^= polynomial;
                } else {
                    crc >>= 1;
                }
            }
        }
        if (bigEndian) {
            crc = ((crc & 0x0000ff00) >> 8) | ((crc & 0x000000ff) << 8);
        }
        return crc;
    }

    /**
     * Turn a byte into a binary String
     * Example byteToBinary(0xff) will return 11111111
     * @param byt byte
     * @return String binary
     */
    public static String byteToBinary(byte byt) {
        // Adding 256 forces 9 digits so leading zeros survive: 5 gives 100000101, trimmed to
        // 00000101.
        String s = Integer.toBinaryString((byt & 0xFF) + 256);
        s = s.substring(1);
        return s;
    }

    public static String formatTwoDigits(int value) {
        DecimalFormat df = new DecimalFormat("00");
        return df.format(value);
    }

    /**
     * Add a value to a decimal (or hexadecimal) number string, carrying into higher digits.
     *
     * @param str the number string
     * @param addend the value added to the last digit
     * @param isHex use hexadecimal digits instead of decimal ones
     * @return the resulting number string, or an error message for an illegal character
     */
    public static String addWithCarry(String str, int addend, boolean isHex) {
        // Upper-casing lets lowercase hex digits through; the result comes back upper case.
        str = str.toUpperCase();
        char[] chatArr = "0123456789".toCharArray();
        if (isHex) {
            chatArr = "0123456789ABCDEF".toCharArray();
        }
        int maxIndex = str.length() - 1;
        boolean carrying = true;
        StringBuilder curSb = new StringBuilder();
        String retStr = "";
        // Walks digits right to left; a sum at or above the base keeps sum % base and carries sum
        // / base, e.g. 199 plus 1 gives 200.
        for (; carrying && maxIndex >= 0; maxIndex--) {
            int nowNum = indexOfChar(chatArr, str.charAt(maxIndex));
            if (nowNum == -1) {
                // Any character outside the digit set returns this fixed message instead of a
                // number.
                return "所传的字符串参数非法！";
            }
            int sum = nowNum + addend;
            if (sum < chatArr.length) {
                curSb.insert(0, chatArr[sum]);
                retStr = str.substring(0, maxIndex) + curSb;
                carrying = false;
            } else {
                curSb.insert(0, chatArr[sum % chatArr.length]);
                addend = sum / chatArr.length;
            }
        }

        // carry left over past the most significant digit
        while (carrying) {
            // FF plus 1 in hex leaves carry 1 here, giving 100; empty text plus 5 gives 5.
            if (addend < chatArr.length) {
                curSb.insert(0, chatArr[addend]);
                retStr = curSb.toString();
                carrying = false;
                continue;
            }
            curSb.insert(0, chatArr[addend % chatArr.length]);
            addend /= chatArr.length;
        }

        return retStr;
    }

    public static int indexOfChar(char[] chars, char c) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
