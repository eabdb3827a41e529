/*
 * Tracks the progress of one tag inventory run on a multi-antenna reader and decides when the run
 * is finished. start checks a task and clears all progress state. The add methods then record
 * visited antennas, frequencies, A/B targets, read tags and the antennas that returned data.
 * buildCommands builds each round's command list from the task. isRoundFinished and
 * isRoundTimeReached compare the recorded progress with the task's lists and time limits, and
 * finishRound merges the collected tags by EPC and passes them to the task's listeners.
 */
package inventory

import android.util.Log
import command.AntennaCommand
import command.CommandBuilder
import model.AntCount
import model.Region
import model.Target
import model.WorkMode
import reader.CommandResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * # 盘点管理
 */
internal class InventoryManager {

    /**
     * Set by start; isRoundFinished measures the whole-run timeout from it.
     */
    private var startTime = 0L

    /**
     * Antennas visited so far, in visit order and without duplicates; the last element is the most
     * recently used antenna, which addTarget keeps when it cuts the list back.
     */
    private val antennaNumbers = mutableListOf<Int>()

    // 已切换过的频率
    private val doneFrequencies = HashSet<Region>()

    /**
     * Targets already used; passed to the custom task's isDone check.
     */
    private val doneTargets = HashSet<Target>()

    /**
     * True from a successful start until finishRound; while it is set, start refuses a new task.
     */
    private val running = AtomicBoolean(false)

    /**
     * Expected number of tags still to read; addLabel lowers it by one per tag, so it can drop
     * below zero.
     */
    private val leftLabelSize = AtomicInteger()

    /**
     * Every reported tag, including repeated reads of the same EPC; duplicates are merged only in
     * finishRound.
     */
    private val labels = mutableListOf<EpcTag>()

    var task: InventoryTask? = null

    /**
     * Any non-null value makes isRoundFinished return true at once, and the value is passed on to
     * the finish listener.
     */
    var finishTag: Int? = null

    /**
     * Start of the current per-antenna time slice; it is 0 after start, so the first timeout check
     * always passes.
     */
    private var lastCheckTime = 0L

    // A->B 的次数
    private var abLoopTimes = 0

    /**
     * Set on the switch into target B so that repeated B reports count as one A->B loop; a
     * reported A clears it.
     */
    private var inTargetB = false

    /**
     * The skip flags let buildCommands leave out the reset, power and multi-read commands; start
     * clears all three.
     */
    var skipReset = false
    var skipPower = false
    var skipFastTid = false

    /**
     * Antennas on which a tag read succeeded; used to narrow a ReadTagParam's antenna list.
     */
    private var readAntennas = hashSetOf<Int>()

    private fun antennasDone(antennaList: List<Int>): Boolean {
        // An empty list counts as done.
        return antennaList.all { antennaNumbers.contains(it) }
    }

    private fun frequenciesDone(frequencyList: List<Region>): Boolean {
        return frequencyList.all { doneFrequencies.contains(it) }
    }

    private fun targetsDone(targetList: List<Target>): Boolean {
        return targetList.all { doneTargets.contains(it) }
    }

    private fun tagFrequenciesDone(): Boolean {
        // Region.UNKNOWN stands in for an item with no region, so such an item is done only after
        // UNKNOWN has been added; an empty or missing list counts as done.
        val regions = task?.freqRegionList?.map { item ->
            if (item.custom) {
                item.customFreq?.region
            } else {
                item.regionBand?.region
            } ?: Region.UNKNOWN
        } ?: emptyList()
        return frequenciesDone(regions)
    }

    /**
     * 是否开始
     */
    val isRunning: Boolean
        get() = running.get()

    /**
     * 是否有剩余的标签
     */
    fun hasLeftLabels(): Boolean {
        logDebug("当前LeftLabelSize=${leftLabelSize.get()}")
        return leftLabelSize.get() > 0
    }

