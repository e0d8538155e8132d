/* Stand-in for the IntelliJ platform's Logger, writing through java.util.logging. */
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/**
 * The platform's Logger also has debug and error; this stub has neither.
 */
class Logger private constructor(private val log: java.util.logging.Logger) {
    fun info(message: String) = log.info(message)

    fun warn(t: Throwable) = log.log(Level.WARNING, t.toString(), t)

    fun warn(message: String, t: Throwable) = log.log(Level.WARNING, message, t)

    companion object {
        @JvmStatic
        fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
    }
}
