package listener

import inventory.EpcTag

interface ExtendedCommandCallback {
    /**
     * 获取命令响应的回调接口
     * @param param 包含来自RFID阅读器的命令响应数据的EpcTag对象
     */
    fun onCommand(param: EpcTag)

    /**
     * 命令列表执行的回调接口
     * @param list 包含多个命令响应数据的EpcTag对象集合
     * @param timeoutCommandCount 超时命令的数量
     * @param inventoryTag 已盘存标签数量（可为null）
     * @param finishTag 完成状态标签（可为null）
     */
    fun onCommandList(list: Collection<EpcTag>, timeoutCommandCount: Int, inventoryTag: Int?, finishTag: Int?)
}
