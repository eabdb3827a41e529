/*
 * Builds and parses reader frames of type ReaderType.KR_840, laid out as header, length, address,
 * command, optional payload and checksum. The two building constructors set the fields, write them
 * in order into transData and append a checksum from computeChecksum. The byte-array constructor
 * copies a received frame and verifies that checksum before splitting the frame back into fields.
 * encode hands out transData as the wire bytes, and describe turns the command byte into text
 * through CommandNames.
 */
package command;

import androidx.annotation.NonNull;

import app.bytes.HexConverter;
import reader.ReaderMessage;
import reader.ReaderType;

public class AntennaCommand extends ReaderMessage {
    public static final byte PACKET_TYPE_COMMAND = (byte) 0xA0;
    public static final byte ADDRESS_BROADCAST = (byte) 0xFF;
    /**
     * Holds the whole frame as sent or received; encode returns this same array, so changing it
     * changes what gets sent.
     */
    public byte[] transData;  // 发送命令封包中的原始内容
    public byte packetType;    // 命令封包类型
    public byte dataLength;    // 包的长度
    public byte[] data;        // 命令数据中的可选数据
    public byte checksum;      // 校验和

    public AntennaCommand() {
        super(ReaderType.KR_840);
    }

    /**
     * 创建一个有数据命令
     *
     * @param cmdAddr 读写器地址
     * @param command 命令类型
     * @param data    命令数据中的可选数据
     */
    public AntennaCommand(byte cmdAddr, byte command, byte[] data) {
        super(ReaderType.KR_840);
        int i = data.length;
        packetType = PACKET_TYPE_COMMAND;
        // Counts the address, command and checksum bytes plus the payload, so a 2-byte payload
        // gives 5 and a 7-byte frame; the byte cast wraps for payloads over 252 bytes, e.g. 253
        // gives 0.
        dataLength = (byte) (i + 3);
        // Address and command must be set before the frame is built, because bytes 2 and 3 are
        // read back through getAddress and getCmd.
        setAddress(cmdAddr);
        setCmd(command);
        setCheckAddress(false);
        this.data = new byte[i];
        System.arraycopy(data, 0, this.data, 0, data.length);
        transData = new byte[i + 5];
        transData[0] = packetType;
        transData[1] = dataLength;
        transData[2] = getAddress();
        transData[3] = getCmd();
        System.arraycopy(this.data, 0, transData, 4, this.data.length);
        checksum = computeChecksum(transData, 0, i + 4);
        transData[i + 4] = checksum;
    }

    /**
     * 创建一个无数据命令
     *
     * @param cmdAddr 读写器地址
     * @param command 命令类型
     */
    public AntennaCommand(byte cmdAddr, byte command) {
        super(ReaderType.KR_840);
        packetType = PACKET_TYPE_COMMAND;
        dataLength = 3;
        setAddress(cmdAddr);
        setCmd(command);
        setCheckAddress(false);
        transData = new byte[5];
        transData[0] = packetType;
        transData[1] = dataLength;
        transData[2] = getAddress();
        transData[3] = getCmd();
        checksum = computeChecksum(transData, 0, 4);
        transData[4] = checksum;
    }

    /**
     * 从原始响应数据创建一个命令，接收到的数据格式为[Head][DataLen][Addr][Cmd][数据][Check]，
     * 校验和不符时只保留原始数据
     *
     * @param originData 原始数据
     */
    public AntennaCommand(byte[] originData) {
        super(ReaderType.KR_840);
        int i = originData.length;
        setMsgOriginArySize(i);
        transData = new byte[i];
        System.arraycopy(originData, 0, transData, 0, originData.length);
        // On a mismatch the constructor returns with packetType, dataLength and checksum left at 0
        // and data null, so isCommandPacket reports false; an empty array throws
        // ArrayIndexOutOfBoundsException at originData[i - 1].
        byte compChecksum = computeChecksum(transData, 0, transData.length - 1);
        if (compChecksum != originData[i - 1]) {
            return;
        }
        packetType = originData[0];
        dataLength = originData[1];
        setAddress(originData[2]);
        setCmd(originData[3]);
        checksum = originData[i - 1];

        // A five-byte frame has no payload and leaves data null, and the stored dataLength is
        // never compared with the array length.
        if (i > 5) {
            data = new byte[i - 5];
            for (int j = 0; j < data.length; j++) {
                data[j] = originData[j + 4];
            }
        }
        setCheckAddress(false);
    }

    public byte[] getTransData() {
        return transData;
    }

    public byte[] getData() {
        return data;
    }

    public byte getPacketType() {
        return packetType;
    }

    public boolean isCommandPacket() {
        return packetType == PACKET_TYPE_COMMAND;
    }

    /**
     * Sums the bytes with byte wraparound and returns the two's-complement negation, so all frame
     * bytes including the checksum sum to 0 mod 256; e.g. A0 03 FF 70 sums to 0x12, giving 0xEE,
     * and 0x12 + 0xEE = 0x100.
     */
    public byte computeChecksum(byte[] data, int offset, int length) {
        byte result = 0;
        for (int i = offset; i < offset + length; i++) {
            result += data[i];
        }
        // 取反 + 1
        result = (byte) ((~result + 1) & 0xFF);
        return result;
    }

    @Override
    @NonNull
    public byte[] encode() {
        return getTransData();
    }

    @Override
    @NonNull
    public String describe() {
        return CommandNames.describeCommand(getCmd());
    }

    @Override
    @NonNull
    public String toString() {
        return "KR840Command{" +
                "btPacketType=" + HexConverter.toHex(packetType) +
                ", btDataLen=" + dataLength +
                ", btAryData=" + HexConverter.bytesToHex(data) +
                ", btCheck=" + HexConverter.toHex(checksum) +
                ", btAryTranData=" + HexConverter.bytesToHex(transData) +
                '}';
    }
}
