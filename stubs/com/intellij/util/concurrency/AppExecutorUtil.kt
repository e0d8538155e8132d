/* Stand-in for the IntelliJ platform's AppExecutorUtil: one pool of daemon threads. */
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
    private val pool: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "ApplicationPool").apply { isDaemon = true } }

    @JvmStatic
    fun getAppExecutorService(): ExecutorService = pool
}
