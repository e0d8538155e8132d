/* Stand-in for the IntelliJ platform's LafManagerListener and its topic. */
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

fun interface LafManagerListener {
    fun lookAndFeelChanged(source: Any)

    companion object {
        @JvmField
        val TOPIC = Topic("LookAndFeel", LafManagerListener::class.java)
    }
}
