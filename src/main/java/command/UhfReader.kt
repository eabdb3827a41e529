/*
 * Drives a multi-antenna UHF RFID reader through BaseReader's command queue: it splits received
 * bytes into frames, turns each reply into a typed result, and merges the results of a queued
 * command group into one. onMessage records what a group or antenna command asks for, and
 * processMessage commits it only when that command's reply succeeds. The antenna numbers in tag
 * replies are offset by 8 according to the committed work group. Inventory starts in
 * startInventory, which starts InventoryManager and sends its first batch. Each tag reply is
 * parsed into an EpcTag and added to the manager, and processWrapper then either sends another
 * batch or finishes the round. Most query and set calls suspend in suspendCoroutine and pass the
 * continuation to sendMessages, so the merged result resumes the caller.
 */
package command

import inventory.CustomFrequency
import inventory.CustomInventoryParam
import inventory.EpcTag
import inventory.FastSwitchInventoryParam
import inventory.FrequencyParam
import inventory.GpioParam
import inventory.GroupParam
import inventory.IntPairParam
import inventory.IntValueParam
import inventory.LabelState
import inventory.InventoryManager
import inventory.InventoryTask
import inventory.LockParam
import inventory.PowerParam
import inventory.ReadTagParam
import inventory.RealTimeParam
import inventory.RegionBand
import inventory.TagFocusParam
import kotlin.coroutines.suspendCoroutine
import kotlin.experimental.and
import listener.CommandCallback
import listener.ExtendedCommandCallback
import listener.InventoryListener
import model.AntCount
import model.GroupSelect
import model.MemoryBank
import model.Region
import model.Session
import model.Target
import model.WorkMode
import reader.BaseReader
import reader.CommandResult
import reader.MessageQueue
import reader.ReaderType
import reader.ValueResult
import app.bytes.HexConverter
import app.bytes.toHex
import app.bytes.toHexRange

/**
 * antCount decides how setWorkAntenna wraps antenna numbers, how many power queries getOutputPower
 * builds, which power list length setPowerPerAntenna accepts, and whether getWorkAntennaInfo also
 * queries the group. It defaults to eight antennas and can be changed later, because it is a var.
 */
class UhfReader(antCount: AntCount = AntCount.ANT_8): BaseReader<AntennaCommand>(ReaderType.KR_840) {

    /** 命令构建工具 */
    private val commandFactory = CommandBuilder()

    /** 一帧数据的最小长度 */
    private val headerLength = 5

    // 天线管理信息
    /** 读写器天线数量 */
    var antCount = antCount
    /** 正在设置的工作组 */
    private var pendingWorkGroup = GroupSelect.GROUP_1
    /** 已确认的工作组 */
    private var workGroup = GroupSelect.GROUP_1
    /** 正在设置的工作天线 */
    private var workAntenna: Int? = null
    /** 已确认的天线号 */
    private var antennaNumber: Int? = null

    /** 盘存任务管理 */
    private val inventoryManager = InventoryManager().apply {
        // The manager's debug flag starts from the base class's enabled state, and
        // setEnabledAndPropagate keeps the two in step after that.
        debugEnabled = this@UhfReader.enabled
    }

    override fun setEnabledAndPropagate(enable: Boolean) {
        super.setEnabledAndPropagate(enable)
        // Without this line the manager would keep the debug flag it was built with.
        inventoryManager.debugEnabled = enable
    }

    /**
     * Looks at each AntennaCommand by its cmd byte and only updates local state and the inventory
     * manager. Nothing is returned, so results are shaped later in processMessage.
     */
    override fun onMessage(message: AntennaCommand) {
        // 拦截关键命令
        when(message.cmd) {
            // 设置工作组
            0x6C.toByte() -> {
                // Only the first data byte counts. If it equals GROUP_2's value the group is 2;
                // any other value, or empty or null data, counts as group 1.
                log("设置工作组 ${if (message.data?.firstOrNull() == GroupSelect.GROUP_2.group) "Group2" else "Group1"}")
                // This value is only pending. workGroup changes only when processMessage sees a
                // successful 0x6C reply, so a failed switch leaves the old group and its offset in
                // place.
                pendingWorkGroup = if (message.data?.firstOrNull() == GroupSelect.GROUP_2.group)
                    GroupSelect.GROUP_2 else GroupSelect.GROUP_1
            }
            // 设置工作天线
            0x74.toByte() -> {
                // The data byte is 0-based, so byte 0 becomes antenna 1; empty data gives -1 + 1 =
                // 0. With the committed group 2, byte 2 becomes 3 + 8 = 11. The committed
                // workGroup is read here, not pendingWorkGroup.
                var currentAntenna = (message.data.firstOrNull() ?: -1) + 1
                if (workGroup == GroupSelect.GROUP_2) currentAntenna += 8
                log("设置工作天线 $currentAntenna")
                logListener?.log(0, "SET_WORK_ANTENNA", "设置工作天线${currentAntenna} workGroup=${workGroup.name}")
                // workAntenna stays pending until a successful 0x74 reply in processMessage copies
                // it into antennaNumber.
                workAntenna = currentAntenna
                // 盘存进行中时记录当前天线
                if (inventoryManager.isRunning) {
                    // Antennas are recorded in the manager only while a task runs, so antenna
                    // changes outside inventory leave it untouched.
                    inventoryManager.addAntenna(currentAntenna)
                }
            }
            // 设置频段
            0x78.toByte() -> {
                if (inventoryManager.isRunning) {
                    // The region is decoded from the first data byte, and only while a task runs.
                    val region = Region.fromValue(message.data.firstOrNull())
                    log("设置频段：${region.name}")
                    inventoryManager.addFrequency(region)
                }
            }
            // 快速切换盘存
            0x8A.toByte() -> {
                if (inventoryManager.isRunning) {
                    // Each inventory command restarts the round timer that isRoundTimeReached is
                    // later checked against.
                    inventoryManager.updateRoundTime()
                    // 按当前工作组设置天线列表
                    if (workGroup == GroupSelect.GROUP_2) {
                        // A fast-switch command covers all eight antennas of the committed group,
                        // so the whole block of antennas is recorded at once: 9–16 for group 2,
                        // 1–8 otherwise.
                        inventoryManager.addAntennas(listOf(9, 10, 11, 12, 13, 14, 15, 16))
                    } else {
                        inventoryManager.addAntennas(listOf(1, 2, 3, 4, 5, 6, 7, 8))
                    }
                }
            }
            // 实时盘存
            0x89.toByte() -> {
                if (inventoryManager.isRunning) {
                    inventoryManager.updateRoundTime()
                }
            }
            // 自定义盘存
            0x8B.toByte() -> {
                if (inventoryManager.isRunning) {
                    log("执行自定义盘存：${toHex(message.data)}")
                    inventoryManager.updateRoundTime()
                    // 指定了Target时只记录该Target，否则记录全部
                    if (message.data.size > 1) {
                        // The second data byte holds the single target. With one byte or less,
                        // every Target value is recorded.
                        inventoryManager.addTarget(Target.fromValue(message.data[1]))
                    } else {
                        inventoryManager.addTargets(Target.values().toList())
                    }
                }
            }
            // 读标签
            0x81.toByte() -> {
                if (inventoryManager.isRunning) {
                    inventoryManager.updateRoundTime()
                    // The remaining-label count is zeroed before each read. parseReadTag then sets
                    // it from the reply, and hasLeftLabels decides when the read is done.
                    inventoryManager.setLeftLabelSize(0)
                }
            }
        }
    }

