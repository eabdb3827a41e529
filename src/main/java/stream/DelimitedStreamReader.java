package stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 头尾标识 分包类
 * */
public class DelimitedStreamReader implements StreamReader {
    public byte[] head;
    public byte[] tail;
    //data buffer 数据缓冲区
    public List<Byte> buffer;
    public int headLength;
    public int tailLength;


    public DelimitedStreamReader(byte[] head, byte[] tail) {
        if (head == null || tail == null)
            throw new IllegalStateException(" head or tail ==null");
        if(head.length==0 && tail.length==0)
            throw new IllegalStateException(" head and tail length==0");
        this.head = head;
        this.tail = tail;
        headLength = head.length;
        tailLength = tail.length;
        this.buffer = new ArrayList<>();
    }

    /**
     * 根据输入流 读取数据
     * @param inputStream 输入流
     */
    @Override
    public byte[] read(InputStream inputStream) {
        // The buffer field is reused by every call, so one instance must not read two streams at
        // once. A head-only frame leaves the next frame's head in it.
        boolean carried = tailLength == 0 && buffer.size() == headLength && endsWith(buffer.toArray(new Byte[0]), head);
        if (!carried) buffer.clear();
        byte[] data = null;
        boolean findHead = false;
        int beginIndex = carried ? 0 : -1;
        int readByte = -1;
        try {
            while ((readByte = inputStream.read()) != -1) {
                //读取到的字节 转换为byte 并增加到缓冲区
                buffer.add((byte) readByte);
                //buffer 转成 byte数组
                Byte[] tempByteArray = buffer.toArray(new Byte[0]);
                // With both markers set, a frame runs from the start of the head to the end of the
                // tail, both included.
                if (headLength != 0 && tailLength != 0) {
                    if (!findHead) {
                        if (endsWith(tempByteArray, head)) {
                            beginIndex = buffer.size() - headLength;
                            findHead = true;
                        }
                    } else {
                        if (endsWith(tempByteArray, tail)) {
                            // The tail must not overlap the head. With head AA 55 and tail 55, the
                            // 55 that completes the head is not taken as the tail.
                            if (beginIndex + headLength <= buffer.size() - tailLength) {
                                data = copyRange(buffer, beginIndex, buffer.size());
                                break;
                            }
                        }
                    }
                } else if (headLength == 0) {
                    // Tail only: a frame is what was read up to and including the tail.
                    if (endsWith(tempByteArray, tail)) {
                        data = copyRange(buffer, 0, buffer.size());
                        break;
                    }
                } else if (endsWith(tempByteArray, head)) {
                    // Head only: a frame runs from a head to the byte before the next head, which
                    // stays in the buffer and begins the next frame.
                    if (beginIndex == -1) {
                        beginIndex = buffer.size() - headLength;
                    } else {
                        data = copyRange(buffer, beginIndex, buffer.size() - headLength);
                        buffer.subList(0, buffer.size() - headLength).clear();
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the stream ends before a frame closes, the partial bytes are dropped and null is
        // returned.
        if (readByte == -1) return null;

        return data;
    }

    //check data ends with sub array
    public final boolean endsWith(Byte[] data, byte[] sub) {
        // Compares from the last byte backwards. A sub longer than data never matches; an empty
        // sub always does.
        if (data.length < sub.length) return false;
        for (int i = 0; i < sub.length; i++) {
            if (sub[sub.length - i - 1] != data[data.length - i - 1]) return false;
        }
        return true;
    }


    //传入buffer 头所在下标 和 buffer.size();
    public final byte[] copyRange(List<Byte> buffer, int beginIndex, int end) {
        Byte[] original = buffer.toArray(new Byte[0]);
        //开始下标 ~ 结束下标
        original = Arrays.copyOfRange(original, beginIndex, end);
        byte[] newArray = new byte[original.length];
        for (int i = 0; i < newArray.length; i++) {
            newArray[i] = original[i];
        }
        return newArray;
    }
}
