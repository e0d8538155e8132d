/* Stand-in for the IntelliJ platform's virtual file system, over java.io.File. */
package com.intellij.openapi.vfs

import java.io.File

class VirtualFile(private val io: File) {
    val name: String get() = io.name
    val path: String get() = io.absolutePath.replace(File.separatorChar, '/')
    val extension: String? get() = io.name.lastIndexOf('.').let { if (it < 0) null else io.name.substring(it + 1) }
    val isDirectory: Boolean get() = io.isDirectory
    /**
     * Checks the disk on each read, where the platform's flag follows its own virtual file system.
     */
    val isValid: Boolean get() = io.exists()
    val isInLocalFileSystem: Boolean get() = true
}

class VirtualFileWrapper(val file: File)

class LocalFileSystem private constructor() {
    fun findFileByIoFile(file: File): VirtualFile? = if (file.exists()) VirtualFile(file) else null

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = instance
    }
}