    /**
     * Walks the buffer looking for frames that start with PACKET_TYPE_COMMAND. A frame is a header
     * byte, a length byte and that many payload bytes, so 2 + length bytes in all. For example, A0
     * 04 followed by four bytes is one 6-byte frame. Bytes that are not a header are skipped one
     * at a time. The loop stops once fewer than headerLength bytes remain from the current index.
     */
    override fun parseResponse(receive: ByteArray?): List<AntennaCommand>? {
        // 空数据不解析
        if (receive == null || receive.isEmpty()) return null
        return receive.let { data ->
            val list = mutableListOf<AntennaCommand>()
            var index = 0
            // 剩余长度不少于最小帧长时继续解析
            while (index < data.size && data.size >= index + headerLength) {
                // 帧头固定为0xA0
                if (data[index] == AntennaCommand.PACKET_TYPE_COMMAND) {
                    // 跳过无效帧
                    val dataLength = data[index + 1]
                    // The length is a signed Byte, so a length byte of 0x80 or more reads as
                    // negative. That frame is skipped by moving one byte forward and searching
                    // again.
                    if (dataLength < 0) {
                        index += 1
                        continue
                    }
                    // 数据不完整时返回已解析的帧
                    if (data.size < index + 2 + dataLength) { break }
                    // 有效帧
                    val temp = ByteArray(2 + dataLength)
                    // Copies the header, the length byte and the payload into a buffer of its own
                    // for the AntennaCommand constructor.
                    System.arraycopy(data, index, temp, 0, temp.size)
                    val cmd = AntennaCommand(temp)
                    if (cmd.packetType == AntennaCommand.PACKET_TYPE_COMMAND) {
                        list.add(cmd)
                        // Together with the index += 1 below, this moves index forward by
                        // transData.size in total, to the byte after the frame.
                        index += (cmd.transData.size - 1)
                    }
                }
                // For a non-header byte, or a frame whose packetType did not match, the search
                // moves forward by a single byte.
                index += 1
            }
            list
        }
    }

