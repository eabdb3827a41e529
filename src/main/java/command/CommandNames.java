/*
 * Names the one-byte command codes sent to the reader and turns each into a Chinese description
 * for display, as AntennaCommand.describe does. The constants are grouped by code range.
 * describeCommand switches over them, and several codes may share one text. A code without a case
 * yields the unknown-operation text.
 */
package command;

// 读写器命令码及其说明
public class CommandNames {
    /**
     * 0x70 to 0x7E cover reader-level settings such as reset, serial baud rate, firmware version,
     * address, working antenna, output power, frequency range, buzzer, temperature and antenna
     * return loss.
     */
    public static final byte COMMAND_70 = (byte) 0x70;
    public static final byte COMMAND_71 = (byte) 0x71;
    public static final byte COMMAND_72 = (byte) 0x72;
    public static final byte COMMAND_73 = (byte) 0x73;
    public static final byte COMMAND_74 = (byte) 0x74;
    public static final byte COMMAND_75 = (byte) 0x75;
    public static final byte COMMAND_76 = (byte) 0x76;
    public static final byte COMMAND_77 = (byte) 0x77;
    public static final byte COMMAND_97 = (byte) 0x97;
    public static final byte COMMAND_98 = (byte) 0x98;
    public static final byte COMMAND_78 = (byte) 0x78;
    public static final byte COMMAND_79 = (byte) 0x79;
    public static final byte COMMAND_7A = (byte) 0x7a;
    public static final byte COMMAND_7B = (byte) 0x7b;
    public static final byte COMMAND_7E = (byte) 0x7e;

    /**
     * 0x60 to 0x6D cover GPIO levels, the antenna connection detector, temporary RF output power,
     * the reader identifier, RF link rate and the current work group.
     */
    public static final byte COMMAND_60 = (byte) 0x60;
    public static final byte COMMAND_61 = (byte) 0x61;
    public static final byte COMMAND_62 = (byte) 0x62;
    public static final byte COMMAND_63 = (byte) 0x63;
    public static final byte COMMAND_66 = (byte) 0x66;
    public static final byte COMMAND_67 = (byte) 0x67;
    public static final byte COMMAND_68 = (byte) 0x68;
    public static final byte COMMAND_69 = (byte) 0x69;
    public static final byte COMMAND_6A = (byte) 0x6a;
    public static final byte COMMAND_6C = (byte) 0x6c;
    public static final byte COMMAND_6D = (byte) 0x6d;

    /**
     * 0x80 to 0x86 cover tag inventory, read, write, lock and kill, plus EPC matching for access
     * operations and its status query. Codes from 0x80 up do not fit a signed byte, so the (byte)
     * cast stores them as negative values. An int literal such as 0x80 would not compile as a byte
     * case label, which is why the switch uses these constants.
     */
    public static final byte COMMAND_80 = (byte) 0x80;
    public static final byte COMMAND_81 = (byte) 0x81;
    public static final byte COMMAND_82 = (byte) 0x82;
    public static final byte COMMAND_83 = (byte) 0x83;
    public static final byte COMMAND_84 = (byte) 0x84;
    public static final byte COMMAND_85 = (byte) 0x85;
    public static final byte COMMAND_86 = (byte) 0x86;

    /**
     * 0x89 to 0x8E cover inventory with real-time upload, fast multi-antenna polling, custom
     * session and target inventory, and the Monza fast TID settings.
     */
    public static final byte COMMAND_89 = (byte) 0x89;
    public static final byte COMMAND_8A = (byte) 0x8a;
    public static final byte COMMAND_8B = (byte) 0x8b;
    public static final byte COMMAND_8C = (byte) 0x8c;
    public static final byte COMMAND_8D = (byte) 0x8d;
    public static final byte COMMAND_8E = (byte) 0x8e;

    /**
     * 0xB0 to 0xB4 inventory, read, write, lock and query 18000-6B tags.
     */
    public static final byte COMMAND_B0 = (byte) 0xb0;
    public static final byte COMMAND_B1 = (byte) 0xb1;
    public static final byte COMMAND_B2 = (byte) 0xb2;
    public static final byte COMMAND_B3 = (byte) 0xb3;
    public static final byte COMMAND_B4 = (byte) 0xb4;

