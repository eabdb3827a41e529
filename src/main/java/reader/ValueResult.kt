/*
 * A command result whose payload is a single nullable value.
 */
package reader

class ValueResult<T> : CommandResult() {
    var value: T? = null
}
