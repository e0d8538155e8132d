/* Stand-in for the IntelliJ platform's UIUtil and JBUI, reading the current Swing look's defaults. */
package com.intellij.util.ui

import java.awt.Color
import java.awt.Font
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

private fun color(key: String, fallback: Color): Color = UIManager.getColor(key) ?: fallback

object UIUtil {
    @JvmStatic
    fun getPanelBackground(): Color = color("Panel.background", Color.WHITE)

    @JvmStatic
    fun getLabelForeground(): Color = color("Label.foreground", Color.BLACK)

    @JvmStatic
    fun getContextHelpForeground(): Color = color("Label.disabledForeground", Color.GRAY)

    /**
     * The focused flag is ignored in this stub, unlike the IntelliJ platform, which gives a
     * different colour for an unfocused list.
     */
    @JvmStatic
    fun getListSelectionBackground(focused: Boolean): Color = color("List.selectionBackground", Color.BLUE)

    @JvmStatic
    fun getListSelectionForeground(focused: Boolean): Color = color("List.selectionForeground", Color.WHITE)

    @JvmStatic
    fun getLabelFont(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
}

object JBUI {
    object Borders {
        @JvmStatic
        fun empty(offsets: Int): Border = EmptyBorder(offsets, offsets, offsets, offsets)
    }

    object Fonts {
        @JvmStatic
        fun create(fontFamily: String, size: Int) = Font(fontFamily, Font.PLAIN, size)
    }

    object CurrentTheme {
        object Focus {
            @JvmStatic
            fun focusColor(): Color = color("Component.focusColor", Color(0x3574F0))
        }

        object Link {
            object Foreground {
                val ENABLED: Color get() = color("Component.linkColor", Color(0x2470B3))
            }
        }
    }
}
