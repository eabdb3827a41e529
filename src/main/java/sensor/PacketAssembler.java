/*
 * Collects chunks of an incoming byte stream in a static buffer, cuts complete frames out of it,
 * and hands each one as a Frame to the THSensorController singleton. feed appends the chunk, then
 * scans for frames whose third byte gives the body length, dispatching each in order. Whatever is
 * left is moved to the front of the buffer for the next call. The buffer and its length are static
 * and shared, so clear resets what every caller sees.
 */
package sensor;

import frame.Frame;

import java.util.Arrays;

/**
 * 粘包处理拆包
 */
public class PacketAssembler {

    public static byte[] buffer = new byte[1024 * 4];
    public static int bufferLen = 0;  // 表示buffer中有效数据长度
    /**
     * A frame is these 5 bytes plus the body length read from byte 2; byte 1 is the function code.
     */
    public static final int HEADER_LENGTH = 5; //帧头 + 起始帧 + len 的长度


    public static void feed(byte[] data) {
        if (data == null) return;

        //buffer 剩余空间不足时，丢弃最早的数据，保留最新的数据
        int overflow = bufferLen + data.length - buffer.length;
        if (overflow > 0) {
            // A chunk of at least 4096 bytes keeps only its last 4096 and discards the whole
            // buffer. Otherwise, with bufferLen 4000 and 200 new bytes, overflow is 104, so the
            // oldest 104 bytes are dropped, leaving 3896 + 200 = 4096.
            if (data.length >= buffer.length) {
                data = Arrays.copyOfRange(data, data.length - buffer.length, data.length);
                bufferLen = 0;
            } else {
                System.arraycopy(buffer, overflow, buffer, 0, bufferLen - overflow);
                bufferLen -= overflow;
            }
        }

        //新数据拼接到 buffer 中
        System.arraycopy(data, 0, buffer, bufferLen, data.length);
        bufferLen += data.length;

        byte[] temp = new byte[bufferLen];
        //将buffer对象中的数据，拷贝到temp中
        System.arraycopy(buffer, 0, temp, 0, temp.length);

        int processed = 0; // 已处理过的数据长度
        // The scan stops once fewer than HEADER_LENGTH bytes remain from i, since the length byte
        // at i + 2 would not be there.
        for (int i = 0; i < temp.length && temp.length >= i + HEADER_LENGTH; i++) {
            //frameBody 的长度 除去 length 字段、checksum 字段、end 字段
            byte num;
            //frameBody Len
            if ((num = temp[i + 2]) < 0) {
                //不是数据包字节
                continue;
            }
            //不是一完毕的数据包
            if (temp.length < i + HEADER_LENGTH + num) {
                //不需要执行代码了,没必要在执行了
                break;
            }
            int loopStep = HEADER_LENGTH + num;
            //一个完整的数据包
            byte[] packet = new byte[loopStep];
            System.arraycopy(temp, i, packet, 0, loopStep);
            Frame frame = new Frame();
            //拿到有效的 frame Body
            frame.setPacket(packet);
            frame.setFunctionCode(packet[1]);
            //把拿到的 Frame 接入
            THSensorController.SingletonHolder.getInstance().onFrameReceived(frame);

            processed += loopStep;
            // Moves i to the last byte of the frame so that the loop's i++ lands on the next
            // frame; a body of 3 gives loopStep 8.
            i += (loopStep - 1);
        }

        // Unconsumed bytes, such as an incomplete frame, are moved to the front so the next feed
        // completes them.
        if (processed < temp.length) {

            bufferLen = temp.length - processed;

            //buffer 清空
            Arrays.fill(buffer, 0, buffer.length, (byte) 0);
            System.arraycopy(temp, processed, buffer, 0, bufferLen);
        } else {
            bufferLen = 0;
        }
    }

    // 清空 buffer
    public static void clear() {
        buffer = new byte[1024 * 4];
        bufferLen = 0;
    }
}