    /**
     * Maps the reply to one queued command onto a typed result. It also sets the queue-control
     * flags executeNext, repeatCurrent and clearFollowing on inventory replies. Commands not
     * listed below return the base result unchanged.
     */
    override fun processMessage(message: AntennaCommand, findMessage: AntennaCommand?, result: CommandResult): CommandResult {
        return when (message.cmd) {
            0x70.toByte() -> {
                if (result.isSuccess() && inventoryManager.isRunning) {
                    // A successful reply while a task runs only sets the manager's skipReset flag.
                    // The result itself passes through unchanged.
                    inventoryManager.skipReset = true
                }
                result
            }
            // 查询天线功率
            0x77.toByte(), 0x97.toByte() -> {
                // Failure details are copied from the base result. On success the code is forced
                // to CODE_SUCCESS and each data byte becomes one power.
                PowerParam().apply {
                    copyFrom(result)
                    if (result.isSuccess()) {
                        this.code = CommandResult.CODE_SUCCESS
                        // Each byte is converted with toInt(), which keeps the sign, so a byte of
                        // 0x80 or more becomes a negative power.
                        this.powers = message.data?.map { it.toInt() }?.toIntArray()
                    }
                }
            }
            0x76.toByte() -> {
                if (result.isSuccess() && inventoryManager.isRunning) {
                    // Only the manager's skipPower flag is set, and only on success during
                    // inventory.
                    inventoryManager.skipPower = true
                }
                result
            }
            0x8C.toByte(), 0x8D.toByte() -> {
                if (result.isSuccess() && inventoryManager.isRunning) {
                    // Both command bytes set the same skipFastTid flag, under the same
                    // success-and-running condition.
                    inventoryManager.skipFastTid = true
                }
                result
            }
            // 设置工作组，成功后确认工作组
            0x6C.toByte() -> {
                if (result.isSuccess()) {
                    // The group requested in onMessage is committed here. All later antenna
                    // offsets of +8 depend on this value.
                    workGroup = pendingWorkGroup
                }
                log("工作组设置完成：${result.isSuccess()}")
                result
            }
            // 查询工作组
            0x6D.toByte() -> {
                GroupParam().apply {
                    copyFrom(result)
                    if (result.isSuccess()) {
                        // The group is decoded from the first data byte. getWorkAntennaInfo's
                        // merge in processWrapper reads it from there.
                        this.group = GroupSelect.fromValue(message.data.firstOrNull())
                    }
                    log("工作组获取完成：${result.isSuccess()} $group")
                }
            }
            // 实时盘存
            0x89.toByte() -> {
                // A failed reply returns before parsing, so no tag is recorded and no flags are
                // set.
                if (!result.isSuccess()) return result
                val cycle = parseRealtimeInventory(message)
                // A tag reply returns the EpcTag itself, so callers receive the tag. Replies
                // without a tag fall back to the base result.
                val output = cycle.label ?: result
                // 是否结束
                output.executeNext = cycle.down
                // When the command has ended but the round's time limit has not been reached, the
                // same command is asked to run again.
                output.repeatCurrent = cycle.down && !inventoryManager.isRoundTimeReached()
                // Following commands are cleared only when the command has ended and the manager
                // reports the round finished.
                output.clearFollowing = cycle.down && inventoryManager.isRoundFinished()
                output
            }
            // 快速切换盘存
            0x8A.toByte() -> {
                if (!result.isSuccess()) return result
                val cycle = parseFastInventory(message)
                val output = cycle.label ?: result
                // 是否结束
                output.executeNext = cycle.down
                // Unlike the other inventory branches, a fast-switch reply never sets
                // repeatCurrent.
                output.clearFollowing = cycle.down && inventoryManager.isRoundFinished()
                output
            }
            // 自定义盘存
            0x8B.toByte() -> {
                if (!result.isSuccess()) return result
                val cycle = parseCustomInventory(message)
                val output = cycle.label ?: result
                // 是否结束
                output.executeNext = cycle.down
                output.repeatCurrent = cycle.down && !inventoryManager.isRoundTimeReached()
                // The end-of-command flags follow the same rules as the realtime branch.
                output.clearFollowing = cycle.down && inventoryManager.isRoundFinished()
                output
            }
            // 读标签
            0x81.toByte() -> {
                if (!result.isSuccess()) return result
                val cycle = parseReadTag(message)
                // A tag parsed from a read reply becomes the result; otherwise the base result is
                // used.
                val output = cycle.label ?: result
                // 是否结束
                output.executeNext = cycle.down
                output.repeatCurrent = cycle.down && !inventoryManager.isRoundTimeReached()
                output.clearFollowing = cycle.down && inventoryManager.isRoundFinished()
                output
            }
            // 查询频段
            0x79.toByte() -> {
                // The kind of frequency reply is told apart only by the length of its data.
                if (result.isSuccess()) {
                    // 按数据长度区分自定义频点和预设频段
                    when (message.data.size) {
                        // 自定义频点
                        6 -> {
                            // Data bytes 3–5 form the start frequency, read as one number by
                            // bytesToLong. Byte 1 times 10 gives the interval, so 0x32 (50)
                            // becomes 500, and byte 2 gives the quantity.
                            val temp = ByteArray(3)
                            System.arraycopy(message.data, 3, temp, 0, 3)
                            FrequencyParam.createCustom(
                                HexConverter.bytesToLong(temp),
                                HexConverter.byteToInt(message.data[1]) * 10,
                                HexConverter.byteToInt(message.data[2])
                            )
                        }
                        // 预设频段
                        3 -> {
                            // The three bytes go to createRegion in their order.
                            FrequencyParam.createRegion(message.data[0], message.data[1], message.data[2])
                        }
                        else -> {
                            // A reply of any other length gives an empty FrequencyParam carrying
                            // only the code.
                            FrequencyParam().apply {
                                this.code = result.code
                            }
                        }
                    }
                } else {
                    FrequencyParam().apply {
                        copyFrom(result)
                    }
                }
            }
            // 查询工作天线
            0x75.toByte() -> {
                IntValueParam().apply {
                    copyFrom(result)
                    if (result.isSuccess()) {
                        // The 0-based byte becomes a 1-based antenna: byte 0 gives 1, and empty
                        // data gives 0. processWrapper's 0x75 branch adds the group offset later.
                        this.value = (message.data.firstOrNull() ?: -1) + 1
                    }
                    log("工作天线获取完成：${isSuccess()} ${value}")
                }
            }
            // 设置工作天线，成功后确认天线号
            0x74.toByte() -> {
                if (result.isSuccess()) {
                    // The antenna requested in onMessage is committed only when the set succeeds.
                    antennaNumber = workAntenna
                }
                result
            }
            0x60.toByte() -> {
                TagFocusParam().apply {
                    copyFrom(result)
                    if (result.isSuccess()) {
                        // Each of the first two data bytes is true only when it equals 1. The
                        // reply must carry at least two bytes.
                        this.gpio1High = message.data[0] == 1.toByte()
                        this.gpio2High = message.data[1] == 1.toByte()
                    }
                }
            }
            0x72.toByte() -> {
                IntPairParam().apply {
                    copyFrom(result)
                    if (result.isSuccess()) {
                        // Both bytes are read as signed values, so bytes of 0x80 or more give
                        // negative numbers.
                        this.minValue = message.data[0].toInt()
                        this.maxValue = message.data[1].toInt()
                    }
                }
            }
            0x86.toByte() -> {
                LockParam(false).apply {
                    copyFrom(result)
                    if (result.isSuccess()) {
                        // A first byte of 0 means matched. Byte 1 then gives the EPC length, and
                        // that many bytes from index 2 are converted to hex. For example, 00 02 AB
                        // CD gives the hex of AB CD.
                        this.matched = message.data[0] == 0.toByte()
                        if (this.matched) {
                            val length = message.data.getOrNull(1)?.toInt() ?: -1
                            // The EPC is set only when the length byte exists and the data is long
                            // enough for it. Otherwise epc is left as LockParam sets it.
                            if (length >= 0 && message.data.size >= 2 + length) {
                                val temp = ByteArray(length)
                                System.arraycopy(message.data, 2, temp, 0, length)
                                this.epc = toHex(temp)
                            }
                        }
                    }
                }
            }
            0x8E.toByte() -> {
                ValueResult<Byte>().apply {
                    copyFrom(result)
                    if (result.isSuccess()) {
                        // On success the value is the first data byte, or null when the data is
                        // empty.
                        this.value = message.data.firstOrNull()
                    }
                }
            }
            // 其他命令直接透传
            else ->  result
        }
    }

