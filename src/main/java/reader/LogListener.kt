/*
 * Receives a level, tag and text for each log line.
 */
package reader

interface LogListener {
    fun log(level: Int, tag: String, content: String)
}
