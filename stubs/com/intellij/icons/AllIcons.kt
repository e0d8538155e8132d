/* Stand-in for the IntelliJ platform's AllIcons: Swing's own file icon. */
package com.intellij.icons

import javax.swing.Icon
import javax.swing.UIManager

object AllIcons {
    object FileTypes {
        @JvmField
        val Any_type: Icon? = UIManager.getIcon("FileView.fileIcon")
    }
}