    /**
     * Called once for a whole queued group of commands to build the single result the caller
     * receives. result is the first failed result; when there is none, every result succeeded.
     */
    override fun processWrapper(wrapper: MessageQueue<AntennaCommand>): CommandResult {
        // 获取第一个失败的命令
        val result = wrapper.results.firstOrNull { !it.isSuccess() }
        // 统计返回码为0的结果数量
        val fastCount = wrapper.results.count { it.code == 0 }
        // fastCount counts results whose code is exactly 0. The same count is passed to
        // finishRound below.
        log("${CommandNames.describeCommand(wrapper.cmd)} 第一个失败的命令 ${result?.describe()}，是否有超时命令：${fastCount > 0}")
        return when(wrapper.cmd) {
            // 查询天线功率，合并各命令的功率
            0x77.toByte(), 0x97.toByte() -> {
                PowerParam().apply {
                    if (result != null) {
                        // Any failed command makes the whole power query fail with that failure's
                        // details.
                        copyFrom(result)
                    } else {
                        val powers = mutableListOf<Int>()
                        // Powers are joined in the order the results arrived. For sixteen antennas
                        // that is the group 1 query followed by the group 2 query, so 8 + 8
                        // entries. filterIsInstance drops the group-select results, and a
                        // PowerParam with null powers is skipped.
                        wrapper.results.filterIsInstance<PowerParam>().forEach { param ->
                            powers.addAll((param.powers ?: return@forEach).toList())
                        }
                        this.powers = powers.toIntArray()
                    }
                }
            }
            // 查询工作天线，16天线时按工作组换算天线号
            0x75.toByte() -> {
                if (result != null) {
                    IntValueParam().apply {
                        // Only the failure's details are copied; no antenna value is set.
                        copyFrom(result)
                    }
                } else {
                    val antennaList = wrapper.results.filterIsInstance<IntValueParam>()
                    // When every command succeeded but no antenna result exists, an explicit
                    // failure is returned.
                    val antenna = antennaList.firstOrNull() ?: return (IntValueParam().apply {
                        copyFrom(CommandResult.failure("未获取到工作天线数据"))
                    })
                    log("天线数据：${antenna.isSuccess()}  ${antenna.value}")
                    val groupList = wrapper.results.filterIsInstance<GroupParam>()
                    // The group result exists only when the antenna count is sixteen, because only
                    // then does getWorkAntennaInfo query the group. Without it the value is not
                    // offset.
                    val group = groupList.firstOrNull()
                    log("工作组数据：${group?.isSuccess()}  ${group?.group}")
                    IntValueParam().apply {
                        copyFrom(antenna)
                        // The in-group antenna is shifted into the second block: reply byte 2
                        // gives 3, which becomes 11 under GROUP_2.
                        this.value = if (group?.group == GroupSelect.GROUP_2) antenna.value + 8 else antenna.value
                    }
                }
            }
            0x89.toByte() -> {
                // Until the manager reports the round finished, another batch is sent without a
                // callback. Each batch ends back here, which keeps the inventory looping.
                if (!inventoryManager.isRoundFinished()) {
                    sendInventoryCommands("RealtimeInventory")
                } else {
                    val list = wrapper.results.filterIsInstance<EpcTag>()
                    // The EpcTag results of the last batch and the zero-code count are handed to
                    // finishRound.
                    inventoryManager.finishRound(list, fastCount)
                }
                // Inventory groups always resolve to an empty CommandResult. Tags reach the caller
                // only through the manager.
                CommandResult()
            }
            0x8A.toByte() -> {
                if (!inventoryManager.isRoundFinished()) {
                    // Same loop as the realtime branch, for fast-switch batches.
                    sendInventoryCommands("FastSwitchInventory")
                } else {
                    val list = wrapper.results.filterIsInstance<EpcTag>()
                    inventoryManager.finishRound(list, fastCount)
                }
                CommandResult()
            }
            0x8B.toByte() -> {
                if (!inventoryManager.isRoundFinished()) {
                    // Same loop as the realtime branch, for custom-inventory batches.
                    sendInventoryCommands("CustomInventory")
                } else {
                    val list = wrapper.results.filterIsInstance<EpcTag>()
                    inventoryManager.finishRound(list, fastCount)
                }
                CommandResult()
            }
            0x81.toByte() -> {
                if (!inventoryManager.isRoundFinished()) {
                    // Same loop as the realtime branch, for read-tag batches.
                    sendInventoryCommands("ReadTag")
                } else {
                    val list = wrapper.results.filterIsInstance<EpcTag>()
                    inventoryManager.finishRound(list, fastCount)
                }
                CommandResult()
            }
            else -> {
                // 返回第一个结果
                wrapper.results.first()
            }
        }
    }

    /** 解析实时盘存的返回数据 */
    fun parseRealtimeInventory(msg: AntennaCommand): LabelState {
        // The reply's data length chooses the case. A LabelState whose second value is true marks
        // the command as ended, which processMessage turns into executeNext.
        return when (msg.data.size) {
            // 失败，数据为错误码
            1 -> {
                log("实时盘存失败 ${ErrorText.errorMessage(msg.data[0])}")
                // A single error-code byte ends the command without a tag.
                LabelState(null, true)
            }
            // 天线号与错误码
            2 -> {
                // A Byte plus an Int gives an Int, so antenna byte 0 is recorded as antenna 1. The
                // command keeps going.
                antennaNumber = msg.data[0] + 1
                log("${ErrorText.errorMessage(msg.data[1])} 天线号 - $antennaNumber")
                LabelState(null, false)
            }
            // 盘存结束：识别速度与总记录数
            7 -> {
                // The speed is bytes 1–2 read big-endian; 01 2C gives 300. The total is bytes 3–6
                // read the same way. Each byte is masked with 0xFF so it counts as 0–255.
                val speed = (msg.data[1].toInt() and 0xFF) * 256 + (msg.data[2].toInt() and 0xFF)
                val total = (msg.data[3].toInt() and 0xFF) * 256 * 256 * 256 +
                        (msg.data[4].toInt() and 0xFF) * 256 * 256 +
                        (msg.data[5].toInt() and 0xFF) * 256 +
                        (msg.data[6].toInt() and 0xFF)
                log("实时盘存成功：识别速度: $speed 总记录数: $total")
                LabelState(null, true)
            }
            // 标签数据
            else -> {
                val length = msg.data.size
                // The layout is: byte 0 frequency and antenna, bytes 1–2 PC, the EPC, then the
                // RSSI in the last byte. So the EPC is data.size − 4 bytes long: a 16-byte reply
                // has a 12-byte EPC at indexes 3–14. Data of 3 or 4 bytes gives an empty EPC.
                val epcLength = length - 4
                var epc = ""
                if (epcLength > 0) {
                    epc = toHexRange(msg.data, 3, epcLength)
                }
                val pc = toHexRange(msg.data, 1, 2)
                val rssi = msg.data[length - 1]
                val freqAnt = msg.data[0]
                // RSSI最高位为1时天线号加4
                var ant = if ((msg.data[length - 1].toInt() shr 7 and 1) == 1) {
                    (freqAnt and 0x03.toByte()) + 4
                } else {
                    (freqAnt and 0x03.toByte()).toInt()
                }
                if (workGroup == GroupSelect.GROUP_2) ant += 8
                val antNumber = ant + 1
                // The last antenna seen is kept in antennaNumber, which parseReadTag later uses
                // when it reports a failure.
                antennaNumber = antNumber
                val tag = EpcTag(epc, rssi, antNumber).apply { this.data = pc }
                // Every tag is added to the manager before the result is returned. A tag reply
                // never ends the command.
                inventoryManager.addLabel(tag)
                logListener?.log(0, "RealtimeInventory", "epc=$epc antNumber=$antennaNumber")
                LabelState(tag, false)
            }
        }
    }

