/*
 * Reads only what the stream reports as available, without waiting for more. If available() is
 * positive, it makes one read of up to 4096 bytes and returns exactly the bytes read; otherwise,
 * or after an IOException, it returns null.
 */
package stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * 按可用字节读取数据
 * */
public class AvailableStreamReader implements StreamReader {

    /**
     * 根据输入流 读取数据
     * @param inputStream 输入流
     */
    @Override
    public byte[] read(InputStream inputStream) {
        try {
            //inputStream的剩余可用字节数
            int available = inputStream.available();
            //可用数据
            if (available > 0) {
                byte[] buffer = new byte[1024 * 4];
                int len = inputStream.read(buffer);
                if (len > 0) {
                    byte[] temp = new byte[len];
                    System.arraycopy(buffer, 0, temp, 0, len);
                    return temp;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


}
