/*
 * Cuts a stream into frames of a fixed size by reading one byte at a time until length bytes are
 * filled.
 */
package stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * 固定长度分包类
 * */
public class FixedStreamReader implements StreamReader {
    public int length = 16;

    //每包byte的数量
    public FixedStreamReader(int length) {
        this.length = length;
    }

    /**
     * 根据输入流 读取数据
     * @param inputStream 输入流
     */
    @Override
    public byte[] read(InputStream inputStream) {
        int readByte = -1;

        byte[] buffer = new byte[length];

        try {
            //以length byte为基数来读取
            for (int i = 0; i < length; i++) {
                //没有可读更多的字节
                if ((readByte = inputStream.read()) == -1) break;
                buffer[i] = (byte) readByte;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // If the stream ends mid-frame, the partial bytes are dropped: with length 16 and 10 bytes
        // left, the eleventh read returns -1, so null is returned. With length 0 nothing is read
        // and readByte stays -1, so null as well.
        if (readByte == -1) return null;
        return buffer;
    }
}
