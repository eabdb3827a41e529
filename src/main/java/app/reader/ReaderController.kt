/*
 * A single shared controller drives a UHF RFID reader over a serial port, sized to the configured
 * antenna count, and serves connection, door lock, power, frequency and inventory requests. Every
 * query or set method first checks that the reader is connected and not already running an
 * inventory; a failed check is reported to the caller's consumer right away. Otherwise the reader
 * call runs in a new coroutine on Dispatchers.IO, and the consumer is called from that background
 * thread. Inventory stores its type, time and antennas in CabinetConfig, then reads them back to
 * pick a realtime or custom run, and tags flow to readerListener. connect must run first, since it
 * sets both listeners and the reader's log callback; disconnect clears them.
 */
package app.reader

import command.UhfReader
import com.welbenor.smartcabinet.base.KSCConsumer
import com.welbenor.smartcabinet.bean.external.FrequencyResult
import com.welbenor.smartcabinet.bean.external.LabelSimpleBean
import com.welbenor.smartcabinet.bean.external.LockResult
import com.welbenor.smartcabinet.bean.external.PowerResult
import com.welbenor.smartcabinet.bean.external.Result
import com.welbenor.smartcabinet.listener.external.IReaderListener
import app.cabinet.CabinetConfig
import inventory.EpcTag
import inventory.FrequencyParam
import inventory.GpioParam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listener.CommandCallback
import log.Logger
import model.AntCount
import model.GpioPin