    /** 解析快速切换盘存的返回数据 */
    fun parseFastInventory(msg: AntennaCommand): LabelState {
        return when (msg.data.size) {
            // 失败，数据为错误码
            1 -> {
                log("快速盘存失败 ${ErrorText.errorMessage(msg.data[0])}")
                LabelState(null, true)
            }
            // 天线号与错误码
            2 -> {
                // Same as the realtime case: a 0-based antenna byte plus 1, and the command keeps
                // going.
                antennaNumber = msg.data[0] + 1
                log("${ErrorText.errorMessage(msg.data[1])} 天线号 - $antennaNumber")
                LabelState(null, false)
            }
            // 盘存结束：总记录数与消耗时间
            7 -> {
                // Here the end summary differs from the realtime one. The total is bytes 0–2 read
                // big-endian, so 00 01 F4 gives 500, and the elapsed time is bytes 3–6.
                val total = (msg.data[0].toInt() and 0xFF) * 256 * 256 +
                        (msg.data[1].toInt() and 0xFF) * 256 +
                        (msg.data[2].toInt() and 0xFF)
                val time = (msg.data[3].toInt() and 0xFF) * 256 * 256 * 256 +
                        (msg.data[4].toInt() and 0xFF) * 256 * 256 +
                        (msg.data[5].toInt() and 0xFF) * 256 +
                        (msg.data[6].toInt() and 0xFF)
                log("快速盘存成功，总记录数：$total 消耗时间：$time")
                LabelState(null, true)
            }
            // 标签数据
            else -> {
                val length = msg.data.size
                // The tag layout and antenna decoding match parseRealtimeInventory. The only
                // difference is that nothing is sent to logListener.
                val epcLength = length - 4
                var epc = ""
                if (epcLength > 0) {
                    epc = toHexRange(msg.data, 3, epcLength)
                }
                val pc = toHexRange(msg.data, 1, 2)
                val rssi = msg.data[length - 1]
                val freqAnt = msg.data[0]
                // RSSI最高位为1时天线号加4
                var ant = if ((msg.data[length - 1].toInt() shr 7 and 1) == 1) {
                    (freqAnt and 0x03.toByte()) + 4
                } else {
                    (freqAnt and 0x03.toByte()).toInt()
                }
                if (workGroup == GroupSelect.GROUP_2) ant += 8
                val antNumber = ant + 1
                antennaNumber = antNumber
                val tag = EpcTag(epc, rssi, antNumber).apply { this.data = pc }
                inventoryManager.addLabel(tag)
                LabelState(tag, false)
            }
        }
    }

    /** 解析自定义盘存的返回数据 */
    fun parseCustomInventory(msg: AntennaCommand): LabelState {
        return when (msg.data.size) {
            // 失败，数据为错误码
            1 -> {
                log("自定义盘存失败 ${ErrorText.errorMessage(msg.data[0])}")
                LabelState(null, true)
            }
            // 天线号与错误码
            2 -> {
                antennaNumber = msg.data[0] + 1
                log("${ErrorText.errorMessage(msg.data[1])} 天线号 - $antennaNumber")
                LabelState(null, false)
            }
            // 盘存结束：识别速度与总记录数
            7 -> {
                // The end summary has the same layout as the realtime one: speed in bytes 1–2 and
                // total in bytes 3–6.
                val speed = (msg.data[1].toInt() and 0xFF) * 256 + (msg.data[2].toInt() and 0xFF)
                val total = (msg.data[3].toInt() and 0xFF) * 256 * 256 * 256 +
                        (msg.data[4].toInt() and 0xFF) * 256 * 256 +
                        (msg.data[5].toInt() and 0xFF) * 256 +
                        (msg.data[6].toInt() and 0xFF)
                log("自定义盘存成功：识别速度: $speed 总记录数: $total")
                LabelState(null, true)
            }
            // 标签数据
            else -> {
                val length = msg.data.size
                // The tag layout and antenna decoding are the same as in parseRealtimeInventory.
                val epcLength = length - 4
                var epc = ""
                if (epcLength > 0) {
                    epc = toHexRange(msg.data, 3, epcLength)
                }
                val pc = toHexRange(msg.data, 1, 2)
                val rssi = msg.data[length - 1]
                val freqAnt = msg.data[0]
                // RSSI最高位为1时天线号加4
                var ant = if ((msg.data[length - 1].toInt() shr 7 and 1) == 1) {
                    (freqAnt and 0x03.toByte()) + 4
                } else {
                    (freqAnt and 0x03.toByte()).toInt()
                }
                if (workGroup == GroupSelect.GROUP_2) ant += 8
                val antNumber = ant + 1
                antennaNumber = antNumber
                val tag = EpcTag(epc, rssi, antNumber).apply { this.data = pc }
                inventoryManager.addLabel(tag)
                LabelState(tag, false)
            }
        }
    }

