/* Stand-in for the IntelliJ platform's Project, DumbAware and DumbAwareAction. */
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

/**
 * A plain class here; the platform's Project is an interface.
 */
class Project : Disposable {
    @Volatile
    var isDisposed = false
        private set

    override fun dispose() {
        isDisposed = true
    }
}

interface DumbAware

abstract class DumbAwareAction(text: String?, description: String?, icon: Icon?) :
    AnAction(text, description, icon), DumbAware
