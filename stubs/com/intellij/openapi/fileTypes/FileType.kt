/* Stand-in for the IntelliJ platform's FileType. */
package com.intellij.openapi.fileTypes

import javax.swing.Icon

interface FileType {
    fun getName(): String
    fun getDescription(): String
    fun getDefaultExtension(): String
    fun getIcon(): Icon?
    fun isBinary(): Boolean
}