    /**
     * 设置剩余标签数目
     */
    fun setLeftLabelSize(size: Int) {
        logDebug("leftLabelSize=${leftLabelSize.get()}  size=$size")
        // A positive count is taken only when the current count is zero or less, so the first
        // positive value stays until tags bring it down; zero or negative values always replace
        // it. Example: at 3, setting 5 keeps 3; at 0, setting 5 gives 5.
        if (size > 0 && leftLabelSize.get() > 0) {
            return
        }
        leftLabelSize.set(size)
    }

    /**
     * 开始任务
     */
    fun start(inventory: InventoryTask?): CommandResult {
        if (isRunning) {
            return CommandResult.failure("请等待当前盘点结束")
        }
        if (inventory == null) {
            return CommandResult.failure("盘点参数不能为空")
        }
        // A failed prepare returns its result unchanged and leaves the previous state untouched.
        val prepareResult = inventory.prepare()
        if (!prepareResult.isSuccess()) {
            return prepareResult
        }
        this.task = inventory
        // 清空数据
        antennaNumbers.clear()
        doneFrequencies.clear()
        doneTargets.clear()
        startTime = System.currentTimeMillis()
        running.set(true)
        skipPower = false
        skipReset = false
        skipFastTid = false
        finishTag = null
        lastCheckTime = 0L
        abLoopTimes = 0
        inTargetB = false
        this.readAntennas.clear()
        labels.clear()
        return CommandResult()
    }

    /**
     * 重置时间
     */
    fun updateRoundTime() {
        // A missing task, an unknown mode or a null timeout all give 0, and FAST_SWITCH is always
        // 0, so in those cases every call restarts the slice. The casts require the task class to
        // match its mode.
        val timeout: Long = when (task?.inventoryType) {
            WorkMode.FAST_SWITCH -> 0L
            WorkMode.CUSTOM -> (task as CustomInventoryParam).timeout
            WorkMode.TAG_FOCUS -> (task as CustomInventoryParam).timeout
            WorkMode.READ_TAG -> (task as ReadTagParam).timeout
            WorkMode.REAL_TIME -> (task as RealTimeParam).timeout
            else -> null
        } ?: 0L
        // The slice start moves only after the timeout has elapsed, so calls made inside a slice
        // don't extend it.
        if (System.currentTimeMillis() - lastCheckTime >= timeout) {
            logDebug("重设天线开始盘点时间 $timeout")
            lastCheckTime = System.currentTimeMillis()
        } else {
            logDebug("单个天线盘点时间未到，不做处理 $timeout")
        }
    }

    /**
     * 执行回调
     */
    fun finishRound(labelList: List<EpcTag>, reason: Int) {
        // 将标签的天线和信号写到一个对象
        val labelMap = HashMap<String, EpcTag>()
        // Keeps the first tag seen for each EPC and adds each later duplicate's strongest antenna
        // reading to it, so the result has one tag per EPC carrying readings from several
        // antennas.
        labels.forEach {
            if (labelMap[it.epc] == null) {
                labelMap[it.epc] = it
            } else {
                val target = labelMap[it.epc]!!
                val strongestReading = it.getStrongestReading()
                target.addReading(strongestReading.antNumber, strongestReading.rssi)
                labelMap[it.epc] = target
            }
        }
        // Cleared before the listeners run, so a listener can start a new task.
        running.set(false)
        val taskValue = task
        val labelListener = taskValue?.labelListener
        if (taskValue != null && labelListener != null) {
            // 按照 epc 排序
            val labels = if (taskValue.sortByEpc) labelMap.values.sortedBy { it.epc } else labelMap.values
            labelListener.onCommandList(labels, reason)
        }
        val finishListener = taskValue?.finishListener
        if (taskValue != null && finishListener != null) {
            // Each listener gets its own ordering of the same merged tags; the finish listener
            // also gets the task's tag count and finishTag.
            val labels = if (taskValue.sortByEpc) labelMap.values.sortedBy { it.epc } else labelMap.values
            finishListener.onCommandList(
                labels,
                reason,
                taskValue.inventoryTag,
                finishTag
            )
        }
    }

    /**
     * 添加标签
     */
    fun addLabel(label: EpcTag) {
        labels.add(label)
        task?.labelListener?.onCommand(label)
        task?.finishListener?.onCommand(label)
        leftLabelSize.decrementAndGet()
    }

