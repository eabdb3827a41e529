package protocol

import com.welbenor.smartcabinet.base.KSCConsumer
import com.welbenor.smartcabinet.bean.external.Result

/**
 * 等待设备回复的请求：命令码及接收结果的消费者
 */
class CommandRequest<T : Result>(val command: Int, val consumer: KSCConsumer<T>)
