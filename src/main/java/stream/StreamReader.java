package stream;

import java.io.InputStream;

/**
 * Each read returns one chunk of bytes, or null when the implementation has nothing to return.
 */
public interface StreamReader {
    /**
     * 数据读取
     * @param inputStream 输入流
     */
    byte[] read(InputStream inputStream);
}
