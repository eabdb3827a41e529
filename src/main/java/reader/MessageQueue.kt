/*
 * Tracks one batch of outgoing messages and collects a result as each one completes. Incoming
 * messages are matched against pending ones with ReaderMessage.equals, and completing removes one
 * match. completeMessage reports true once nothing is left pending.
 */
package reader

class MessageQueue<T : ReaderMessage>(messageList: List<T>) {
    var messages = mutableListOf<T>()
    var results = mutableListOf<CommandResult>()
    /**
     * Address and cmd come from the last message in the batch, so an empty list throws
     * NoSuchElementException.
     */
    var address = messageList.last().address
    var cmd = messageList.last().cmd

    fun addMessages(list: List<T>) {
        messages.addAll(list)
    }

    fun addMessage(message: T) {
        messages.add(message)
    }

    fun peekMessage(): T? {
        return messages.firstOrNull()
    }

    /**
     * Compares only the oldest pending message. On a match, which may succeed through its
     * tolerated addresses, the incoming address is written onto that pending message.
     */
    fun matchFirst(message: T): Boolean {
        val first = messages.firstOrNull()
        if (first == null) {
            return false
        }
        val compareResult = first == message
        if (compareResult) {
            first.address = message.address
        }
        return compareResult
    }

    /**
     * A null result is not recorded. remove() drops the first pending message equal to the given
     * one, and the return value is true once no messages are pending.
     */
    fun completeMessage(message: T, result: CommandResult? = null): Boolean {
        addResult(result)
        messages.remove(message)
        return messages.isEmpty()
    }

    /**
     * Returns the first pending message equal to the given one, or null.
     */
    fun findMessage(message: T, result: CommandResult?): T? {
        return messages.firstOrNull { it == message }
    }

    fun addResult(result: CommandResult?) {
        if (result != null) {
            results.add(result)
        }
    }

    fun clear() {
        messages.clear()
    }

    init {
        addMessages(messageList)
    }
}
