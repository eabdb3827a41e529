/*
 * Holds a custom inventory run for one session and a list of targets and expands it into a flat
 * list of antenna commands. prepare reports a missing session or targets. buildCommands just
 * returns an empty list in that case, so prepare should be checked first. isDone is the separate
 * stopping test over the targets seen so far and the loop count.
 */
package inventory

import command.AntennaCommand
import command.CommandBuilder
import model.Session
import model.Target
import model.WorkMode
import reader.CommandResult

class CustomInventoryParam() : InventoryTask(WorkMode.CUSTOM) {
    var session: Session? = null
    var targets: List<Target>? = null
    var timeout: Long? = null
    /**
     * Sent as the repeat byte of every inventory command; toByte keeps only the low 8 bits, so 300
     * would go out as 44.
     */
    var qValue: Int = 1
    /**
     * Extra loop threshold that isDone applies only when targets contains B.
     */
    var maxLoops: Int = 2

    /**
     * Done needs every target to be in curList, and loopTimes of at least maxLoops when B is a
     * target. With targets [A, B] and maxLoops 2, loopTimes 1 gives false and 2 gives true. No
     * targets counts as done at once; otherwise a null or empty curList is never done.
     */
    fun isDone(curList: Collection<Target>?, loopTimes: Int): Boolean {
        if (targets.isNullOrEmpty()) return true
        if (curList.isNullOrEmpty()) return false
        return targets!!.all { it in curList } && (!targets!!.contains(Target.B) || loopTimes >= maxLoops)
    }

    /**
     * Checks session before targets; an empty targets list fails like null.
     */
    override fun prepare(): CommandResult {
        if (session == null) return CommandResult.failure("Session不能为空")
        if (targets.isNullOrEmpty()) return CommandResult.failure("Target列表不能为空")
        return CommandResult()
    }

    override fun buildCommands(antCount: model.AntCount): List<AntennaCommand> {
        val cmdList = mutableListOf<AntennaCommand>()
        val builder = CommandBuilder()
        val sessionValue = session?.session ?: return cmdList
        val targetList = targets ?: return cmdList

        for (t in targetList) {
            // With no antennas configured, each target gets a single inventory command and no
            // antenna or group selection.
            val antList = antennaList
            if (antList.isNullOrEmpty()) {
                cmdList.add(
                    builder.customizedSessionTargetInventory(
                        session = sessionValue,
                        target = t.target,
                        repeat = qValue.toByte()
                    )
                )
            } else {
                when (antCount) {
                    model.AntCount.ANT_16 -> {
                        // Group 1: ANT1-ANT8
                        val g1 = antList.filter { it <= 8 }.sorted()
                        // Group 2: 物理ANT9-16 -> 发送ANT1-ANT8
                        val g2 = antList.filter { it > 8 }.sorted()
                        // One group select precedes each non-empty group's antennas, with group 1
                        // before group 2 and each list sorted ascending.
                        if (g1.isNotEmpty()) {
                            cmdList.add(builder.selectGroup(model.GroupSelect.GROUP_1.group))
                            for (ant in g1) {
                                cmdList.add(builder.selectAntenna(ant))
                                cmdList.add(
                                    builder.customizedSessionTargetInventory(
                                        session = sessionValue,
                                        target = t.target,
                                        repeat = qValue.toByte()
                                    )
                                )
                            }
                        }
                        if (g2.isNotEmpty()) {
                            cmdList.add(builder.selectGroup(model.GroupSelect.GROUP_2.group))
                            for (ant in g2) {
                                // Physical antennas 9–16 are sent as 1–8 within group 2. 9 becomes
                                // 1 and 12 becomes 4, while 16 gives 0 from the modulo, which is
                                // turned into 8.
                                val sendAnt = if (ant % 8 == 0) 8 else ant % 8
                                cmdList.add(builder.selectAntenna(sendAnt))
                                cmdList.add(
                                    builder.customizedSessionTargetInventory(
                                        session = sessionValue,
                                        target = t.target,
                                        repeat = qValue.toByte()
                                    )
                                )
                            }
                        }
                    }
                    model.AntCount.ANT_8 -> {
                        // 直接发送ANT1-ANT8
                        val list = antList.filter { it <= 8 }.sorted()
                        for (ant in list) {
                            cmdList.add(builder.selectAntenna(ant))
                            cmdList.add(
                                builder.customizedSessionTargetInventory(
                                    session = sessionValue,
                                    target = t.target,
                                    repeat = qValue.toByte()
                                )
                            )
                        }
                    }
                    model.AntCount.ANT_4 -> {
                        // 直接发送ANT1-ANT4
                        val list = antList.filter { it <= 4 }.sorted()
                        for (ant in list) {
                            cmdList.add(builder.selectAntenna(ant))
                            cmdList.add(
                                builder.customizedSessionTargetInventory(
                                    session = sessionValue,
                                    target = t.target,
                                    repeat = qValue.toByte()
                                )
                            )
                        }
                    }
                }
            }
        }
        return cmdList
    }
}
