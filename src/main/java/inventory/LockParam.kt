package inventory

import reader.CommandResult

class LockParam(var lock: Boolean): CommandResult() {
    var message2: String? = null
}
