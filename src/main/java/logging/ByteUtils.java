/*
 * Static helpers for binary frames and their text forms, keeping no state between calls. They
 * cover lenient parsers that return zero or false on bad input, big-endian packing of numbers into
 * bytes, hex and binary text, two CRC-16 variants and an XOR checksum, nibble and bit editing, and
 * DecimalFormat-based number text. Several build on each other: the CRC range methods copy a slice
 * and pass it to the whole-array CRC, and roundToDecimals formats through formatFloat and parses
 * the text back.
 */
package logging;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public class ByteUtils {

    /**
     * Null or empty input returns 0, surrounding spaces are trimmed, and any parse failure is
     * swallowed, so 0 is both a real value and the error result: " 42 " gives 42, "4x" gives 0.
     */
    public static int parseIntSafe(String string) {
        int result = 0;
        if (TextUtils.isEmpty(string)) {
            return result;
        }
        string = string.trim();
        try {
            result = Integer.parseInt(string);
        } catch (Exception e) {

        }
        return result;
    }

    public static float parseFloatSafe(String string) {
        float result = 0;
        if (TextUtils.isEmpty(string)) {
            return result;
        }
        string = string.trim();
        try {
            result = Float.parseFloat(string);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * 转换为long型数据
     */
    public static long parseLongSafe(String text) {
        // Null or empty gives 0; a failed parse prints the stack trace and also gives 0, so "-1.9"
        // gives -1 but "abc" gives 0.
        if (TextUtils.isEmpty(text)) {
            return 0l;
        }
        text = text.trim();

        long result = 0;
        try {
            // The fraction is dropped: "1.5" gives 1.
            if (text.contains(".")) text = text.substring(0, text.indexOf('.'));
            result = Long.parseLong( text );

        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;
    }


    /**
     * Only "true" in any letter case gives true; null or any other text gives false.
     */
    public static boolean parseBooleanSafe(String text) {
        boolean result = false;

        try {
            result = Boolean.parseBoolean( text );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Big-endian: {0x01, 0x02} gives 258, an empty array gives 0, and with more than 8 bytes the
     * earliest ones shift out.
     */
    public static long bytesToLong(byte[] bytes) {
        long result = 0;
        for (byte b : bytes) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    /**
     * Reads a two-byte big-endian signed value, taking the sign from bit 7 of the first byte:
     * {0xFF, 0xFE} gives 65534 - 65536 = -2, and {0x00, 0x05} gives 5.
     */
    public static int bytesToShort(byte[] bytes) {

        if (bytes.length == 0) {
            return 0;
        }

        boolean minus = false;
        // Adding 0x100 forces nine binary digits, and dropping the first leaves exactly eight, so
        // startsWith("1") tests the top bit.
        String binary1 = Integer.toBinaryString((bytes[0] & 0xFF) + 0x100).substring(1);

        minus = binary1.startsWith("1");

        int result = 0;
        for (byte b : bytes) {
            result = (result << 8) | (b & 0xFF);
        }
        if (minus) {
            result -= 65536;// 0x10000
        }
        return result;
    }

    /**
     * Eight digits with leading zeros kept: 5 gives "00000101".
     */
    public static String byteToBinary(byte data) {
        String binary = Integer.toBinaryString((data & 0xFF) + 0x100).substring(1);
        return binary;
    }

    /**
     * Returns the byte's signed value: 0xFE gives 254 - 256 = -2.
     */
    public static int signedByteToInt(byte dataByte) {
        boolean minus = false;
        String binary1 = Integer.toBinaryString((dataByte & 0xFF) + 0x100).substring(1);
        minus = binary1.startsWith("1");

        int result = 0;
        result = result | (dataByte & 0xFF);


        if (minus) {
            result -= 256;// 0x100
        }
        return result;
    }


    /**
     * With the top bit set, this negates the unsigned value instead of taking two's complement:
     * 0xFE gives -254, while 0x05 stays 5.
     */
    public static int negateIfSigned(byte dataByte) {
        boolean minus = false;
        String binary1 = Integer.toBinaryString((dataByte & 0xFF) + 0x100).substring(1);
        minus = binary1.startsWith("1");


        int result = 0;
        result = result | (dataByte & 0xFF);


        return (minus ? -result : result);
    }


    /**
     * ByteArrayInputStream.read returns 0 to 255, so 0xFE gives 254.
     */
    public static int unsignedByte(byte dataByte) {
        ByteArrayInputStream bs = new ByteArrayInputStream(new byte[]{dataByte});
        return bs.read();
    }

    /**
     * Writes the lowest byteLen bytes of value, most significant first: (258, 2) gives {0x01,
     * 0x02}.
     */
    public static byte[] intToBytes(int value, int byteLen) {
        byte[] result = new byte[byteLen];


        for (int i = 0; i < byteLen; i++) {
            result[i] = (byte) ((value >> (((byteLen - i - 1) * 8)) & 0xff));
        }
        return result;
    }

    public static String byteToHex(byte b) {
        return bytesToHex(new byte[]{b});
    }

    /**
     * Null gives ""; each byte is padded to two uppercase digits, so {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] inBytes) {
        if (null == inBytes) {
            return "";
        }

        StringBuilder sb = new StringBuilder(inBytes.length);
        String hex;
        for (int i = 0; i < inBytes.length; ++i) {
            hex = Integer.toHexString(inBytes[i] & 0xFF);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    // 得到一个十六进制字符串的字节表示。
// 给定一个十六进制字符串，返回一个对应的字节数组(8位一个转换)。
// 字符串的小写和大写形式都是有效的。
    public static byte[] hexToBytes(String in) {
        return hexToBytes(in.toCharArray());
    }

    public static byte[] hexToBytes(char[] in) {
        final int N = in.length;

        // Odd lengths are rejected here, whereas HexUtil.hexToBytes pads them with a leading zero.
        if ((N & 1) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }

        byte[] out = new byte[N >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < N; i++) {
            int f;
            // j - 1 is the index of the character just consumed, passed only for the error
            // message; "A5" gives (0xA << 4) | 0x5 = 0xA5, which is -91 as a byte.
            f =  hexDigitValue(in[j++], j - 1) << 4;
            f |= hexDigitValue(in[j++], j - 1);
            out[i] = (byte) f;
        }

        return out;
    }

    // 返回一个十六进制字符的值。
// 如果字符是不合法的，弹出一个运行时异常。
    public static int hexDigitValue(char ch, int index) {
        // Character.digit accepts both letter cases and returns -1 for anything that is not a
        // base-16 digit.
        int digit = Character.digit(ch, 16);

        if (digit == -1) {
            throw new RuntimeException("Illegal hexadecimal character " + ch
                    + " at index " + index);
        }
        return digit;
    }

    /**
     * 二进制字符转 byte
     *
     * @param binary 二进制字符
     */
    public static byte binaryStringToByte(String binary) {

        // Sums digit times 2 to the power of its position, from the right: "101" gives 5. The
        // running sum is cast to byte at each step, so "11111111" wraps to -1.
        byte result = 0;
        int powIndex = 0;
        for (int i = binary.length() - 1; i >= 0; i--) {
            String charNumber = binary.charAt(i) + "";
            byte number = Byte.parseByte(charNumber);
            //Math.pow(2, powIndex)  2 的 powIndex 次幂
            result = (byte) (result + number * Math.pow(2, powIndex));
            powIndex++;
        }
        return result;
    }


    //CRC校验
    public static int crc16Range(byte[] bytes, int offset, int length, boolean reverse) {
        // Copies the slice so crc16 sees only those bytes; offset + length past the array end
        // makes arraycopy throw.
        byte[] temp = new byte[length];
        System.arraycopy(bytes, offset, temp, 0, length);
        return crc16(temp, reverse);
    }

    /**
     * Reflected CRC-16 with start value 0xFFFF, polynomial 0xA001 and no final XOR, the Modbus
     * form; empty data gives 0xFFFF.
     */
    public static int crc16(byte[] data, boolean reverse) {
        // CRC寄存器全为1
        int CRC = 0xFFFF;//((1<<16) - 1)
        // 多项式校验值
        int POLYNOMIAL = 0xA001;
        int i, j;
        // 16位的CRC的值
        for (i = 0; i < data.length; i++) {
            // 每一个字节和CRC寄存器进行异或
            CRC ^= (data[i]&0xff);
            for (j = 0; j < 8; j++) {
                // 当前位是1或者0的位移
                if ((CRC & 0x01) != 0) {
                    // 当前CRC寄存器和多项式校验值异或
                    CRC = (CRC >> 1) ^ POLYNOMIAL;
                } else {
                    // 相当于CRC /2
                    CRC = CRC >> 1;
                }
            }
        }

        // Swaps the two bytes, so 0x1234 becomes 0x3412.
        if (reverse) {
            // 高低位置换
            CRC = (CRC & 0xff) << 8 | (((CRC) & 0xff00) >> 8);
        }
        return CRC;
    }

    /**
     * Big-endian, low len bytes of a, with each cast keeping 8 bits: (0x1234, 2) gives {0x12,
     * 0x34}.
     */
    public static byte[] intToByteArray(int a,int len) {
        byte[] bArray = new byte[len];
        for (int i = 0; i < len; i++) {
            int offset = i * 8;
            bArray[len- i -1 ] = (byte) (a >> offset);
        }

        return bArray;
    }

    /**
     * Same layout for a long: (258L, 3) gives {0x00, 0x01, 0x02}.
     */
    public static byte[] longToBytes(long values,int len) {
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            int offset = i * 8;
            buffer[len- i -1 ] = (byte) (values >> offset);
        }
        return buffer;
    }

    /**
     * 校验和
     */
    public static byte xorChecksum(byte[] bytes, int off, int len) {
        // The first byte is read unconditionally, so len 0 still returns bytes[off]; {0x01, 0x02,
        // 0x03} gives 0x00.
        byte sum = bytes[off];
        for (int i = off + 1; i < off + len; i++) {
            sum ^= bytes[i];
        }
        return sum;
    }

    /**
     * 填充零
     *
     * @param data      原始数据
     * @param zeroCount 填充零的数量
     */
    public static byte[] padBytes(byte[] data, int zeroCount) {
        // The new array starts zero-filled, so copying data leaves zeroCount zeros after it. A
        // negative count acts as 0, and null data yields only zeros.
        byte[] result;

        if (zeroCount < 0) {
            zeroCount = 0;
        }
        if (data == null) {
            result = new byte[zeroCount];
        } else {
            result = new byte[data.length + zeroCount];
            System.arraycopy(data, 0, result, 0, data.length);
        }

        return result;
    }

    /**
     * 保留一位小数
     */
    public static String formatOneDecimal(int digit) {
        // DecimalFormat rounds half-even and uses the default locale's decimal separator: 5 gives
        // "5.0".
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(digit);
    }

    /**
     * 保留一位小数
     */
    public static String formatOneDecimal(float digit) {
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(digit);
    }


    /**
     * 保留2位小数
     */
    public static String formatTwoDecimals(float digit) {
        // Half-even rounding: 3.14159f gives "3.14".
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(digit);
    }

    /**
     * 如果小数为0，去枚整型数
     */
    public static String formatInteger(int digit) {
        DecimalFormat df = new DecimalFormat("0");
        return df.format(digit);
    }

    /**
     * 如果小数为0，去枚整型数
     */
    public static String formatInteger(float digit) {
        // Half-even rounding to a whole number: 2.5f gives "2", and 3.5f gives "4".
        DecimalFormat df = new DecimalFormat("0");
        return df.format(digit);
    }

    /**
     * 保留2位整数
     */
    public static String formatTwoDigits(int digit) {
        // Pads to at least two digits: 7 gives "07", and 123 stays "123".
        DecimalFormat df = new DecimalFormat("00");
        return df.format(digit);
    }

    /**
     * 格式化int
     */
    public static String formatInt(int num, String pattern) {
        // An invalid pattern makes DecimalFormat throw IllegalArgumentException.
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(num);
    }

    /**
     * 格式化Float
     */
    public static String formatFloat(float data, String pattern) {
        // a point as decimal separator whatever the locale, so roundToDecimals can parse it
        DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
        return df.format(data);
    }

    /**
     * 四舍五入，保留位数
     */
    public static float roundToDecimals(float data, int decimals) {
        // For decimals of 0 or less, adds 0.5 and truncates toward zero: 2.5 gives 3, but -2.5
        // gives -2.
        if (decimals <= 0) {
            return (int) (data + 0.5);
        }
        StringBuilder builder = new StringBuilder("0.");
        for (int i = 0; i < decimals; i++) {
            builder.append("0");
        }
        String formatStr = builder.toString();
        // With decimals 2 the pattern is "0.00", so 3.14159f formats to "3.14" and parses back as
        // 3.14f.
        return Float.parseFloat(formatFloat(data, formatStr));
    }

    /**
     * 整除，如果有余数向上取整
     */
    public static int ceilDivide(int a, int b) {
        // Zero counts as one unit: ceilDivide(0, 5) is 1, 7/3 gives 3, and 6/3 gives 2; b of 0
        // throws ArithmeticException.
        if (a == 0) {
            return 1;
        }
        return (a % b == 0) ? (a / b) : (a / b + 1);
    }


    public static String md5(String md5Origin) {
        byte[] origin;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // getBytes uses the platform default charset, so non-ASCII input may hash differently
            // on other platforms.
            md.update(md5Origin.getBytes());

            origin = md.digest();

        } catch (NoSuchAlgorithmException e) {
            // Without an MD5 provider, the input's own bytes are hex-encoded instead of a digest.
            origin = md5Origin.getBytes();
        }


        // Signum 1 reads the bytes as a positive number, so toString(16) gives lowercase hex
        // without a minus sign, but leading zero bytes are lost.
        BigInteger inOriginBigInteger = new BigInteger(1, origin);
        //得到md5字符串
        StringBuilder md5Str = new StringBuilder(inOriginBigInteger.toString(16));
        //不足32位左边补0
        while (md5Str.length() < 32) {
            md5Str.insert(0, "0");
        }

        return md5Str.toString();
    }


    public static boolean isIpAddress(String value) {
        Pattern pattern = Pattern.compile("((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}(:[0-9]+)?");
        return pattern.matcher(value).matches();
    }


    public static int crc16CcittRange(byte[] bytes, int offset, int length) {
        byte[] temp = new byte[length];
        System.arraycopy(bytes, offset, temp, 0, length);
        return crc16Ccitt(temp);
    }

    /**
     * Bits are processed most significant first with polynomial 0x1021 and start value 0, the
     * XMODEM form; empty input gives 0.
     */
    public static int crc16Ccitt(byte[] bytes) {
        int crc = 0x0000;          // initial value
        int polynomial = 0x1021;

        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                // The register's bit 15 is read before the shift; if it differs from the incoming
                // bit, the polynomial is XORed in.
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }

        // The register keeps growing past 16 bits in the int, so only the low 16 are kept.
        crc &= 0xffff;

        return crc;
    }

    public static byte setBit(byte data,int offset,boolean on){

        if(offset>8 || offset<1){
            return data;
        }

        // offset counts from 1 at the least significant bit: offset 1 gives mask 1, offset 3 gives
        // 2 << 1 = 4, and offset 8 gives 128. Offsets outside 1 to 8 return data unchanged.
        int a = (offset>1) ? (2<<(offset-2)) : 1;

        if(on ){
            return (byte) (data | a);
        }else{
            return (byte) (data & (~a));
        }
    }

    public static byte highNibble(byte data){
        // Masking before the shift stops sign extension: 0xA5 gives 0x0A.
        return (byte) ((data & 0xF0)>>4);
    }

    public static byte lowNibble(byte data){
        return (byte) (data & 0x0F);
    }

    public static byte setHighNibble(byte data,byte value){
        byte muzzle = lowNibble(data);
        // The byte cast drops any bits of value above its low nibble, so value 0x3 on data 0xA5
        // gives 0x35.
        value = (byte) (value<<4);
        return (byte) (muzzle | value);
    }

    public static byte setLowNibble(byte data,byte value){
        byte muzzle = (byte) (data & 0xF0);
        value &=0x0F;
        return (byte) (muzzle | value);
    }

    /**
     * combineNibbles(0x3, 0x7) gives 0x37.
     */
    public static byte combineNibbles(byte head,byte tail){
        byte heart = setHighNibble((byte) 0,head);
        return setLowNibble(heart,tail);
    }

    /**
     * Index 0 holds the most significant bit: 0x05 gives {0,0,0,0,0,1,0,1}. Each step reads only
     * bit 0, so the sign bits shifted in never reach the result.
     */
    public static byte[] byteToBits(byte data){
        byte[] result=new byte[8];
        for (int i = 7; i >=0 ; i--) {
            result[i] = (byte) (data & 0x01);
            data = (byte) (data>>1);
        }
        return result;
    }
}
