/*
 * Receives each command together with the result it finished with.
 */
package reader

interface ResultCallback {
    fun onResult(command: ReaderMessage, result: CommandResult)
}
