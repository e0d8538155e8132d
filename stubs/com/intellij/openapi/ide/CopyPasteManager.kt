/* Stand-in for the IntelliJ platform's CopyPasteManager: the system clipboard. */
package com.intellij.openapi.ide

import java.awt.Toolkit
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
    /**
     * Sets the system clipboard directly; the platform's manager also keeps a copy history.
     */
    fun setContents(content: Transferable) = Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)

    companion object {
        private val instance = CopyPasteManager()

        @JvmStatic
        fun getInstance(): CopyPasteManager = instance
    }
}
