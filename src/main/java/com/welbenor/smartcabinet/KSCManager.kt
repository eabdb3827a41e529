package com.welbenor.smartcabinet

import sdk.ReaderSdk
import com.welbenor.smartcabinet.base.KSCConsumer
import com.welbenor.smartcabinet.bean.external.FrequencyResult
import com.welbenor.smartcabinet.bean.external.LockResult
import com.welbenor.smartcabinet.bean.external.PowerResult
import com.welbenor.smartcabinet.bean.external.Result
import com.welbenor.smartcabinet.bean.external.THResult
import com.welbenor.smartcabinet.listener.external.ILockListener
import com.welbenor.smartcabinet.listener.external.IReaderListener
import com.welbenor.smartcabinet.listener.external.ITHSensorListener

/**
 * fileName: KSCManager
 */
object KSCManager {
    fun init(readerListener: IReaderListener?, lockListener: ILockListener?, thSensorListener: ITHSensorListener): Result{
        return  ReaderSdk.init(readerListener,lockListener,thSensorListener)
    }

    fun close(){
        return  ReaderSdk.close()
    }

    fun getLockStatus(consumer: KSCConsumer<LockResult>){
        ReaderSdk.getLockStatus(consumer)
    }

    fun openLock(consumer: KSCConsumer<Result>){
        ReaderSdk.openLock(consumer)
    }

    fun getReaderPower(consumer: KSCConsumer<PowerResult>){
        ReaderSdk.getReaderPower(consumer)
    }

    fun setReaderPower(inventoryPower: Int, inStockPower: Int, consumer: KSCConsumer<Result>){
        ReaderSdk.setReaderPower(inventoryPower,inStockPower,consumer)
    }

    fun startInventory(
        minTimeInMills: Long?,
        singleAntMinTimeInMills: Long? = null,
        loopTimes: Int = 1 ): Result{
        return  ReaderSdk.startInventory(minTimeInMills,singleAntMinTimeInMills,loopTimes)
    }

    fun startInStock(
        minTimeInMills: Long?,
        singleAntMinTimeInMills: Long? = null,
        loopTimes: Int = 1 ): Result{
        return  ReaderSdk.startInStock(minTimeInMills,singleAntMinTimeInMills,loopTimes)
    }

    fun forceResetInventoryFlag(){
        ReaderSdk.forceResetInventoryFlag()
    }

    fun getTHData(consumer: KSCConsumer<THResult>){
        ReaderSdk.getTHData(consumer)
    }

    fun getFrequencyRegion(consumer: KSCConsumer<FrequencyResult>){
        ReaderSdk.getFrequencyRegion(consumer)
    }

}
