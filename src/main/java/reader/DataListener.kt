package reader

interface DataListener {
    /**
     * 发送串口数据时的回调
     * @param send 发送的数据
     */
    fun onSend(type: ReaderType, send: ByteArray?)


    /**
     * 读取串口数据时的回调
     * @param read 接收的数据
     */
    fun onRead(type: ReaderType, read: ByteArray?)
}