    /**
     * 添加天线
     */
    fun addAntenna(number: Int) {
        // Removing and re-adding moves a known antenna to the end, so the most recent one stays
        // last.
        if (antennaNumbers.contains(number)) {
            antennaNumbers.remove(number)
        }
        antennaNumbers.add(number)
    }

    /**
     * 添加天线列表
     */
    fun addAntennas(numberList: List<Int>) {
        numberList.forEach { addAntenna(it) }
    }

    /**
     * 添加频率
     */
    fun addFrequency(freq: Region) {
        doneFrequencies.add(freq)
    }

    /**
     * 添加 Target
     */
    fun addTarget(target: Target) {
        logDebug("设置Target ${target.name}")
        doneTargets.add(target)
        // Only the switch into B counts. The antenna list is cut to the current antenna, so every
        // antenna must be visited again under B, and the A->B loop counter goes up. Example: after
        // antennas [1,2,3,4], B arrives on 4, the list becomes [4], and antennas 1 to 3 are needed
        // again.
        if (target == Target.B && !inTargetB) {
            val curAntenna = antennaNumbers.lastOrNull()
            antennaNumbers.clear()
            curAntenna?.let { antennaNumbers.add(it) }
            abLoopTimes++
            logDebug("设置TargetB，curABLoopTimes=$abLoopTimes 重置天线列表 ${antennaNumbers.joinToString()}")
            inTargetB = true
        } else if (target == Target.A) {
            inTargetB = false
        }
    }

    /**
     * 批量添加 Target
     */
    fun addTargets(targetList: List<Target>) {
        logDebug("设置TargetList ${targetList.joinToString { it.name }}")
        doneTargets.addAll(targetList)
        // Same transition rule as addTarget, applied when the list contains B. A list holding both
        // A and B counts as a switch into B when not already in B; otherwise its A clears the
        // flag.
        if (targetList.contains(Target.B) && !inTargetB) {
            val curAntenna = antennaNumbers.lastOrNull()
            antennaNumbers.clear()
            curAntenna?.let { antennaNumbers.add(it) }
            abLoopTimes++
            logDebug("设置TargetList B，curABLoopTimes=$abLoopTimes 重置天线列表 ${antennaNumbers.joinToString()}")
            inTargetB = true
        } else if (targetList.contains(Target.A)) {
            inTargetB = false
        }
    }

    fun isRoundFinished(): Boolean {
        val inventory = task
        logDebug("finishTag=$finishTag inventory is null = ${inventory == null}")
        // 已有 finishTag 时直接结束
        if (finishTag != null) {
            return true
        }
        if (inventory == null) {
            return true
        }
        // 盘点时间到
        val left = System.currentTimeMillis() - startTime
        // A missing round timeout counts as 0, so the time condition is met at once.
        val roundTimeoutMillis = task?.roundTimeoutMillis ?: 0L
        val timeReach = left >= roundTimeoutMillis
        logDebug("盘点时间是否完成 $timeReach")
        if (!timeReach) {
            return false
        }
        // 天线完成
        val antennaDone = antennasDone(inventory.antennaList ?: emptyList())
        logDebug("天线是否盘点完成 $antennaDone")
        if (!antennaDone) {
            return false
        }
        // 频率完成
        val freqDone = tagFrequenciesDone()
        logDebug("频率是否切换完成 $freqDone")
        if (!freqDone) {
            return false
        }
        // 判断 A-B 切换
        val isDone = when (inventory.inventoryType) {
            WorkMode.REAL_TIME, WorkMode.READ_TAG, WorkMode.FAST_SWITCH -> true
            WorkMode.CUSTOM -> (task as CustomInventoryParam).isDone(
                doneTargets,
                abLoopTimes
            )
            WorkMode.TAG_FOCUS -> (task as CustomInventoryParam).isDone(
                doneTargets,
                abLoopTimes
            )
            else -> null
        }
        logDebug("AB切换是否完成 $isDone curABLoopTimes=$abLoopTimes")
        return isDone == true
    }

