/*
 * Defines the base for one device command: its address, command byte, response expectations and
 * timing fields. The subclass supplies encoding and a description. matches and equals decide
 * whether a response belongs to a command. Both accept extra addresses and command bytes listed in
 * the two tolerance sets, and both skip the address check when checkAddress is false.
 */
package reader

abstract class ReaderMessage(type: ReaderType) {
    var readerType: ReaderType = type

    var deviceType: Int = 0
    /**
     * -1 serves as the initial address and command byte until a subclass or caller sets them.
     */
    var address: Byte = -1
    var cmd: Byte = -1

    var noResponse = false
    var noResponseDefaultSuccessDelay = 500L
    var checkAddress = true
    var timeoutInMills = 1500L
    var isCmdNotTimeoutButResponseNeedRepeatCall = false
    var msgOriginArySize = 0
    var execCode = CommandResult.CODE_SUCCESS
    /**
     * Extra command bytes and addresses that still count as a match for this message.
     */
    var backOtherCmds = HashSet<Byte>()
    var backOtherAddr = HashSet<Byte>()
    var flagged = false


    abstract fun encode(): ByteArray
    abstract fun describe(): String
    /**
     * With address 5 and backOtherAddr {7}, matches(7, cmd) is true and matches(6, cmd) is false.
     * With checkAddress false, any address passes and only the command is checked.
     */
    fun matches(address: Byte, command: Byte): Boolean {
        if (this.checkAddress && this.address != address) {
            if (address !in this.backOtherAddr) {
                return false
            }
        }
        if (this.cmd != command) {
            if (command !in this.backOtherCmds) {
                return false
            }
        }
        return true
    }

    /**
     * Messages must share their runtime class and deviceType. The address and command tests use
     * this side's checkAddress and tolerance sets, so swapping the operands can change the
     * outcome.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val otherReaderMessage = other as ReaderMessage
        if (deviceType != otherReaderMessage.deviceType) {
            return false
        }
        if (this.checkAddress && this.address != otherReaderMessage.address) {
            if (otherReaderMessage.address !in this.backOtherAddr) {
                return false
            }
        }
        if (this.cmd != otherReaderMessage.cmd) {
            if (otherReaderMessage.cmd !in this.backOtherCmds) {
                return false
            }
        }
        return true
    }

    /**
     * With deviceType 0, cmd 3, address 1 and checkAddress true, the hash is 31*(31*0+3)+1 = 94.
     * The tolerance sets are not included.
     */
    override fun hashCode(): Int {
        var result = deviceType
        result = 31 * result + cmd.toInt()
        if (this.checkAddress) {
            result = 31 * result + address.toInt()
        }
        return result
    }

    override fun toString(): String {
        return "ReaderMessage(" +
                "deviceType=$deviceType, " +
                "address=$address, " +
                "cmd=$cmd, " +
                "noResponse=$noResponse, " +
                "noResponseDefaultSuccessDelay=$noResponseDefaultSuccessDelay, " +
                "checkAddress=$checkAddress, " +
                "timeoutInMills=$timeoutInMills, " +
                "isCmdNotTimeoutButResponseNeedRepeatCall=$isCmdNotTimeoutButResponseNeedRepeatCall, " +
                "msgOriginArySize=$msgOriginArySize, " +
                "execCode=$execCode, " +
                "backOtherCmds=$backOtherCmds, " +
                "backOtherAddr=$backOtherAddr" +
                ")"
    }
}
