/* Stand-in for the IntelliJ platform's JBColor: the theme is bright when its panel background is. */
package com.intellij.ui

import com.intellij.util.ui.UIUtil
import java.awt.Color
import javax.swing.UIManager

object JBColor {
    @JvmField
    val RED: Color = Color.RED

    @JvmStatic
    fun isBright(): Boolean = UIUtil.getPanelBackground().let { it.red * 299 + it.green * 587 + it.blue * 114 >= 128_000 }

    @JvmStatic
    fun border(): Color = UIManager.getColor("Separator.foreground") ?: Color.GRAY
}