    /**
     * 0x90 to 0x93 manage the tag data buffer: fetch with or without deleting, count the tags
     * read, and clear it.
     */
    public static final byte COMMAND_90 = (byte) 0x90;
    public static final byte COMMAND_91 = (byte) 0x91;
    public static final byte COMMAND_92 = (byte) 0x92;
    public static final byte COMMAND_93 = (byte) 0x93;

    /**
     * Each case returns directly, so nothing falls through except where labels are stacked, and
     * every input gets a non-null string.
     */
    public static String describeCommand(byte command) {
        switch (command) {
            // Two codes share the output-power query text, so the description alone cannot tell
            // them apart.
            case COMMAND_77:
            case COMMAND_97:
                return "查询读写器当前输出功率";
            case COMMAND_7E:
                return "测量天线端口的回波损耗";
            case COMMAND_6C:
                return "设置当前工作组";
            case COMMAND_6D:
                return "获取当前工作组";
            case COMMAND_80:
                return "盘存标签";
            case COMMAND_81:
                return "读标签";
            case COMMAND_82:
                return "写标签";
            case COMMAND_83:
                return "锁定标签";
            case COMMAND_84:
                return "灭活标签";
            case COMMAND_85:
                return "匹配ACCESS操作的EPC号";
            case COMMAND_86:
                return "查询匹配的EPC状态";
            case COMMAND_89:
                return "盘存标签(实时上传标签数据)";
            case COMMAND_8A:
                return "快速轮询多个天线盘存标签";
            case COMMAND_8B:
                return "自定义session和target盘存";
            case COMMAND_8C:
                return "设置Monza标签快速读TID(不保存)";
            case COMMAND_8D:
                return "设置Monza标签快速读TID(保存)";
            case COMMAND_8E:
                return "查询当前的快速TID设置";
            case COMMAND_90:
                return "提取标签数据保留缓存备份";
            case COMMAND_91:
                return "提取标签数据并删除缓存";
            case COMMAND_92:
                return "查询缓存中已读标签个数";
            case COMMAND_93:
                return "清空标签数据缓存";
            case COMMAND_B0:
                return "盘存18000-6B标签";
            case COMMAND_B1:
                return "读18000-6B标签";
            case COMMAND_B2:
                return "写18000-6B标签";
            case COMMAND_B3:
                return "锁定18000-6B标签";
            case COMMAND_B4:
                return "查询18000-6B标签";
            case COMMAND_60:
                return "读取GPIO电平";
            case COMMAND_61:
                return "设置GPIO电平";
            case COMMAND_62:
                return "设置天线连接检测器状态";
            case COMMAND_63:
                return "读取天线连接检测器状态";
            case COMMAND_66:
                return "置读写器临时射频输出功率";
            case COMMAND_67:
                return "设置读写器识别码";
            case COMMAND_68:
                return "读取读写器识别码";
            case COMMAND_69:
                return "设置射频链路的通讯速率";
            case COMMAND_6A:
                return "读取射频链路的通讯速率";
            case COMMAND_70:
                return "复位读写器";
            case COMMAND_71:
                return "设置串口通讯波特率";
            case COMMAND_72:
                return "读取读写器固件版本";
            case COMMAND_73:
                return "设置读写器地址";
            case COMMAND_74:
                return "设置读写器工作天线";
            case COMMAND_75:
                return "查询当前天线工作天线";
            case COMMAND_76:
                return "设置读写器射频输出功率";
            case COMMAND_78:
                return "设置读写器工作频率范围";
            case COMMAND_79:
                return "查询读写器工作频率范围";
            case COMMAND_7A:
                return "设置蜂鸣器状态";
            case COMMAND_7B:
                return "查询当前设备的工作温度";
            // Every byte outside the listed cases lands here.
            default:
                return "未知操作";
        }
    }
}