    /** 解析读标签的返回数据 */
    fun parseReadTag(msg: AntennaCommand): LabelState {
        // A one-byte reply is an error code and ends the read. Any longer reply is a tag record.
        return if (msg.data.size == 1) {
            // 失败，数据为错误码
            log("读标签失败 ${ErrorText.errorMessage(msg.data[0])}")
            // Only these two error codes are reported to the manager. They are reported against
            // the last known antenna, and nothing is reported while no antenna is known.
            if (listOf<Byte>(0x37, 0x10).contains(msg.data[0])) {
                antennaNumber?.let {
                    inventoryManager.addTagRead(it, "读标签失败 msg=${ErrorText.errorMessage(msg.data[0])}")
                }
            }
            LabelState(null, true)
        } else {
            // 前两个字节为标签数量
            val countBytes = ByteArray(2)
            System.arraycopy(msg.data, 0, countBytes, 0, 2)
            // Bytes 0–1, read big-endian, give the number of labels still to come. hasLeftLabels
            // below decides from it whether this command is done.
            inventoryManager.setLeftLabelSize(HexConverter.bytesToLong(countBytes).toInt())
            // The EPC length is byte 2 minus 4 minus the byte three places from the end. For
            // example, 20 − 4 − 8 = 8 EPC bytes starting at index 5, with the PC at indexes 3–4.
            // Signed arithmetic makes a byte of 0x80 or more negative, which gives an empty EPC.
            val epcLength = msg.data[2] - 2 - 2 - msg.data[msg.data.size - 3]
            // Only the low two bits of the byte before last give the antenna. There is no +4 bit
            // here, but the group offset below still applies.
            var ant = (msg.data[msg.data.size - 2] and 0x03.toByte()).toInt()
            var epc = ""
            if (epcLength > 0) {
                epc = toHexRange(msg.data, 5, epcLength)
            }
            val pc = toHexRange(msg.data, 3, 2)
            if (workGroup == GroupSelect.GROUP_2) ant += 8
            val antNumber = ant + 1
            antennaNumber = antNumber
            antennaNumber?.let {
                inventoryManager.addTagRead(it, "读标签成功")
            }
            // Read results carry an RSSI of 0. The read ends once the manager has no labels left.
            val tag = EpcTag(epc, 0, antNumber).apply { this.data = pc }
            inventoryManager.addLabel(tag)
            LabelState(tag, !inventoryManager.hasLeftLabels())
        }
    }

    /**
     * 查询当前工作天线，16天线时同时查询工作组
     */
    suspend fun getWorkAntennaInfo(): IntValueParam {
        // 创建命令组
        val commands = mutableListOf<AntennaCommand>()
        // read with group in 16 ant count
        if (antCount == AntCount.ANT_16) {
            // With sixteen antennas the group is queried first. processWrapper's 0x75 branch uses
            // that GroupParam to add 8 for group 2.
            commands.add(commandFactory.queryWorkGroup())
        }
        // read antenna
        commands.add(commandFactory.queryWorkAntenna())
        // send command
        return suspendCoroutine { sendMessages(commands, it) }
    }

    /**
     * ant -> identity
     *
     * ant1-> 1
     * ant9-> 1
     *
     * ant2-> 2
     * ant10-> 2
     * ...
     * */
    suspend fun setWorkAntenna(antNumber: Int): CommandResult {
        // Only numbers 1–16 pass, whatever the antenna count.
        if (antNumber <= 0 || antNumber > 16) {
            return CommandResult.failure("工作天线设置不合法")
        }
        return suspendCoroutine { continuation ->
            // check ant count
            if (antCount == AntCount.ANT_16) {
                // 先切换工作组，再设置组内天线
                sendMessages(
                    listOf(
                        commandFactory.selectGroup(GroupSelect.fromAntNumber(antNumber).group),
                        commandFactory.selectAntenna((antNumber % 8).let { if (it == 0) 8 else it })
                    ),
                    continuation
                )
            } else {
                // With fewer antennas the number wraps instead of failing: with four antennas 6
                // gives 2, and with eight antennas 9 gives 1.
                val number =
                    // set 4 ant count
                    if (AntCount.ANT_4 == antCount) {
                        (antNumber % 4).let { if (it == 0) 4 else it }
                        // set 8 ant count
                    } else {
                        (antNumber % 8).let { if (it == 0) 8 else it }
                    }
                sendMessages(listOf(commandFactory.selectAntenna(number)), continuation)
            }
        }
    }

    /** 按天线数量发送盘存命令，不等待结果 */
    fun sendInventoryCommands(flag: String?) {
        // The commands for the current task come from the manager for this antenna count. The null
        // callback means no caller waits; processWrapper drives the next batches.
        sendMessages(inventoryManager.buildCommands(antCount), null)
    }

    /**
     * 启动盘存任务，并发送盘存命令
     */
    fun startInventory(inventoryParam: InventoryTask): CommandResult {
        // 确定已经连接
        if (!isConnected()) {
            // Nothing is started unless the reader is connected.
            return CommandResult.failure("读写器未连接")
        }
        // 启动任务
        val result = inventoryManager.start(inventoryParam)
        if (!result.isSuccess()) {
            // If the manager refuses to start, its result is returned and no command is sent.
            return result
        }
        // Only the first batch is sent here. Every later batch comes from processWrapper until the
        // round finishes.
        sendInventoryCommands(null)
        return CommandResult()
    }

    /** 启动实时盘存 */
    fun startRealtimeInventory(
        power: Int? = null,
        antNumberList: List<Int>? = null,
        freqRegionList: List<FrequencyParam>? = null,
        inventoryMinTimeInMills: Long? = null,
        singAntRepeatTimes: Int = 1,
        singleAntMinTimeInMills: Long? = null,
        resetBeforeInventory: Boolean = true,
        inventoryTag: Int? = null,
        listener: CommandCallback? = null,
        listenerV2: ExtendedCommandCallback? = null
    ): CommandResult {
        // inventoryMinTimeInMills becomes the round timeout, singAntRepeatTimes becomes count, and
        // singleAntMinTimeInMills becomes timeout. The lists are copied into new mutable lists.
        val param = RealTimeParam().apply {
            this.power = power
            this.antennaList = antNumberList?.toMutableList()
            this.freqRegionList = freqRegionList?.toMutableList()
            this.roundTimeoutMillis = inventoryMinTimeInMills
            this.resetBeforeInventory = resetBeforeInventory
            this.inventoryTag = inventoryTag
            this.labelListener = listener
            this.finishListener = listenerV2
            this.count = singAntRepeatTimes
            this.timeout = singleAntMinTimeInMills
        }
        return startInventory(param)
    }

