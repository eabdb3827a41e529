/*
 * Makes one blocking read of up to 4096 bytes and returns a copy trimmed to the count read. It
 * returns null at end of stream, on an empty read, or after an IOException, which is logged as a
 * warning.
 */
package stream;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * 单次读取最多4096字节
 * */
public class ChunkStreamReader implements StreamReader {

    public InputStream inputStream;

    /**
     * 根据输入流 读取数据
     * @param inputStream 输入流
     */
    @Override
    public byte[] read(InputStream inputStream) {
        this.inputStream = inputStream;
        byte[] buffer = new byte[1024 * 4];
        byte[] data = null;
        try {
            int len = inputStream.read(buffer);
            if (len > 0) {
                data = new byte[len];
                System.arraycopy(buffer, 0, data, 0, len);
            }
        } catch (IOException e) {
            Log.w("FixedStickPackageHelper",e.getMessage());
        }
        return data;
    }

    public void reset(){
    }


}
