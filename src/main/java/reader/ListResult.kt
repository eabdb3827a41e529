/*
 * A command result whose payload is a nullable list.
 */
package reader

class ListResult<T> : CommandResult() {
    var list: List<T>? = null
}
