package listener

import inventory.EpcTag

interface CommandCallback {
    /**
     * 当执行阅读器命令时对回调的响应
     * @param param 包含来自RFID阅读器的命令响应数据的EpcTag对象
     * 提供有关命令执行结果和状态的详细信息
     */
    fun onCommand(param: EpcTag)

    /**
     * 命令列表执行的回调接口
     * @param list 来自执行命令的EpcTag对象的集合，每个对象包含单个命令的响应数据
     * @param timeoutCommandCount 超时的命令数量
     */
    fun onCommandList(list: Collection<EpcTag>, timeoutCommandCount: Int)
}
