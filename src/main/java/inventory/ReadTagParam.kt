/*
 * Builds the reader commands for reading a memory bank from tags. If an EPC is set, the list
 * starts with a select command for it, and the EPC is consumed after one build. After that, one
 * read command is added for each requested antenna, with 16-antenna readers switched between two
 * groups of eight. prepare() rejects a missing memory bank.
 */
package inventory

import app.bytes.HexConverter
import command.AntennaCommand
import command.CommandBuilder
import model.AntCount
import model.GroupSelect
import model.MemoryBank
import model.WorkMode
import reader.CommandResult

/**
 * 下载指定标签数据
 */
class ReadTagParam : InventoryTask(
    WorkMode.READ_TAG,
) {
    var area: MemoryBank? = null
    var length: Byte = 4
    var wordPtr: Int = 1
    var accessPassword: ByteArray = byteArrayOf(0, 0, 0, 0)
    var epc: String? = null
    var repeatCount: Int = 1
    var timeout: Long? = null
    var enabled = true
    /**
     * Fails when no memory bank is set, because buildCommands would otherwise add no read
     * commands.
     */
    override fun prepare(): CommandResult {
        if (area == null) {
            return CommandResult.failure("读取区域不能为空")
        }
        return CommandResult()
    }

    override fun buildCommands(antCount: AntCount): List<AntennaCommand> {
        val list: MutableList<AntennaCommand> = mutableListOf()

        val builder = CommandBuilder()
        // The EPC is cleared after every build, so a later build selects no tag unless epc is set
        // again.
        val epc = epc
        if (epc != null) {
            list.add(builder.selectEpc(HexConverter.hexToBytes(epc)))
        }
        this.epc = null
        val area = area
        if (area != null) {
            val area1: Byte = area.area
            val ants = antennaList
            // With no antenna list, a single read command runs on whatever antenna the reader
            // currently has selected.
            if (ants == null || ants.isEmpty()) {
                list.add(builder.readTag(area1, length, wordPtr, accessPassword))
            } else {
                // Group 1 takes antennas up to 8, group 2 takes those above 8. Each group is
                // selected only if it has antennas. Inside a group, every antenna gets a select
                // command followed by a read.
                if (antCount == AntCount.ANT_16) {
                    //先盘 组1，再盘 组2
                    val g1Ants = ants.filter { it <= 8 }.sorted()
                    val g2Ants = ants.filter { it > 8 }.sorted()
                    if (g1Ants.isNotEmpty()) {
                        list.add(builder.selectGroup(GroupSelect.GROUP_1.group))
                        for (ant in g1Ants) {
                            list.add(builder.selectAntenna(ant))
                            list.add(builder.readTag(area1, length, wordPtr, accessPassword))
                        }
                    }
                    if (g2Ants.isNotEmpty()) {
                        list.add(builder.selectGroup(GroupSelect.GROUP_2.group))
                        for (ant in g2Ants) {
                            //组2的天线号换算为组内编号 1~8
                            var ant2 = ant % 8
                            if (ant2 == 0) {
                                ant2 = 8
                            }
                            list.add(builder.selectAntenna(ant2))
                            list.add(builder.readTag(area1, length, wordPtr, accessPassword))
                        }
                    }
                } else {
                    // On 4- or 8-antenna readers, numbers above the limit are dropped. For
                    // example, with ANT_4, the list [6, 2, 3] becomes [2, 3].
                    val maxAnt: Int = if (antCount == AntCount.ANT_4) {
                        4
                    } else {
                        8
                    }
                    val filteredAnts = ants.filter { it <= maxAnt }.sorted()
                    for (ant in filteredAnts) {
                        list.add(builder.selectAntenna(ant))
                        list.add(builder.readTag(area1, length, wordPtr, accessPassword))
                    }
                }
            }
        }
        return list
    }
}
