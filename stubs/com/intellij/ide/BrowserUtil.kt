/* Stand-in for the IntelliJ platform's BrowserUtil: the default browser, else the URL is printed. */
package com.intellij.ide

import java.awt.Desktop
import java.net.URI

object BrowserUtil {
    @JvmStatic
    fun browse(url: String) {
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        if (desktop?.isSupported(Desktop.Action.BROWSE) == true && runCatching { desktop.browse(URI(url)) }.isSuccess) return
        println("Open in browser: $url")
    }
}
