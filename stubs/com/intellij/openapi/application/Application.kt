/*
 * Stand-in for the IntelliJ platform's Application: the Swing event thread for invokeLater and
 * invokeAndWait, the shared pool for background work, and one message bus. Unit-test mode comes
 * from the idea.is.unit.test system property, as in the platform.
 */
package com.intellij.openapi.application

import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.MessageBus
import java.awt.GraphicsEnvironment
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class Application internal constructor() {
    val messageBus = MessageBus()

    val isUnitTestMode: Boolean
        get() = java.lang.Boolean.getBoolean("idea.is.unit.test")

    val isHeadlessEnvironment: Boolean
        get() = GraphicsEnvironment.isHeadless()

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    fun invokeAndWait(runnable: Runnable, modalityState: ModalityState) =
        if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)

    fun executeOnPooledThread(action: Runnable): Future<*> = AppExecutorUtil.getAppExecutorService().submit(action)
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

class ModalityState private constructor() {
    companion object {
        private val DEFAULT = ModalityState()

        @JvmStatic
        fun defaultModalityState(): ModalityState = DEFAULT
    }
}
