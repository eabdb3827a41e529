/*
 * Maps the reader's numeric level to the LogLevel with the same level, INFO when none matches, and
 * drops lines while no Logger is set.
 */
package app.reader

import log.Logger
import logging.LogLevel
import reader.LogListener

/**
 * 把读写器的日志交给调用方的 Logger
 */
class LogCallback(private val logger: Logger?) : LogListener {
    override fun log(level: Int, tag: String, content: String) {
        logger?.logTagged(LogLevel.entries.firstOrNull { it.level == level } ?: LogLevel.INFO, tag, content)
    }
}
