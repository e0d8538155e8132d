/* Stand-in for the IntelliJ platform's action classes. */
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class AnActionEvent(val project: Project?)

/**
 * No update method or presentation here, unlike the platform's AnAction.
 */
abstract class AnAction(val templateText: String?, val description: String?, val icon: Icon?) {
    abstract fun actionPerformed(e: AnActionEvent)

    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
