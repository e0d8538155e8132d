/* Stand-in for the IntelliJ platform's file editor interfaces. */
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

interface FileEditorState

/**
 * Only one value here; the platform's enum also has NONE and policies that place the editor before
 * or after the default one.
 */
enum class FileEditorPolicy { HIDE_DEFAULT_EDITOR }

interface FileEditor : Disposable {
    fun getComponent(): JComponent
    fun getPreferredFocusedComponent(): JComponent?
    fun getName(): String
    fun setState(state: FileEditorState)
    fun isModified(): Boolean
    fun isValid(): Boolean
    fun addPropertyChangeListener(listener: PropertyChangeListener)
    fun removePropertyChangeListener(listener: PropertyChangeListener)
    fun getFile(): VirtualFile
}

interface FileEditorProvider {
    fun accept(project: Project, file: VirtualFile): Boolean
    fun createEditor(project: Project, file: VirtualFile): FileEditor
    fun getEditorTypeId(): String
    fun getPolicy(): FileEditorPolicy
}
