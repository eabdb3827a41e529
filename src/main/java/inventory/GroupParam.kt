/*
 * Holds the selected antenna group, GROUP_1 by default, as a CommandResult.
 */
package inventory

import model.GroupSelect
import reader.CommandResult

class GroupParam : CommandResult() {
    var group: GroupSelect = GroupSelect.GROUP_1
}
