/*
 * Stand-in for the IntelliJ platform's save dialog: a JFileChooser that adds the descriptor's
 * first extension when the chosen name lacks it; cancel gives null.
 */
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWrapper
import java.io.File
import javax.swing.JFileChooser

class FileSaverDescriptor(val title: String, val description: String, vararg val extensions: String)

fun interface FileSaverDialog {
    fun save(baseDir: VirtualFile?, filename: String?): VirtualFileWrapper?
}

class FileChooserFactory private constructor() {
    /**
     * The project argument is ignored and the chooser opens with no parent window, where the
     * platform's dialog belongs to the project's frame.
     */
    fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?) = FileSaverDialog { baseDir, filename ->
        val chooser = JFileChooser(baseDir?.path).apply {
            dialogTitle = descriptor.title
            if (filename != null) selectedFile = File(currentDirectory, filename)
        }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@FileSaverDialog null
        val ext = descriptor.extensions.firstOrNull()
        val file = chooser.selectedFile
        VirtualFileWrapper(if (ext == null || file.name.endsWith(".$ext")) file else File(file.path + ".$ext"))
    }

    companion object {
        private val instance = FileChooserFactory()

        @JvmStatic
        fun getInstance(): FileChooserFactory = instance
    }
}
