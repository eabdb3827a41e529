package listener

import inventory.InventoryTask

/**
 * 盘点监听接口，用于接收盘点结果的回调
 * 实现此接口以处理RFID标签盘点后的数据
 */
interface InventoryListener {
    /**
     * 当完成一轮RFID标签盘点时调用
     * @param inventoryParam 包含盘点任务的所有结果数据
     */
    fun onInventory(inventoryParam: InventoryTask)
}
