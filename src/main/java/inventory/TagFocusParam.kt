/*
 * A CommandResult holding two GPIO level flags, both false by default.
 */
package inventory

import reader.CommandResult

class TagFocusParam : CommandResult() {
    var gpio1High: Boolean = false

    var gpio2High: Boolean = false
}
