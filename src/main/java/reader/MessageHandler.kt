/*
 * Lets an executor hand parsing and result shaping back to the reader it serves.
 */
package reader

interface MessageHandler<T : ReaderMessage> {

    /**
     * @param message 收到的一条指令
     */
    fun onMessage(message: T)

    fun processMessage(message: T, findMessage: T?, result: CommandResult): CommandResult
    fun processWrapper(wrapper: MessageQueue<T>): CommandResult

    fun parseResponse(receive: ByteArray?): List<T>?
}
