/*
 * Command result holding a nullable minimum and a nullable maximum int.
 */
package inventory

import reader.CommandResult

class IntPairParam : CommandResult() {
    var minValue: Int? = null
    var maxValue: Int? = null
}
