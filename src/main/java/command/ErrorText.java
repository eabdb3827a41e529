/*
 * Translates the one-byte status code returned by the reader into a Chinese message. Constants are
 * grouped by range, and errorMessage switches over them, assigning a message and breaking.
 * Unmatched codes get the unknown-error text. Not every code means an error, since 0x10 maps to
 * the command-completed text.
 */
package command;

public class ErrorText {
    /**
     * 0x10 reports that the command completed and 0x11 that it failed, so getting a message from
     * this class is not by itself a sign of failure.
     */
    public static final byte ERROR_10 = 0X10;
    public static final byte ERROR_11 = 0X11;

    /**
     * 0x20 to 0x25 cover reader-side failures: CPU reset, opening CW, antenna not connected, flash
     * write or read, and setting transmit power.
     */
    public static final byte ERROR_20 = (byte) 0x20;
    public static final byte ERROR_21 = (byte) 0x21;
    public static final byte ERROR_22 = (byte) 0x22;
    public static final byte ERROR_23 = (byte) 0x23;
    public static final byte ERROR_24 = (byte) 0x24;
    public static final byte ERROR_25 = (byte) 0x25;

    /**
     * 0x31 to 0x38 cover tag operation failures (inventory, read, write, lock, kill, no operable
     * tag, inventory succeeded but access failed) and an empty buffer.
     */
    public static final byte ERROR_31 = 0X31;
    public static final byte ERROR_32 = 0X32;
    public static final byte ERROR_33 = 0X33;
    public static final byte ERROR_34 = 0X34;
    public static final byte ERROR_35 = 0X35;
    public static final byte ERROR_36 = 0X36;
    public static final byte ERROR_37 = 0X37;
    public static final byte ERROR_38 = 0X38;

    /**
     * 0x40 to 0x4F cover tag access or password errors and parameters out of range, for example
     * word count, memory bank, lock area and type, reader address, antenna id, output power,
     * region, baud rate, buzzer, EPC match and frequency range.
     */
    public static final byte ERROR_40 = (byte) 0x40;
    public static final byte ERROR_41 = (byte) 0x41;
    public static final byte ERROR_42 = (byte) 0x42;
    public static final byte ERROR_43 = (byte) 0x43;
    public static final byte ERROR_44 = (byte) 0x44;
    public static final byte ERROR_45 = (byte) 0x45;
    public static final byte ERROR_46 = (byte) 0x46;
    public static final byte ERROR_47 = (byte) 0x47;
    public static final byte ERROR_48 = (byte) 0x48;
    public static final byte ERROR_49 = (byte) 0x49;
    public static final byte ERROR_4A = (byte) 0x4a;
    public static final byte ERROR_4B = (byte) 0x4b;
    public static final byte ERROR_4C = (byte) 0x4c;
    public static final byte ERROR_4D = (byte) 0x4d;
    public static final byte ERROR_4E = (byte) 0x4e;
    public static final byte ERROR_4F = (byte) 0x4f;

    /**
     * 0x50 to 0x57 cover RF-level problems: no RN16 received from the tag, DRM settings, PLL
     * unable to lock, an unresponsive RF chip, output power unreachable or too low, failed
     * authorization and spectrum setting.
     */
    public static final byte ERROR_50 = (byte) 0x50;
    public static final byte ERROR_51 = (byte) 0x51;
    public static final byte ERROR_52 = (byte) 0x52;
    public static final byte ERROR_53 = (byte) 0x53;
    public static final byte ERROR_54 = (byte) 0x54;
    public static final byte ERROR_55 = (byte) 0x55;
    public static final byte ERROR_56 = (byte) 0x56;
    public static final byte ERROR_57 = (byte) 0x57;

    public static final byte ERROR_6F = (byte) 0x6f;

    /**
     * Each branch, including the default, assigns msg before the break, so the empty starting
     * value is never returned and every byte yields a message.
     */
    public static String errorMessage(byte error) {
        String msg = "";
        switch (error) {
            case ERROR_10:
                msg = "命令成功完成";
                break;
            case ERROR_11:
                msg = "命令执行失败";
                break;
            case ERROR_20:
                msg = "CPU 复位错误";
                break;
            case ERROR_21:
                msg = "打开CW 错误";
                break;
            case ERROR_22:
                msg = "天线未连接";
                break;
            case ERROR_23:
                msg = "写Flash 错误";
                break;
            case ERROR_24:
                msg = "读Flash 错误";
                break;
            case ERROR_25:
                msg = "设置发射功率错误";
                break;

            // All these codes lie below 0x80, so the (byte) casts on the labels leave the values
            // unchanged. The labels only need to stay byte constants for the byte switch.
            case (byte) ERROR_31:
                msg = "盘存标签错误";
                break;
            case (byte) ERROR_32:
                msg = "读标签错误";
                break;
            case (byte) ERROR_33:
                msg = "写标签错误";
                break;
            case (byte) ERROR_34:
                msg = "锁定标签错误";
                break;
            case (byte) ERROR_35:
                msg = "灭活标签错误";
                break;
            case (byte) ERROR_36:
                msg = "无可操作标签错误";
                break;
            case (byte) ERROR_37:
                msg = "T成功盘存但访问失败";
                break;
            case (byte) ERROR_38:
                msg = "缓存为空";
                break;

            case (byte) ERROR_40:
                msg = "访问标签错误或访问密码错误";
                break;
            case (byte) ERROR_41:
                msg = "无效的参数";
                break;
            case (byte) ERROR_42:
                msg = "wordCnt 参数超过规定长度";
                break;
            case (byte) ERROR_43:
                msg = "MemBank 参数超出范围";
                break;
            case (byte) ERROR_44:
                msg = "Lock 数据区参数超出范围";
                break;
            case (byte) ERROR_45:
                msg = "LockType 参数超出范围";
                break;
            case (byte) ERROR_46:
                msg = "读写器地址无效";
                break;
            case (byte) ERROR_47:
                msg = "Antenna_id 超出范围";
                break;
            case (byte) ERROR_48:
                msg = "输出功率参数超出范围";
                break;
            case (byte) ERROR_49:
                msg = "射频规范区域参数超出范围";
                break;
            case (byte) ERROR_4A:
                msg = "波特率参数超出范围";
                break;
            case (byte) ERROR_4B:
                msg = "蜂鸣器设置参数超出范围";
                break;
            case (byte) ERROR_4C:
                msg = "EPC 匹配长度越界";
                break;
            case (byte) ERROR_4D:
                msg = "EPC 匹配长度错误";
                break;
            case (byte) ERROR_4E:
                msg = "EPC 匹配参数超出范围";
                break;
            case (byte) ERROR_4F:
                msg = "频率范围设置参数错误";
                break;

            case (byte) ERROR_50:
                msg = "无法接收标签的RN16";
                break;
            case (byte) ERROR_51:
                msg = "DRM 设置参数错误";
                break;
            case (byte) ERROR_52:
                msg = "PLL 不能锁定";
                break;
            case (byte) ERROR_53:
                msg = "射频芯片无响应";
                break;
            case (byte) ERROR_54:
                msg = "输出达不到指定的输出功率";
                break;
            case (byte) ERROR_55:
                msg = "版权认证未通过";
                break;
            case (byte) ERROR_56:
                msg = "频谱规范设置错误";
                break;
            case (byte) ERROR_57:
                msg = "输出功率过低";
                break;

            // Any byte without a case here gets the unknown-error text.
            default:
                msg = "未知错误";
                break;
        }

        return msg;
    }
}
