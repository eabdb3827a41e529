/*
 * Facade object that forwards every call straight to ReaderSdk. init connects the reader, lock and
 * TH sensor with their listeners and returns a Result directly, as do the two inventory starters.
 * The lock, power, sensor and frequency queries and setReaderPower hand their outcome to a
 * KSCConsumer callback instead. close and forceResetInventoryFlag return nothing.
 */
package com.welbenor.smartcabinet

import app.cabinet.ReaderSdk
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
        return  ReaderSdk.connectAll(readerListener,lockListener,thSensorListener)
    }

    fun close(){
        return  ReaderSdk.disconnectAll()
    }

    fun getLockStatus(consumer: KSCConsumer<LockResult>){
        ReaderSdk.queryLockStatus(consumer)
    }

    fun openLock(consumer: KSCConsumer<Result>){
        ReaderSdk.openLock(consumer)
    }

    fun getReaderPower(consumer: KSCConsumer<PowerResult>){
        ReaderSdk.queryReaderPower(consumer)
    }

    fun setReaderPower(inventoryPower: Int, inStockPower: Int, consumer: KSCConsumer<Result>){
        ReaderSdk.setReaderPower(inventoryPower,inStockPower,consumer)
    }

    /**
     * Runs multi-antenna inventory loops, while startInStock below runs single-antenna loops with
     * the same parameters. By default one loop runs and no per-antenna minimum time is passed.
     */
    fun startInventory(
        minTimeInMills: Long?,
        singleAntMinTimeInMills: Long? = null,
        loopTimes: Int = 1 ): Result{
        return  ReaderSdk.multiAntInventoryLoops(minTimeInMills,singleAntMinTimeInMills,loopTimes)
    }

    fun startInStock(
        minTimeInMills: Long?,
        singleAntMinTimeInMills: Long? = null,
        loopTimes: Int = 1 ): Result{
        return  ReaderSdk.singleAntInventoryLoops(minTimeInMills,singleAntMinTimeInMills,loopTimes)
    }

    /**
     * Despite its name, this stops the inventory in the SDK rather than changing any flag in this
     * object.
     */
    fun forceResetInventoryFlag(){
        ReaderSdk.stopInventory()
    }

    fun getTHData(consumer: KSCConsumer<THResult>){
        ReaderSdk.queryThSensor(consumer)
    }

    fun getFrequencyRegion(consumer: KSCConsumer<FrequencyResult>){
        ReaderSdk.queryFrequency(consumer)
    }

}
