/*
 * Command result holding a nullable array of power values.
 */
package inventory

import reader.CommandResult

class PowerParam : CommandResult() {
    var powers: IntArray? = null
    override fun toString(): String {
        return "PowerParam(powers=" + powers.contentToString() + ')'
    }
}
