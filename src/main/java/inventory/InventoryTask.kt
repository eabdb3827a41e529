/*
 * Abstract base holding one inventory run's settings, which InventoryManager reads. start calls
 * prepare and stops on a failure result. The manager's buildCommands adds the subclass's commands
 * after the reset, power and frequency commands, and the listeners receive the tags and the final
 * result.
 */
package inventory

import command.AntennaCommand
import listener.CommandCallback
import listener.ExtendedCommandCallback
import listener.InventoryListener
import model.AntCount
import model.WorkMode
import reader.CommandResult

/**
 * 盘点基类
 */
abstract class InventoryTask(internal var inventoryType: WorkMode) {

    /** # 天线列表 */
    internal var antennaList: List<Int>? = null

    /** # 频率列表 */
    internal var freqRegionList: List<FrequencyParam>? = null

    /** 盘点时间 */
    internal var roundTimeoutMillis: Long? = null

    // 输出功率
    internal var power: Int? = null

    // 盘点前复位读写器
    internal var resetBeforeInventory: Boolean = true

    /** # 盘点到的 label 数目 */
    internal var inventoryTag: Int? = null

    // 盘点到标签的回调，一个接收标签参数的动作（实时回调）
    internal var labelListener: CommandCallback? = null

    // 设置完成回调
    internal var finishListener: ExtendedCommandCallback? = null

    // 返回盘点状态
    internal var inventoryListener: InventoryListener? = null

    // 为 true 时回调的标签按 epc 排序
    internal var sortByEpc: Boolean = true

    /**
     * When null, no multi-read option command is built; false still sends one.
     */
    internal var multiRead: Boolean? = false

    /**
     * # 准备
     */
    internal abstract fun prepare(): CommandResult

    /**
     * 配置盘点指令
     */
    internal abstract fun buildCommands(antCount: AntCount): List<AntennaCommand>
}
