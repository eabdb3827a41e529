/*
 * Describes a fast antenna-switching inventory and builds it into one or more reader commands from
 * the inherited antennaList. One-based antenna numbers become zero-based slots, padded with
 * padValue up to the slot count the command takes. In 16-antenna mode the list is split into two
 * groups, each preceded by a group select. prepare only checks that antennaList is non-empty.
 */
package inventory

import command.AntennaCommand
import command.CommandBuilder
import model.AntCount
import model.WorkMode
import reader.CommandResult

class FastSwitchInventoryParam() : InventoryTask(WorkMode.FAST_SWITCH) {
    var repeatTimes: Int = 1            //整个天线轮询的重复次数
    var repeatCount: Int = 1            //每个天线周期内的盘存轮数
    /**
     * Sent as a single byte, so only the low 8 bits survive: 300 ms goes out as 44.
     */
    var antIntervalInMills: Long = 0   //天线切换间隔
    /**
     * Filler written into unused antenna slots; it lies outside the zero-based range 0–7.
     */
    val padValue = 100                  // 占位


    override fun prepare(): CommandResult {
        if (antennaList.isNullOrEmpty()) return CommandResult.failure("天线参数不能为空")
        return CommandResult()
    }

    override fun buildCommands(antCount: AntCount): List<AntennaCommand> {
        val cmdList = mutableListOf<AntennaCommand>()
        val builder = CommandBuilder()

        // 通用函数：构建8天线快速轮询命令
        fun buildFastSwitch8Cmd(antIds: List<Int>, paddingTo8: Boolean = false): AntennaCommand {
            val list = antIds.toMutableList()
            if (paddingTo8) {
                while (list.size < 8) list.add(padValue)
            }
            return builder.fastSwitch8Antennas(
                list[0].toByte(), repeatCount.toByte(),
                list[1].toByte(), repeatCount.toByte(),
                list[2].toByte(), repeatCount.toByte(),
                list[3].toByte(), repeatCount.toByte(),
                list[4].toByte(), repeatCount.toByte(),
                list[5].toByte(), repeatCount.toByte(),
                list[6].toByte(), repeatCount.toByte(),
                list[7].toByte(), repeatCount.toByte(),
                antIntervalInMills.toByte(), repeatTimes.toByte()
            )
        }


        when (antCount) {
            AntCount.ANT_8 -> {
                // 8天线模式，使用8天线快速轮询命令
                val antList = mutableListOf<Int>()
                // Antenna numbers are not range-checked here, and only the first eight indices are
                // sent.
                antennaList?.forEach { antList.add(it - 1) }
                while (antList.size < 8) {
                    antList.add(padValue)
                }
                val cmdProfile = builder.fastSwitch8Antennas(
                    antList[0].toByte(), repeatCount.toByte(),
                    antList[1].toByte(), repeatCount.toByte(),
                    antList[2].toByte(), repeatCount.toByte(),
                    antList[3].toByte(), repeatCount.toByte(),
                    antList[4].toByte(), repeatCount.toByte(),
                    antList[5].toByte(), repeatCount.toByte(),
                    antList[6].toByte(), repeatCount.toByte(),
                    antList[7].toByte(), repeatCount.toByte(),
                    antIntervalInMills.toByte(), repeatTimes.toByte()
                )
                cmdList.add(cmdProfile)
            }
            AntCount.ANT_16 -> {
                // 16天线模式，需要分组处理
                // Group 1: 物理ANT1-ANT8 -> 发送ANT01-ANT08
                // Group 2: 物理ANT9-ANT16 -> 发送ANT01-ANT08
                val group1Ants = mutableListOf<Int>()  // ANT1-8
                val group2Ants = mutableListOf<Int>()  // ANT9-16 -> 映射到ANT1-8

                // For example, antennaList [3, 12, 9] gives group1 [2] and group2 [3, 0], sorted
                // to [0, 3]. The result is a group 1 select, then a command with slot 2 and seven
                // pads, then a group 2 select, then a command with slots 0 and 3 and six pads.
                antennaList?.forEach { antNum ->
                    if (antNum > 8) {
                        group2Ants.add(antNum - 9) // ANT9-16 -> 天线索引0-7
                    } else {
                        group1Ants.add(antNum - 1) // 天线号1-8 -> 索引0-7
                    }
                }

                // 处理Group 1: ANT1-ANT8 -> 发送ANT01-ANT08
                if (group1Ants.isNotEmpty()) {
                    group1Ants.sort()
                    cmdList.add(builder.selectGroup(model.GroupSelect.GROUP_1.group))
                    cmdList.add(buildFastSwitch8Cmd(group1Ants,true))
                }

                // 处理Group 2: 物理ANT9-ANT16 -> 发送ANT01-ANT08
                if (group2Ants.isNotEmpty()) {
                    group2Ants.sort()
                    cmdList.add(builder.selectGroup(model.GroupSelect.GROUP_2.group))
                    cmdList.add(buildFastSwitch8Cmd(group2Ants,true))
                }
            }
            AntCount.ANT_4 ->{
                // 4天线模式，使用4天线快速轮询命令
                val antList = mutableListOf<Int>()
                // Same conversion as 8-antenna mode but padded to four slots; only the first four
                // are used.
                antennaList?.forEach { antList.add(it - 1) }
                while (antList.size < 4) {
                    antList.add(padValue)
                }
                val cmdProfile = builder.fastSwitch4Antennas(
                    antList[0].toByte(), repeatCount.toByte(),
                    antList[1].toByte(), repeatCount.toByte(),
                    antList[2].toByte(), repeatCount.toByte(),
                    antList[3].toByte(), repeatCount.toByte(),
                    antIntervalInMills.toByte(), repeatTimes.toByte()
                )
                cmdList.add(cmdProfile)
            }
        }

        return cmdList
    }
}
