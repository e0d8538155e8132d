/* Stand-in for the IntelliJ platform's JBLabel and JBScrollPane: the plain Swing components. */
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JScrollPane

open class JBLabel(text: String) : JLabel(text)

open class JBScrollPane(view: Component) : JScrollPane(view)