class ReaderController private constructor() {
    companion object {
        /**
         * SYNCHRONIZED makes sure only one controller is built, even when several threads reach
         * instance together. The reader field is created at that moment, so
         * CabinetConfig.antennaCount must already hold its final value.
         */
        private val instanceLazy: Lazy<ReaderController> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ReaderController() }
        val instance: ReaderController by instanceLazy
    }

    /**
     * Asks the reader each time it is read, so it reflects the live serial state rather than a
     * cached flag.
     */
    val isConnected: Boolean
        get() = reader.isConnected()

    var readerListener: IReaderListener? = null
    var logListener: Logger? = null
    /**
     * Any count other than 4 or 8 falls to ANT_16, for example 12 or 0.
     */
    private val reader: UhfReader = UhfReader(
        when (CabinetConfig.antennaCount) {
            4 -> AntCount.ANT_4
            8 -> AntCount.ANT_8
            else -> AntCount.ANT_16
        }
    )

    /**
     * 连接
     */
    @JvmOverloads
    fun connect(listener: IReaderListener?, logListener: Logger? = null): Result {
        // The listeners are stored before the parameters are checked, so they stay set even when
        // no connection is attempted.
        readerListener = listener
        this.logListener = logListener
        val port = CabinetConfig.readerPort
        val baudRate = CabinetConfig.readerBaudRate
        // A null or blank port, or a baud rate of 0 or less, returns a not-connected result
        // without touching the serial port.
        return if (port.isNullOrBlank() || baudRate <= 0) {
            Result().apply {
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = "连接参数不正确  $port $baudRate"
            }
        } else {
            logListener?.info("开始连接 $port  $baudRate")
            val connectResult = reader.connectSerialPort(port, baudRate)
            // The log callback is attached after the connection attempt, whether or not it
            // succeeded.
            reader.setLogListenerAndPropagate(LogCallback(logListener))
            if (connectResult.isSuccess()) {
                // Only a successful connection notifies the listener; a failure is converted by
                // Result.fromRaw and returned silently.
                readerListener?.onReaderConnected()
                Result()
            } else {
                Result.fromRaw(connectResult)
            }
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        reader.disconnect()
        // The listener is notified before it is cleared, so the one registered at connect gets the
        // disconnect event; after this no tag or connection events are delivered.
        readerListener?.onReaderDisConnected("关闭连接")
        readerListener = null
        logListener = null
    }

    /**
     * 查询门锁状态
     */
    fun queryLockStatus(readResult: KSCConsumer<LockResult>) {
        if (!isConnected) {
            readResult.accept(LockResult().apply {
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = "设备未连接"
            })
            return
        }
        if (reader.isInventoryRunning()) {
            readResult.accept(LockResult().apply {
                resultCode = Result.RESULT_CODE_DURING_INVENTORY
                msg = "正在盘存数据"
            })
            return
        }
        // The scope is not kept, so this query cannot be cancelled once launched.
        CoroutineScope(Dispatchers.IO).launch {
            val readerStatus = reader.getGpio()
            readResult.accept(LockResult().apply {
                resultCode = readerStatus.code
                msg = readerStatus.message ?: ""
                // open is only written on success, so a failed read keeps the default of
                // LockResult.
                if(readerStatus.isSuccess()){
                    // lockMode 2 reads GPIO2 and any other mode reads GPIO1; when isHighWhileOpen
                    // is false the level is inverted, e.g. gpio1High true with lockMode 1 gives
                    // open false.
                    open = if(CabinetConfig.lockConfig.isHighWhileOpen){
                        if(CabinetConfig.lockMode == 2) readerStatus.gpio2High else readerStatus.gpio1High
                    }else{
                        if(CabinetConfig.lockMode == 2) !readerStatus.gpio2High else !readerStatus.gpio1High
                    }
                }
            })
        }
    }

    // 开门任务所在的作用域，再次开门时取消上一次
    private var scope: CoroutineScope? = null

    /**
     * 打开门锁
     */
    fun openLock(writeResult: KSCConsumer<Result>) {
        if (!isConnected) {
            writeResult.accept(Result().apply {
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = "设备未连接"
            })
            return
        }
        if (reader.isInventoryRunning()) {
            writeResult.accept(Result().apply {
                resultCode = Result.RESULT_CODE_DURING_INVENTORY
                msg = "正在盘存数据"
            })
            return
        }
        // If the earlier job is still waiting in delay, cancelling it stops it there, so neither
        // its reset write nor its consumer callback runs; this call's own reset restores the level
        // instead.
        scope?.cancel()
        scope = CoroutineScope(Dispatchers.IO)
        scope?.launch {
            val openResult = reader.setGpio(GpioParam().apply {
                high = CabinetConfig.lockConfig.isHighToOpen
                // gpioNumber 4 selects GPIO4; every other value selects GPIO3.
                gpioPin = if (CabinetConfig.gpioNumber == 4) GpioPin.GPIO4 else GpioPin.GPIO3
            })
            if (openResult.isSuccess()) {
                logListener?.info("开门成功，${CabinetConfig.resetDelay}ms后复位电平")
                // The lock gets a pulse: drive the open level, wait resetDelay milliseconds, then
                // write the opposite level.
                delay(CabinetConfig.resetDelay)
                val resetResult = reader.setGpio(GpioParam().apply {
                    high = !CabinetConfig.lockConfig.isHighToOpen
                    gpioPin = if (CabinetConfig.gpioNumber == 4) GpioPin.GPIO4 else GpioPin.GPIO3
                })
                if (resetResult.isSuccess()) {
                    logListener?.info("门锁电平复位成功")
                } else {
                    logListener?.info("门锁电平复位失败 ${resetResult.getSummary()}")
                }
            } else {
                logListener?.info("开门失败，${openResult.getSummary()}")
            }
            // The caller only sees the outcome of the open write; a failed reset is written to the
            // log and nowhere else.
            writeResult.accept(Result.fromRaw(openResult))
        }
    }

    /**
     * 查询功率
     */
    fun queryPower(consumer: KSCConsumer<PowerResult>) {
        if (!isConnected) {
            consumer.accept(PowerResult().apply {
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = "设备未连接"
            })
            return
        }
        if (reader.isInventoryRunning()) {
            consumer.accept(PowerResult().apply {
                resultCode = Result.RESULT_CODE_DURING_INVENTORY
                msg = "正在盘存数据"
            })
            return
        }
        logListener?.infoPrint("开始获取功率")
        CoroutineScope(Dispatchers.IO).launch {
            val antennaParam = reader.getOutputPower()
            logListener?.infoPrint("解析功率获取结果")
            consumer.accept(PowerResult().apply {
                resultCode = antennaParam.code
                msg = antennaParam.message ?: ""
                if (antennaParam.isSuccess()) {
                    // The first power is reported as inventory power and the last as in-stock
                    // power. A null or empty list gives 0 for both. After setPower these are
                    // antenna 1 and antenna 16.
                    inventoryPower = antennaParam.powers?.firstOrNull() ?: 0
                    inStockPower = antennaParam.powers?.lastOrNull() ?: 0
                }
            })
        }
    }

    /**
     * 设置功率
     */
    fun setPower(inventoryPower: Int, inStockPower: Int, consumer: KSCConsumer<Result>) {
        if (!isConnected) {
            consumer.accept(PowerResult().apply {
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = "设备未连接"
            })
            return
        }
        if (reader.isInventoryRunning()) {
            consumer.accept(PowerResult().apply {
                resultCode = Result.RESULT_CODE_DURING_INVENTORY
                msg = "正在盘存数据"
            })
            return
        }
        // Both ends are inclusive: 0 and 33 pass, while 34 or -1 are rejected before anything is
        // sent.
        if(inventoryPower !in 0..33) {
            consumer.accept(PowerResult().apply {
                resultCode = Result.RESULT_CODE_PARAMS_ILLEGAL
                msg = "盘存功率设置无效"
            })
            return
        }
        if(inStockPower !in 0..33) {
            consumer.accept(PowerResult().apply {
                resultCode = Result.RESULT_CODE_PARAMS_ILLEGAL
                msg = "入库功率设置无效"
            })
            return
        }
        logListener?.infoPrint("开始设置功率 inventoryPower=$inventoryPower  inStockPower=$inStockPower")
        CoroutineScope(Dispatchers.IO).launch {
            // Indices 0 to 14 (antennas 1 to 15) get inventoryPower and index 15 gets
            // inStockPower; setPower(30, 20) sends fifteen 30s followed by one 20.
            val success = reader.setPowerPerAntenna(IntArray(16){ if(it < 15) inventoryPower else inStockPower })
            logListener?.infoPrint("解析设置结果, success=${success.getSummary()}")
            consumer.accept(Result.fromRaw(success))
        }
    }

    /**
     * 盘存
     */
    fun inventory(time: Long?): Result = runInventory(time, 1, listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11))
    /**
     * 使用16号天线盘存
     */
    fun inventoryAnt16(time: Long?): Result = runInventory(time, 1, listOf(16))
    /**
     * 按指定盘存类型和天线盘存
     */
    fun runInventory(time: Long?, inventoryType: Int, antList: List<Int>): Result {
        if(!isConnected) {
            return Result().apply {
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = "设备未连接"
            }
        }
        if (reader.isInventoryRunning()) {
            return Result().apply {
                resultCode = Result.RESULT_CODE_DURING_INVENTORY
                msg = "正在盘存数据"
            }
        }
        // These values go into shared config, which dispatchInventory reads back; endTime and
        // inventoryMode are taken from config as they already stand.
        CabinetConfig.inventoryType = inventoryType
        CabinetConfig.inventoryTime = time
        CabinetConfig.antennas = antList
        // startInventory returns a success result as soon as dispatch returns, even for an unknown
        // type that only logs a failure.
        return startInventory()
    }

    /**
     * 结束盘存
     */
    fun finishInventory(){
        // This is also called from onInventoryResult when a batch of tags arrives, before the
        // listener is told.
        reader.setInventoryTag(1)
    }

    /**
     * 查询频率
     */
    fun queryFrequency(consumer: KSCConsumer<FrequencyResult>){
        if (!isConnected) {
            consumer.accept(FrequencyResult().apply {
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = "设备未连接"
            })
            return
        }
        if (reader.isInventoryRunning()) {
            consumer.accept(FrequencyResult().apply {
                resultCode = Result.RESULT_CODE_DURING_INVENTORY
                msg = "正在盘存数据"
            })
            return
        }
        logListener?.infoPrint("开始获取频率")
        CoroutineScope(Dispatchers.IO).launch {
            val freq = reader.getFrequencyRegion()
            logListener?.infoPrint("解析频率获取结果")
            consumer.accept(FrequencyResult().apply {
                resultCode = freq.code
                msg = freq.message ?: ""
                if (freq.isSuccess()) {
                    // A custom band reports 4; otherwise the region's numeric value is used, and
                    // any null along the chain gives 0.
                    this.freq = if(freq.custom) 4 else freq.regionBand?.region?.region?.toInt() ?: 0
                }
            })
        }
    }

    /**
     * 设置频率
     */
    fun setFrequency(freq: Int?, consumer: KSCConsumer<Result>){
        if (!isConnected) {
            consumer.accept(Result().apply {
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = "设备未连接"
            })
            return
        }
        if (reader.isInventoryRunning()) {
            consumer.accept(Result().apply {
                resultCode = Result.RESULT_CODE_DURING_INVENTORY
                msg = "正在盘存数据"
            })
            return
        }
        // A null freq is not in the list and is rejected here, so the else branch of
        // CommandCoroutine is only reached with 4.
        if(freq !in listOf(1, 2, 3, 4)) {
            consumer.accept(Result().apply {
                resultCode = Result.RESULT_CODE_PARAMS_ILLEGAL
                msg = "频率参数不合法"
            })
            return
        }
        CoroutineScope(Dispatchers.IO).launch(block = CommandCoroutine(freq, this, consumer))
    }

    private fun startInventory(): Result{
        dispatchInventory()
        return Result()
    }

    private fun dispatchInventory() {
        // Type 1 starts a realtime run; type 2 starts a custom run, using the S1 variant when
        // filtering is enabled; any other type goes straight to onInventoryResult(null).
        if(CabinetConfig.inventoryType == 1){
            reader.startRealtimeInventory(
                antNumberList = CabinetConfig.antennas,
                inventoryMinTimeInMills = CabinetConfig.inventoryTime,
                singleAntMinTimeInMills = CabinetConfig.endTime,
                singAntRepeatTimes = CabinetConfig.inventoryMode,
                listener = object : CommandCallback {
                    override fun onCommandList(list: Collection<EpcTag>, timeoutCommandCount: Int) {
                        // timeoutCommandCount is ignored; only the tags are passed on.
                        onInventoryResult(list)
                    }
                    override fun onCommand(param: EpcTag) {
                        onSingleTag(param)
                    }
                }
            )
        }else if(CabinetConfig.inventoryType == 2) {
            val listener = object : CommandCallback {
                override fun onCommandList(list: Collection<EpcTag>, timeoutCommandCount: Int) {
                    onInventoryResult(list)
                }
                override fun onCommand(param: EpcTag) {
                    onSingleTag(param)
                }
            }
            if (CabinetConfig.isFilterEnabled) {
                reader.startCustomInventoryS1(
                    antNumberList = CabinetConfig.antennas,
                    inventoryMinTimeInMills = CabinetConfig.inventoryTime,
                    minABLoopTimes = CabinetConfig.inventoryMode,
                    singleAntMinTimeInMills = CabinetConfig.endTime,
                    listener = listener
                )
            } else {
                reader.startCustomInventory(
                    antNumberList = CabinetConfig.antennas,
                    inventoryMinTimeInMills = CabinetConfig.inventoryTime,
                    minABLoopTimes = CabinetConfig.inventoryMode,
                    singleAntMinTimeInMills = CabinetConfig.endTime,
                    listener = listener
                )
            }
        }else {
            onInventoryResult(null)
        }
    }

    /**
     * A null collection means no inventory was started, so it is only logged and readerListener
     * hears nothing. A non-null collection, even an empty one, ends the inventory and delivers
     * every tag's epc in order, keeping any duplicates.
     */
    private fun onInventoryResult(tags: Collection<EpcTag>? = null) {
        if (tags == null) {
            logListener?.let {
                it.info("盘存失败 - 盘存参数初始化错误 ${CabinetConfig.inventoryType} ${reader.antCount.count}")
            }
        } else {
            finishInventory()
            readerListener?.onInventoryDown(tags.map { LabelSimpleBean(it.epc) }.toMutableList())
        }
    }

    private fun onSingleTag(epcTag: EpcTag) {
        // Each tag is forwarded as soon as the reader reports it, ahead of the final list.
        readerListener?.onRfidRecognized(LabelSimpleBean(epcTag.epc))
    }

    /**
     * 设置频率的协程：1 FCC、2 ETSI、3 CHN、4 默认自定义频点
     */
    private class CommandCoroutine(
        private val freq: Int?,
        private val controller: ReaderController,
        private val consumer: KSCConsumer<Result>
    ) : suspend (CoroutineScope) -> Unit {
        /**
         * As a nested class it can reach the controller's private reader; codes 1 to 3 pick a
         * fixed region preset and anything else the default custom one.
         */
        override suspend fun invoke(scope: CoroutineScope) {
            val param = when (freq) {
                1 -> FrequencyParam.createFcc()
                2 -> FrequencyParam.createEtsi()
                3 -> FrequencyParam.createChn()
                else -> FrequencyParam.createCustomDefault()
            }
            val result = controller.reader.setFrequencyRegion(param)
            controller.logListener?.infoPrint("设置频率结果 ${result.getSummary()}")
            // The raw result is logged first and then converted for the caller, so the caller sees
            // the same outcome that appears in the log.
            consumer.accept(Result.fromRaw(result))
        }
    }
}
