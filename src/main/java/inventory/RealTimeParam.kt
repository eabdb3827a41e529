/*
 * Builds the reader commands for a real-time inventory. Each requested antenna gets a select
 * command followed by an inventory command that carries count. A 16-antenna reader handles group 1
 * (antennas up to 8) and then group 2 (above 8), selecting each group before its antennas.
 * prepare() always succeeds.
 */
package inventory

import command.AntennaCommand
import command.CommandBuilder
import model.AntCount
import model.GroupSelect
import model.WorkMode
import reader.CommandResult

/**
 * 实时盘点
 */
class RealTimeParam : InventoryTask(
    WorkMode.REAL_TIME,
) {

    /**
     * 盘存时长
     */
    var timeout: Long? = null

    /**
     * Passed unchanged to every realtimeInventory command this class builds.
     */
    var count = 1
    override fun prepare(): CommandResult {
        return CommandResult()
    }

    override fun buildCommands(antCount: AntCount): List<AntennaCommand> {
        val list: MutableList<AntennaCommand> = mutableListOf()

        val builder = CommandBuilder()
        val ants = antennaList
        // An empty or null antenna list gives one inventory command on the currently selected
        // antenna.
        if (ants == null || ants.isEmpty()) {
            list.add(builder.realtimeInventory(count))
        } else {
            // Antennas are sorted inside each group, so [10, 3, 9] gives group 1 with 3, then
            // group 2 with 9 and 10.
            if (antCount == AntCount.ANT_16) {
                //先盘 组1，再盘 组2
                val g1Ants = ants.filter { it <= 8 }.sorted()
                val g2Ants = ants.filter { it > 8 }.sorted()
                if (g1Ants.isNotEmpty()) {
                    list.add(builder.selectGroup(GroupSelect.GROUP_1.group))
                    for (ant in g1Ants) {
                        list.add(builder.selectAntenna(ant))
                        list.add(builder.realtimeInventory(count))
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
                        list.add(builder.realtimeInventory(count))
                    }
                }
            } else {
                // Any reader count other than ANT_4 or ANT_16 is treated as having 8 antennas.
                // Numbers above the limit are skipped without an error.
                val maxAnt: Int = if (antCount == AntCount.ANT_4) {
                    4
                } else {
                    8
                }
                val filteredAnts = ants.filter { it <= maxAnt }.sorted()
                for (ant in filteredAnts) {
                    list.add(builder.selectAntenna(ant))
                    list.add(builder.realtimeInventory(count))
                }
            }
        }
        return list
    }
}
