/*
 * Command result carrying a single int value, 0 by default.
 */
package inventory

import reader.CommandResult

class IntValueParam : CommandResult() {
    var value: Int = 0
}
