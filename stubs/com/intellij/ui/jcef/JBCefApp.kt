/*
 * Stand-in for the IntelliJ platform's JCEF wrappers, handing on to the real CEF of jcefmaven:
 * one CefApp, and a CefClient with one CefBrowser per JBCefBrowser. JCEF is unsupported when
 * headless, with -Dide.browser.jcef.enabled=false, or when CEF cannot start (no natives here).
 */
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JPanel
import me.friwi.jcefmaven.CefAppBuilder
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter
import org.cef.CefApp
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.handler.CefLifeSpanHandlerAdapter
import org.cef.handler.CefRequestHandler

class JBCefApp private constructor(private val cefApp: CefApp) {
    internal fun createClient() = JBCefClient(cefApp.createClient())

    companion object {
        /** Started once; the context is initialized before it is handed out (see ../shared/CEF.md). */
        private val started: Result<JBCefApp> by lazy {
            runCatching {
                val ready = CountDownLatch(1)
                val builder = CefAppBuilder()
                builder.setInstallDir(File(System.getProperty("user.home"), ".zovo-science-standin/jcef"))
                builder.setMirrors(ArrayList())
                builder.cefSettings.windowless_rendering_enabled = false
                builder.addJcefArgs("--no-sandbox", "--disable-gpu", "--disable-gpu-compositing", "--disable-dev-shm-usage", "--no-zygote")
                builder.setAppHandler(object : MavenCefAppHandlerAdapter() {
                    override fun onContextInitialized() = ready.countDown()
                })
                val app = builder.build()
                app.createClient()
                check(ready.await(60, TimeUnit.SECONDS)) { "CEF context did not initialize" }
                JBCefApp(app)
            }
        }

        @JvmStatic
        fun isSupported(): Boolean =
            !GraphicsEnvironment.isHeadless() && System.getProperty("ide.browser.jcef.enabled") != "false" &&
                started.isSuccess

        @JvmStatic
        fun getInstance(): JBCefApp = started.getOrThrow()
    }
}

class JBCefClient internal constructor(val cefClient: CefClient) : Disposable {
    /** One client serves one browser here, so the handler is added to the whole client. */
    fun addRequestHandler(handler: CefRequestHandler, browser: CefBrowser) {
        cefClient.addRequestHandler(handler)
    }

    override fun dispose() = cefClient.dispose()
}

class JBCefBrowser private constructor(createImmediately: Boolean) : Disposable {
    private val client = JBCefApp.getInstance().createClient()
    private val cefBrowser: CefBrowser = client.cefClient.createBrowser("about:blank", false, false)
    private val component = JPanel(BorderLayout()).apply { add(cefBrowser.uiComponent, BorderLayout.CENTER) }

    private var created = false
    private var pendingUrl: String? = null

    init {
        // The native browser comes up when its component is shown; a URL loaded before that waits.
        client.cefClient.addLifeSpanHandler(object : CefLifeSpanHandlerAdapter() {
            override fun onAfterCreated(browser: CefBrowser) {
                synchronized(this@JBCefBrowser) {
                    created = true
                    pendingUrl?.let(browser::loadURL)
                }
            }
        })
        if (createImmediately) cefBrowser.createImmediately()
    }

    fun getJBCefClient(): JBCefClient = client

    fun getCefBrowser(): CefBrowser = cefBrowser

    fun getComponent(): JComponent = component

    @Synchronized
    fun loadURL(url: String) {
        if (created) cefBrowser.loadURL(url) else pendingUrl = url
    }

    override fun dispose() {
        cefBrowser.close(true)
        client.dispose()
    }

    class Builder internal constructor() {
        private var createImmediately = false

        fun setCreateImmediately(createImmediately: Boolean) = apply { this.createImmediately = createImmediately }

        fun build() = JBCefBrowser(createImmediately)
    }

    companion object {
        @JvmStatic
        fun createBuilder() = Builder()
    }
}
