/*
 * Pairs a possibly null EpcTag with a down flag and a command result.
 */
package inventory

import reader.CommandResult

class LabelState(
    var label: EpcTag?,
    var down: Boolean,
    var result: CommandResult = CommandResult(),
)
