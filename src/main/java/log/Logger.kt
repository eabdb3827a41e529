/*
 * Defines a logging sink with two abstract outputs, log and logThrowable, and default helpers that
 * all funnel into them. Helpers without a tag pass an empty tag, and those without a throwable
 * pass null. The info helpers fix the level to LogLevel.INFO. Each "Print" variant sends the same
 * arguments to log and then to logThrowable, while the others call log only.
 */
package log

import logging.LogLevel

interface Logger {

    fun log(level: LogLevel, tag: String, content: String, throwable: Throwable?)

    fun logThrowable(level: LogLevel, tag: String, content: String, throwable: Throwable?)

    fun logLevel(level: LogLevel, content: String) {
        log(level, "", content, null)
    }

    /**
     * Calls both outputs in order, log first and then logThrowable, with an empty tag and a null
     * throwable.
     */
    fun logLevelPrint(level: LogLevel, content: String) {
        log(level, "", content, null)
        logThrowable(level, "", content, null)
    }

    fun logTagged(level: LogLevel, tag: String, content: String) {
        log(level, tag, content, null)
    }

    fun logTaggedPrint(level: LogLevel, tag: String, content: String) {
        log(level, tag, content, null)
        logThrowable(level, tag, content, null)
    }

    fun logLevelThrowable(level: LogLevel, content: String, throwable: Throwable?) {
        log(level, "", content, throwable)
    }

    fun logLevelThrowablePrint(level: LogLevel, content: String, throwable: Throwable?) {
        log(level, "", content, throwable)
        logThrowable(level, "", content, throwable)
    }

    /**
     * Goes through logLevelPrint, so INFO content reaches both abstract outputs.
     */
    fun infoPrint(content: String) {
        logLevelPrint(LogLevel.INFO, content)
    }

    fun info(content: String) {
        logLevel(LogLevel.INFO, content)
    }

    fun infoThrowable(content: String, throwable: Throwable?) {
        logLevelThrowable(LogLevel.INFO, content, throwable)
    }

    fun infoThrowablePrint(content: String, throwable: Throwable?) {
        logLevelThrowablePrint(LogLevel.INFO, content, throwable)
    }

    fun infoTagged(tag: String, content: String) {
        logTagged(LogLevel.INFO, tag, content)
    }

    fun infoTaggedPrint(tag: String, content: String) {
        logTaggedPrint(LogLevel.INFO, tag, content)
    }
}