    fun isRoundTimeReached(): Boolean {
        val inventory = task
        // 到达盘点时间
        if (inventory == null) {
            logDebug("单个天线盘点时间是否到达 true")
            return true
        }
        // Compares the time since the last slice start with the mode's timeout; a null timeout
        // counts as 0, and FAST_SWITCH always counts as reached.
        val isTimeReach = when (inventory.inventoryType) {
            WorkMode.REAL_TIME -> (System.currentTimeMillis() - lastCheckTime >=
                    (inventory as RealTimeParam).timeout ?: 0L)
            WorkMode.CUSTOM -> (System.currentTimeMillis() - lastCheckTime >=
                    (task as CustomInventoryParam).timeout ?: 0L)
            WorkMode.TAG_FOCUS -> (System.currentTimeMillis() - lastCheckTime >=
                    (task as CustomInventoryParam).timeout ?: 0L)
            WorkMode.FAST_SWITCH -> true
            WorkMode.READ_TAG -> (System.currentTimeMillis() - lastCheckTime >=
                    (task as ReadTagParam).timeout ?: 0L)
            else -> null
        }
        logDebug("单个天线盘点时间是否到达 $isTimeReach ${System.currentTimeMillis() - lastCheckTime}")
        return isTimeReach == true
    }

    fun addTagRead(antNumber: Int, flag: String) {
        logDebug("天线读标签获取数据成功 antNumber=$antNumber flag=$flag")
        readAntennas.add(antNumber)
    }

    /**
     * 通过天线和标签信息重制天线指令
     */
    fun buildCommands(antCount: AntCount): List<AntennaCommand> {
        val commands = mutableListOf<AntennaCommand>()
        val builder = CommandBuilder()
        task?.let { t ->
            if (!skipReset && t.resetBeforeInventory) {
                commands.add(builder.reset())
            }
            val power = t.power
            // Power commands are sent only for a positive value.
            if (!skipPower && power != null && power > 0) {
                commands.addAll(builder.powersForAntCount(power, antCount))
            }
            val multipleRead = t.multiRead
            if (!skipFastTid && multipleRead != null) {
                commands.add(builder.setOptionOff(multipleRead))
            }
            //  获取实际读到标签的天线
            if (t.antennaList != null && t is ReadTagParam && t.enabled && t.antennaList!!.isNotEmpty() && readAntennas.isNotEmpty()) {
                if (t.antennaList!!.size != readAntennas.size || !t.antennaList!!.containsAll(readAntennas)) {
                    t.antennaList = readAntennas.sorted().toMutableList()
                    t.inventoryListener?.onInventory(t)
                }
            }

            val freqList = t.freqRegionList ?: emptyList()
            // With a single frequency that is already done, the region is not set again and the
            // task commands are added once.
            if (freqList.isNotEmpty() && !(freqList.size == 1 && tagFrequenciesDone())) {
                // Each frequency item adds its region command followed by the full task command
                // set, so two items give region, commands, region, commands.
                freqList.forEach { freqItem ->
                    freqItem.regionBand?.let { frequency ->
                        commands.add(
                            builder.setRegion(
                                frequency.region.region,
                                frequency.freqStartIndex,
                                frequency.freqEndIndex
                            )
                        )
                    }
                    // toByte keeps only the low 8 bits of the interval and the quantity.
                    freqItem.customFreq?.let { frequency ->
                        commands.add(
                            builder.setCustomFrequency(
                                frequency.freqInterval.toByte(),
                                frequency.freqQuantity.toByte(),
                                frequency.startFreq
                            )
                        )
                    }
                    commands.addAll(t.buildCommands(antCount))
                }
            } else {
                commands.addAll(t.buildCommands(antCount))
            }
        }
        return commands
    }

    var debugEnabled = false

    /**
     * Writes at warn level, and only while debugEnabled is set.
     */
    private fun logDebug(message: String) {
        if (!debugEnabled) {
            return
        }
        Log.w(InventoryManager::class.java.simpleName, message)
    }

}