    /** 启动快速切换盘存 */
    fun startFastSwitchInventory(
        power: Int? = null,
        antNumberList: List<Int>? = null,
        freqRegionList: List<FrequencyParam>? = null,
        inventoryMinTimeInMills: Long? = null,
        repeatTimes: Int = 1,
        singleAntRepeatTimes: Int = 1,
        antIntervalInMills: Long = 0L,
        resetBeforeInventory: Boolean = true,
        inventoryTag: Int? = null,
        listener: CommandCallback? = null,
        listenerV2: ExtendedCommandCallback? = null
    ): CommandResult {
        // repeatTimes maps to repeatTimes, and singleAntRepeatTimes maps to repeatCount.
        val param = FastSwitchInventoryParam().apply {
            this.power = power
            this.antennaList = antNumberList?.toMutableList()
            this.freqRegionList = freqRegionList?.toMutableList()
            this.roundTimeoutMillis = inventoryMinTimeInMills
            this.resetBeforeInventory = resetBeforeInventory
            this.inventoryTag = inventoryTag
            this.labelListener = listener
            this.finishListener = listenerV2
            this.repeatTimes = repeatTimes
            this.repeatCount = singleAntRepeatTimes
            this.antIntervalInMills = antIntervalInMills
        }
        return startInventory(param)
    }

    /** 启动自定义盘存，使用S2，Target为A、B */
    fun startCustomInventory(
        power: Int? = null,
        antNumberList: List<Int>? = null,
        freqRegionList: List<FrequencyParam>? = null,
        inventoryMinTimeInMills: Long? = null,
        singAntRepeatTimes: Int = 1,
        singleAntMinTimeInMills: Long? = null,
        resetBeforeInventory: Boolean = true,
        minABLoopTimes: Int = 2,
        inventoryTag: Int? = null,
        listener: CommandCallback? = null,
        listenerV2: ExtendedCommandCallback? = null
    ): CommandResult {
        // The session and targets are fixed to S2 with A and B. singAntRepeatTimes is stored in
        // qValue, and minABLoopTimes is stored in maxLoops.
        val param = CustomInventoryParam().apply {
            this.power = power
            this.antennaList = antNumberList?.toMutableList()
            this.freqRegionList = freqRegionList?.toMutableList()
            this.roundTimeoutMillis = inventoryMinTimeInMills
            this.resetBeforeInventory = resetBeforeInventory
            this.inventoryTag = inventoryTag
            this.labelListener = listener
            this.finishListener = listenerV2
            this.session = Session.S2
            this.targets = listOf(Target.A, Target.B)
            this.qValue = singAntRepeatTimes
            this.timeout = singleAntMinTimeInMills
            this.maxLoops = minABLoopTimes
        }
        return startInventory(param)
    }

    /** 启动读标签盘存，读取保留区 */
    fun startReadTag(
        power: Int? = null,
        antNumberList: List<Int>? = null,
        freqRegionList: List<FrequencyParam>? = null,
        inventoryMinTimeInMills: Long? = null,
        singAntRepeatTimes: Int = 1,
        singleAntMinTimeInMills: Long? = null,
        resetBeforeInventory: Boolean = true,
        lockEpc: String? = null,
        inventoryTag: Int? = null,
        listener: CommandCallback? = null,
        listenerV2: ExtendedCommandCallback? = null,
        smartListener: InventoryListener? = null
    ): CommandResult {
        // The read area, word pointer, length and access password are fixed here. lockEpc is
        // stored as the task's epc.
        val param = ReadTagParam().apply {
            this.power = power
            this.antennaList = antNumberList?.toMutableList()
            this.freqRegionList = freqRegionList?.toMutableList()
            this.roundTimeoutMillis = inventoryMinTimeInMills
            this.resetBeforeInventory = resetBeforeInventory
            this.inventoryTag = inventoryTag
            this.labelListener = listener
            this.finishListener = listenerV2
            this.inventoryListener = smartListener
            this.area = MemoryBank.RESERVED
            this.length = 4
            this.wordPtr = 1
            this.accessPassword = byteArrayOf(0, 0, 0, 0)
            this.epc = lockEpc
            this.repeatCount = singAntRepeatTimes
            this.timeout = singleAntMinTimeInMills
        }
        return startInventory(param)
    }

    /** 启动自定义盘存，使用S1，Target为A、B */
    fun startCustomInventoryS1(
        power: Int? = null,
        antNumberList: List<Int>? = null,
        freqRegionList: List<FrequencyParam>? = null,
        inventoryMinTimeInMills: Long? = null,
        singAntRepeatTimes: Int = 1,
        singleAntMinTimeInMills: Long? = null,
        resetBeforeInventory: Boolean = true,
        minABLoopTimes: Int = 2,
        inventoryTag: Int? = null,
        listener: CommandCallback? = null,
        listenerV2: ExtendedCommandCallback? = null
    ): CommandResult {
        // This differs from startCustomInventory only in session S1 and the TAG_FOCUS inventory
        // type.
        val param = CustomInventoryParam().apply {
            this.power = power
            this.antennaList = antNumberList?.toMutableList()
            this.freqRegionList = freqRegionList?.toMutableList()
            this.roundTimeoutMillis = inventoryMinTimeInMills
            this.resetBeforeInventory = resetBeforeInventory
            this.inventoryTag = inventoryTag
            this.labelListener = listener
            this.finishListener = listenerV2
            this.inventoryType = WorkMode.TAG_FOCUS
            this.session = Session.S1
            this.targets = listOf(Target.A, Target.B)
            this.qValue = singAntRepeatTimes
            this.timeout = singleAntMinTimeInMills
            this.maxLoops = minABLoopTimes
        }
        return startInventory(param)
    }

    /** 发送状态查询命令 */
    suspend fun reset(): CommandResult {
        // A single command, whose result resumes the caller.
        return suspendCoroutine { sendMessages(listOf(commandFactory.reset()), it) }
    }

