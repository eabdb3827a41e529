/*
 * Single entry point over three device controllers: the RFID reader, the lock board and the
 * temperature/humidity sensor. Connection runs all three controllers and merges their outcomes
 * into one Result. Lock, power, frequency and sensor queries forward a KSCConsumer callback to the
 * matching controller. Every inventory variant funnels into inventoryWithAnts, which returns the
 * reader's Result directly. The loop variants first write their extra timing and loop count into
 * CabinetConfig, where the values stay until another loop call replaces them.
 */
package app.cabinet

import app.lock.LockController
import app.reader.ReaderController
import sensor.THSensorController
import com.welbenor.smartcabinet.base.KSCConsumer
import com.welbenor.smartcabinet.bean.external.FrequencyResult
import com.welbenor.smartcabinet.bean.external.LockResult
import com.welbenor.smartcabinet.bean.external.PowerResult
import com.welbenor.smartcabinet.bean.external.Result
import com.welbenor.smartcabinet.bean.external.THResult
import com.welbenor.smartcabinet.listener.external.ILockListener
import com.welbenor.smartcabinet.listener.external.IReaderListener
import com.welbenor.smartcabinet.listener.external.ITHSensorListener
import log.Logger

object ReaderSdk {
    /**
     * Same as connectAllWithLog with no logger.
     */
    fun connectAll(readerListener: IReaderListener?, lockListener: ILockListener?, thSensorListener: ITHSensorListener): Result {
        return connectAllWithLog(readerListener, lockListener, thSensorListener, null)
    }

    fun connectAllWithLog(
        readerListener: IReaderListener?,
        lockListener: ILockListener?,
        thSensorListener: ITHSensorListener,
        logListener: Logger?
    ): Result {
        // All three connects run even if an earlier one fails, so the message can report several
        // failures at once.
        val rd = ReaderController.instance.connect(readerListener, logListener)
        val lk = LockController.instance.connect(lockListener, logListener)
        val th = THSensorController.getInstance().connectWithLog(thSensorListener, logListener)
        return if (rd.isSuccess && lk.isSuccess && th.isSuccess) {
            // Success only when all three report success.
            Result()
        } else {
            // Each failure adds its message plus two spaces; with reader and sensor failing, msg
            // holds both entries in that order, and trim drops the trailing spaces.
            val sb = StringBuilder()
            if (!rd.isSuccess) sb.append("读写器连接失败：${rd.msg}  ")
            if (!lk.isSuccess) sb.append("锁控板连接失败：${lk.msg}  ")
            if (!th.isSuccess) sb.append("温湿度连接失败：${th.msg}  ")
            Result().apply {
                // Any failure, on one device or several, maps to this single result code.
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = sb.toString().trim()
            }
        }
    }

    /**
     * Disconnects in the same order as connectAllWithLog connects and returns nothing, so failures
     * are not reported here.
     */
    fun disconnectAll() {
        ReaderController.instance.disconnect()
        LockController.instance.disconnect()
        THSensorController.getInstance().disconnect()
    }

    /**
     * 开锁
     */
    fun openLock(consumer: KSCConsumer<Result>) {
        LockController.instance.openLock(consumer)
    }

    /**
     * 查询锁状态
     */
    fun queryLockStatus(consumer: KSCConsumer<LockResult>) {
        LockController.instance.queryLockState(false, consumer)
    }

    /**
     * 查询读写器功率
     */
    fun queryReaderPower(consumer: KSCConsumer<PowerResult>) {
        ReaderController.instance.queryPower(consumer)
    }

    /**
     * 设置读写器功率
     * @param inventoryPower 盘点功率
     * @param inStockPower 入库功率
     */
    fun setReaderPower(inventoryPower: Int, inStockPower: Int, consumer: KSCConsumer<Result>) {
        ReaderController.instance.setPower(inventoryPower, inStockPower, consumer)
    }


    /**
     * 多天线盘点
     * @param minTimeInMills 盘点时间（毫秒）
     * @return Result 盘点结果
     */
    fun multiAntInventoryLoops(minTimeInMills: Long?,singleAntMinTimeInMills: Long? = null,loopTimes: Int = 1): Result {
        // These writes go to shared CabinetConfig state and are not reset afterwards, so the
        // non-loop variants run with whatever the last loop call stored.
        CabinetConfig.endTime = singleAntMinTimeInMills
        CabinetConfig.inventoryMode = loopTimes
        // Loop runs use inventory type 1.
        return multiAntInventoryByType(minTimeInMills,1)
    }
    fun multiAntInventory(minTimeInMills: Long?): Result {
        // Uses type 2, whereas singleAntInventory uses type 1.
        return multiAntInventoryByType(minTimeInMills,2)
    }
    fun multiAntInventoryByType(minTimeInMills: Long?,inventoryType: Int): Result {
        // Fixed list of eight antennas, 0x01 to 0x08; CabinetConfig.antennas is not consulted.
        return inventoryWithAnts(minTimeInMills,inventoryType,listOf(0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08))
    }

    /**
     * 单天线盘点
     * @param minTimeInMills 盘点时间（毫秒）
     * @return Result 盘点结果
     */
    fun singleAntInventoryLoops(minTimeInMills: Long?,singleAntMinTimeInMills: Long? = null,loopTimes: Int = 1): Result {
        CabinetConfig.endTime = singleAntMinTimeInMills
        CabinetConfig.inventoryMode = loopTimes
        return singleAntInventoryByType(minTimeInMills,1)
    }
    fun singleAntInventory(minTimeInMills: Long?): Result {
        // Same as singleAntInventoryLoops with type 1 but without touching CabinetConfig.
        return singleAntInventoryByType(minTimeInMills,1)
    }
    fun singleAntInventoryByType(minTimeInMills: Long?,inventoryType: Int): Result {
        // Single-antenna inventory always targets antenna number 0x10.
        return inventoryWithAnts(minTimeInMills,inventoryType,listOf(0x10))
    }
    /**
     * 指定天线盘点
     * @param minTimeInMills 盘点时间（毫秒）
     * @param inventoryType 盘点方式
     * @param antList 天线
     * @return Result 盘点结果
     */
    fun inventoryWithAnts(minTimeInMills: Long?,inventoryType: Int,antList: List<Int>): Result {
        // Every inventory entry point ends here; the result is whatever runInventory returns.
        return ReaderController.instance.runInventory(minTimeInMills,inventoryType,antList)
    }




    /**
     * 终止盘点
     */
    fun stopInventory() {
        ReaderController.instance.finishInventory()
    }

    /**
     * 获取温湿度
     */
    fun queryThSensor(consumer: KSCConsumer<THResult>) {
        THSensorController.getInstance().requestTemperature(false, consumer)
    }

    fun queryFrequency(consumer: KSCConsumer<FrequencyResult>) {
        ReaderController.instance.queryFrequency(consumer)
    }

    fun setReaderMode(consumer: KSCConsumer<Result>) {
        // Always passes 0x04; the caller cannot choose the value.
        ReaderController.instance.setFrequency(0x04, consumer)
    }
}
