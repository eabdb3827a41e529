package inventory

import reader.CommandResult

class TagFocusParam : CommandResult() {
    var tagFocusEnabled: Boolean = false

    // 读取标签数据
    var readTagEnabled: Boolean = false
}