    /**
     * query all group power
     */
    suspend fun getOutputPower(): PowerParam {
        val commands = mutableListOf<AntennaCommand>()
        // Each antenna count needs a different query. For sixteen antennas the eight-antenna query
        // runs once per group, after selecting that group.
        when(antCount) {
            AntCount.ANT_4 -> {
                commands.add(commandFactory.queryOutputPower())
            }
            AntCount.ANT_8 -> {
                commands.add(commandFactory.queryOutputPower8())
            }
            AntCount.ANT_16 -> {
                commands.add(commandFactory.selectGroup(GroupSelect.GROUP_1.group))
                commands.add(commandFactory.queryOutputPower8())
                commands.add(commandFactory.selectGroup(GroupSelect.GROUP_2.group))
                commands.add(commandFactory.queryOutputPower8())
            }
        }
        // processWrapper joins the per-group powers into one array in command order.
        return suspendCoroutine { sendMessages(commands, it) }
    }

    /** 设置所有天线的输出功率 */
    suspend fun setOutputPower(power: Int): CommandResult {
        // 功率检查是否合法
        if (!(power > 0 && power <= 33)) {
            // Accepts 1–33 inclusive; 0 and 34 are both rejected.
            return CommandResult.failure("功率设置不合法")
        }
        // The command list for all antennas comes from commandFactory and is based on antCount.
        val commands = commandFactory.powersForAntCount(power, antCount)
        return suspendCoroutine { sendMessages(commands, it) }
    }

    /** 设置各天线的输出功率 */
    suspend fun setPowerPerAntenna(powers: IntArray): CommandResult {
        // 功率检查是否合法
        val illegalPower = powers.firstOrNull { !(it > 0 && it <= 33) }
        // The range check runs before the length check, so a bad value is reported first.
        if (illegalPower != null) {
            return CommandResult.failure("功率设置不合法")
        }
        // 功率列表长度需与天线数量一致
        when(antCount) {
            AntCount.ANT_4 -> {
                if (powers.size != 4) {
                    return CommandResult.failure("功率列表长度不合法")
                }
            }
            AntCount.ANT_8 -> {
                if (powers.size != 8) {
                    return CommandResult.failure("功率列表长度不合法")
                }
            }
            AntCount.ANT_16 -> {
                if (powers.size != 16) {
                    return CommandResult.failure("功率列表长度不合法")
                }
            }
        }
        // Reached only when the array length equals the antenna count: 4, 8 or 16.
        val commands = commandFactory.powersArrayForAntCount(powers, antCount)
        return suspendCoroutine { sendMessages(commands, it) }
    }

    /** 查询频段 */
    suspend fun getFrequencyRegion(): FrequencyParam {
        return suspendCoroutine { sendMessages(listOf(commandFactory.queryFrequencyRegion()), it) }
    }

    /** 设置频段 */
    suspend fun setFrequencyRegion(regionParam: FrequencyParam): CommandResult {
        // The custom flag chooses which field is used. If the chosen field is null, the call fails
        // without sending anything.
        return if (regionParam.custom) {
            regionParam.customFreq?.let {
                setFrequencyChannels(it)
            } ?: CommandResult.failure("参数不能为空")
        } else {
            regionParam.regionBand?.let {
                setFrequencyRange(it)
            } ?: CommandResult.failure("参数不能为空")
        }
    }

    /** 设置预设频段 */
    suspend fun setFrequencyRange(region: RegionBand): CommandResult {
        return suspendCoroutine {
            // The region byte and the start and end indexes go into one command.
            sendMessages(listOf(commandFactory.setRegion(
                region.region.region,
                region.freqStartIndex,
                region.freqEndIndex
            )), it)
        }
    }

    /** 设置自定义频点 */
    suspend fun setFrequencyChannels(region: CustomFrequency): CommandResult {
        return suspendCoroutine {
            // Interval and quantity are cut to one byte with toByte(), which keeps the low 8 bits,
            // so 300 becomes 44.
            sendMessages(listOf(commandFactory.setCustomFrequency(
                region.freqInterval.toByte(),
                region.freqQuantity.toByte(),
                region.startFreq
            )), it)
        }
    }

    suspend fun getGpio(): TagFocusParam {
        // A single query; processMessage builds its TagFocusParam from two data bytes.
        return suspendCoroutine { sendMessages(listOf(commandFactory.queryGpio()), it) }
    }

    suspend fun setGpio(param: GpioParam): CommandResult {
        return suspendCoroutine {
            // The pin number is cut to one byte before it is sent.
            sendMessages(listOf(commandFactory.setGpio(
                param.gpioPin.number.toByte(),
                param.high
            )), it)
        }
    }

    suspend fun getFirmwareVersion(): IntPairParam {
        // A single query whose result resumes the caller.
        return suspendCoroutine { sendMessages(listOf(commandFactory.queryVersion()), it) }
    }

    suspend fun getFastTid(): ValueResult<Byte> {
        // A single query; its processMessage result carries the first data byte.
        return suspendCoroutine { sendMessages(listOf(commandFactory.queryFastTid()), it) }
    }

    /**
     * 发送一轮实时盘存命令，不等待结果
     */
    fun sendRealtimeInventory() {
        // One realtime command is sent with a null callback, so no result reaches the caller.
        sendMessages(mutableListOf<AntennaCommand>().apply {
            add(commandFactory.realtimeInventory(1))
        }, null)
    }

    suspend fun getAccessEpcMatch(): LockParam {
        // A single query; processMessage fills epc only when the reply reports a match.
        return suspendCoroutine { sendMessages(listOf(commandFactory.queryAccessEpcMatch()), it) }
    }

    suspend fun selectTagByEpc(epc: String?): CommandResult {
        return suspendCoroutine {
            // A null epc is converted as an empty string rather than failing.
            sendMessages(listOf(commandFactory.selectEpc(HexConverter.hexToBytes(epc ?: ""))), it)
        }
    }

    suspend fun clearSelectedTag(): CommandResult {
        // A single command whose result resumes the caller.
        return suspendCoroutine { sendMessages(listOf(commandFactory.clearSelect()), it) }
    }

    /** 设置盘存标记 */
    fun setInventoryTag(tag: Int): CommandResult {
        // The tag is stored on the manager directly, whether or not a task is running, and success
        // is always returned.
        inventoryManager.finishTag = tag
        return CommandResult()
    }

    /** 盘存任务是否在运行 */
    fun isInventoryRunning(): Boolean {
        return inventoryManager.isRunning
    }

    /** 获取当前任务的输出功率 */
    fun getInventoryPower(): Int? {
        // Returns null when the manager has no task or the task has no power set.
        return inventoryManager.task?.power
    }

}
