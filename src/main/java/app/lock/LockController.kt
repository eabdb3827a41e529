/*
 * Holds the lock's connected flag and listeners in a single lazily created instance. Every lock
 * operation is carried out by ReaderController. connect therefore succeeds only while the reader
 * reports connected, and it then notifies the lock listener. openLock is passed on without looking
 * at the flag, while queryLockState consults it only when checkConnect is true.
 */
package app.lock

import app.reader.ReaderController
import com.welbenor.smartcabinet.base.KSCConsumer
import com.welbenor.smartcabinet.bean.external.LockResult
import com.welbenor.smartcabinet.bean.external.Result
import com.welbenor.smartcabinet.listener.external.ILockListener
import log.Logger

/**
 * 门锁控制：门锁接在读写器的 GPIO 上，开锁和查询锁状态都经 [ReaderController] 完成
 */
class LockController private constructor() {
    companion object {
        /**
         * SYNCHRONIZED means the first caller on any thread creates the one instance and all later
         * callers share it.
         */
        val instance: LockController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LockController() }
    }

    var lockListener: ILockListener? = null
    var logListener: Logger? = null
    private var connected = false

    /**
     * 连接：读写器已连接时门锁可用
     */
    fun connect(listener: ILockListener?, logger: Logger?): Result {
        // Listener and logger are stored before the reader check, so they stay set even when
        // connect returns not-connected.
        lockListener = listener
        logListener = logger
        if (!ReaderController.instance.isConnected) {
            return Result(Result.RESULT_CODE_DEVICE_NOT_CONNECTED, "读写器未连接")
        }
        connected = true
        logListener?.info("门锁连接成功")
        lockListener?.onLockConnected()
        return Result()
    }

    fun disconnect() {
        connected = false
        // The listener is told before it is cleared; after this no lock callback fires until
        // connect runs again.
        lockListener?.onLockDisConnected("关闭连接")
        lockListener = null
        logListener = null
    }

    fun openLock(consumer: KSCConsumer<Result>) {
        ReaderController.instance.openLock(consumer)
    }

    /**
     * 查询锁状态
     * @param checkConnect 为 true 时门锁未连接直接返回 10001
     */
    fun queryLockState(checkConnect: Boolean, consumer: KSCConsumer<LockResult>) {
        // With checkConnect false the reader is asked even if connect never succeeded.
        if (checkConnect && !connected) {
            consumer.accept(LockResult().apply {
                resultCode = Result.RESULT_CODE_DEVICE_NOT_CONNECTED
                msg = "设备未连接"
            })
            return
        }
        ReaderController.instance.queryLockStatus(consumer)
    }
}
