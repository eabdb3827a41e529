/*
 * A CommandResult carrying a constructor-set matched flag and an optional EPC string.
 */
package inventory

import reader.CommandResult

class LockParam(var matched: Boolean): CommandResult() {
    var epc: String? = null
}
