/*
 * Cuts a stream into frames whose total size is carried in a length field at a fixed offset. read
 * adds bytes one at a time to buffer and copies those at lenStartIndex to lenEndIndex into
 * contentLengthBytes. It then decodes them with decodeLength in the configured byte order and
 * stops once buffer holds the decoded value plus lengthAdjustment bytes. buffer is cleared at the
 * start of each call, so a read must begin at a frame boundary and nothing carries over between
 * calls.
 */
package stream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Dynamically Specified Length
 * */
public class LengthFieldStreamReader implements StreamReader {
    //lengthAdjustment 加到解码出的长度上得到整帧的字节数
    public int lengthAdjustment = 0;
    //lengthFieldOffset用来指定是从0往后计第几个字节开始是长度字段
    public int lengthFieldOffset = 0;
    //lengthFieldLength指定长度字段是占几个byte，最后用这个来解析出整个消息体的长度
    public int lengthFieldLength = 2;
    //byte order 类型
    //BIG ENDIAN:从低地址存放最高有效字节，
    //LITTLE ENDIAN:从低地址存放最低有效字节
    public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;


    public List<Byte> buffer;
    /**
     * Both indices are inclusive positions of the length field in the frame: offset 1 with a
     * 2-byte field gives 1 and 2.
     */
    public int lenStartIndex;
    public int lenEndIndex;

    /**
     *
     * @param lengthFieldOffset 长度字段偏移量
     * @param lengthFiledLength 长度字段字节长度
     * @param byteOrder byteOrder.BIG_ENDIAN，byteOrder.LITTLE_ENDIAN
     * @param lengthAdjustment 整帧长度 = 长度字段的值 + lengthAdjustment
     *
     */
    public LengthFieldStreamReader(ByteOrder byteOrder, int lengthFiledLength, int lengthFieldOffset, int lengthAdjustment) {
        this.byteOrder = byteOrder;
        this.lengthFieldLength = lengthFiledLength;
        this.lengthAdjustment = lengthAdjustment;
        this.lengthFieldOffset = lengthFieldOffset;
        buffer = new ArrayList<>();

        //-----------------------------------------
        //牢记字节数组是从 0 开始计数的。
        //lengthFiledLength 只是用来指出长度字段占几个字节。
        //-----------------------------------------

        //减一是因为索引是从 0 开始
        lenStartIndex = lengthFieldOffset;
        lenEndIndex = lengthFieldOffset + lengthFiledLength - 1;

            // Occurs when the field length is below 1, for example 0, which puts the end index one
            // before the start.
            if (lenStartIndex > lenEndIndex) {
                throw new IllegalStateException("lenStartIndex>lenEndIndex");
            }
    }

    @Override
    public byte[] read(InputStream inputStream) {
        buffer.clear();

        byte[] data = null;

        int contentLength = -1;
        int readByte = -1;

        // Counts the bytes read in this call; after each add it equals buffer.size().
        int index = 0;

        byte[] contentLengthBytes = new byte[lengthFieldLength];

        try {
            while ((readByte = inputStream.read()) != -1) {
                //读取到的消息中的字节
                byte readByteV = (byte) readByte;
                //decode content length
                //解码内容长度
                if (index >= lenStartIndex && index <= lenEndIndex) {
                    //长度字段的字节按其在字段内的位置存放
                    contentLengthBytes[index - lenStartIndex] = readByteV;
                    // Until the last length byte arrives, contentLength stays -1, so the size
                    // checks below are skipped.
                    if (index == lenEndIndex) {
                        //这边的contentLength是整个消息体的长度
                        contentLength = decodeLength(contentLengthBytes, byteOrder);
                    }
                }

                index += 1;

                //read body
                buffer.add(readByteV);

                //已经解码出长度字段的值了
                if (contentLength != -1) {
                    //总长度 == contentLength + lengthAdjustment
                    if (buffer.size() == contentLength + lengthAdjustment) {
                        break;
                    }
                    //已读 > 总长度
                    if (index > contentLength + lengthAdjustment) {
                        // A total smaller than what is already read can never match, for example a
                        // decoded 0 with adjustment 0 after 3 bytes, so read gives up and returns
                        // null.
                        readByte = -1;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // End of stream before a full frame, or an unreachable total, gives null, and the bytes
        // read so far are dropped.
        if (readByte == -1) return null;

        data = new byte[buffer.size()];

        for (int i = 0; i < data.length; i++) {
            data[i] = buffer.get(i);
        }

        return data;
    }


    //decode length
    //报文总长度
    public final int decodeLength(byte[] bytes, ByteOrder byteOrder) {
        int result = 0;

        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            //byte1左移8位(左边用0补充)然后和byte2进行或运算
            //再将获取到的结果左移8位(左边用0补充)在和byte3相或运算
            //再将获取到的结果左移8位(左边用0补充)在和byte4相或运算
            //          [01]+[02]+[03]+......+[n]
            for (byte b : bytes) {
                result = (result << 8) | (b & 0xFF);
            }
        } else {
            //LITTLE ENDIAN:从最后一个字节开始拼接
            //         [n]+[n-1]+......+[1]
            for (int i = bytes.length-1; i >=0 ; i--) {
                result = (result << 8) | (bytes[i] & 0xFF);
            }
        }

        return result;
    }
}
