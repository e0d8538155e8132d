package zovo.jcefshell

import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.jcef.JBCefApp
import com.intellij.util.concurrency.AppExecutorUtil
import java.io.ByteArrayOutputStream
import java.util.Vector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.cef.CefApp
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefSchemeHandlerFactory
import org.cef.handler.CefRequestHandler
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostDataElement
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * Serves the shell's bundled assets and the viewer routes over a same-origin
 * `http://zovo-science/` URL.
 *
 * Two registration paths:
 *
 *  - [Factory], via [CefApp]'s global `registerSchemeHandlerFactory`.
 *  - [requestHandler], attached to a specific browser.
 *
 * Both hand the request to the same [Handler], so it does not matter which one serves it.
 *
 * The handler answers OFF the browser's IO thread ([AppExecutorUtil]) and hands the bytes back,
 * because building a response may be slow and the CEF IO thread also serves every other request
 * the page makes.
 */
object ShellScheme {
    private val LOG = Logger.getInstance(ShellScheme::class.java)
    /**
     * One-shot guard for ensureRegistered; it is set before the attempt, so a failed registration
     * is not retried on later calls.
     */
    private val registered = AtomicBoolean(false)
    /**
     * Asset bytes keyed by the name given to resource. Only assets that were found are stored, so
     * a missing name goes to the classpath on every call. Two threads asking for the same uncached
     * name may both read the stream, and the later put just replaces the array with the same
     * content.
     */
    private val cache = ConcurrentHashMap<String, ByteArray>()

    /**
     * Registers the global `http://zovo-science` handler factory, once. Safe on a build where it is
     * unavailable: logs and returns, and the per-browser [requestHandler] still serves the page.
     */
    fun ensureRegistered() {
        if (!registered.compareAndSet(false, true)) return
        // Called only for its side effect before CefApp.getInstance(); the returned instance is
        // not used.
        JBCefApp.getInstance()
        val ok =
            try {
                // A false result and a thrown error both end up as ok == false, which only logs;
                // requests can still arrive through requestHandler.
                CefApp.getInstance().registerSchemeHandlerFactory("http", "zovo-science", Factory())
            } catch (t: Throwable) {
                LOG.warn(t)
                false
            }
        if (!ok) {
            LOG.info("Global zovo-science scheme handler not registered; using the per-browser request handler only")
        }
    }

    /**
     * Bytes of a bundled asset under `/web/`, cached, or null if it is not one shipped.
     */
    fun resource(name: String): ByteArray? =
        cache[name]
            ?: ShellScheme::class.java.getResourceAsStream("/web/$name")
                ?.use { it.readBytes() }
                ?.also { cache[name] = it }

    /**
     * The per-client request handler; attach it to a browser's client. Only `http://zovo-science/`
     * URLs are routed to [Handler]; everything else gets the default handling.
     */
    fun requestHandler(): CefRequestHandler =
        object : CefRequestHandlerAdapter() {
            override fun getResourceRequestHandler(
                browser: CefBrowser?,
                frame: CefFrame?,
                request: CefRequest?,
                isNavigation: Boolean,
                isDownload: Boolean,
                requestInitiator: String?,
                disableDefaultHandling: BoolRef?,
            ): CefResourceRequestHandler? {
                val url = request?.url ?: return null
                if (!url.startsWith("http://zovo-science/")) return null
                // A new adapter and a new Handler for each request, so no response or read
                // position is shared between requests.
                return object : CefResourceRequestHandlerAdapter() {
                    override fun getResourceHandler(
                        browser: CefBrowser?,
                        frame: CefFrame?,
                        request: CefRequest?,
                    ): CefResourceHandler = Handler()
                }
            }
        }

    /**
     * Used by the global registration; like requestHandler, it builds a new Handler for each
     * request.
     */
    private class Factory : CefSchemeHandlerFactory {
        override fun create(
            browser: CefBrowser?,
            frame: CefFrame?,
            schemeName: String?,
            request: CefRequest?,
        ): CefResourceHandler = Handler()
    }

    /**
     * A single request's state. [response] is filled in on a background thread and read back by the
     * IO thread once the callback has been continued; `@Volatile` makes that handoff visible.
     */
    internal class Handler : CefResourceHandlerAdapter() {
        /** Null until the background work finishes, and again after [cancel]. */
        @Volatile
        private var response: Response? = null

        /**
         * Read offset into the response body; only readResponse advances it, and it starts at zero
         * for each Handler.
         */
        private var pos = 0

        override fun processRequest(
            request: CefRequest,
            callback: CefCallback,
        ): Boolean {
            // Method and URL default to GET and empty so a request without them can still be
            // routed. The POST body is copied here, before the hand-off, so the background task
            // works only on these local values.
            val method = request.method ?: "GET"
            val url = request.url ?: ""
            val body: ByteArray? = if (method == "POST") postBytes(request) else null
            // Off the CEF IO thread; [response] is read only after [CefCallback.Continue] below.
            AppExecutorUtil.getAppExecutorService().execute {
                response =
                    try {
                        // Passing ::resource lets the routes load bundled assets through the same
                        // cache.
                        Routes.handle(method, url, body, ::resource)
                    } catch (t: Throwable) {
                        LOG.warn("zovo-science request failed: ${url.substringBefore('?')}", t)
                        // Report the failure to the page as a JSON 500 instead of leaving it pending.
                        val msg = (t.message ?: t.javaClass.simpleName).replace("\\", "/").replace("\"", "'")
                        Response.json(500, """{"error":"$msg"}""")
                    }
                // Reached after response is assigned in both the normal and the failing path, so
                // the getResponseHeaders call that follows sees the result.
                callback.Continue()
            }
            // Returning true tells CEF the request is taken and will be continued later through
            // callback.
            return true
        }

        override fun getResponseHeaders(
            resp: CefResponse,
            responseLength: IntRef,
            redirectUrl: StringRef,
        ) {
            // Without a response, still answer with a well-formed 500 rather than failing here.
            val r = response ?: Response.text(500, "no response")
            resp.status = r.status
            resp.statusText =
                when (r.status) {
                    200 -> "OK"
                    404 -> "Not Found"
                    416 -> "Range Not Satisfiable"
                    else -> "Status"
                }
            // The MIME type without parameters; the full value goes into the Content-Type header.
            resp.mimeType = r.mime.substringBefore(';').trim()
            // `X-Content-Type-Options` keeps the declared type the only one this response is treated as.
            resp.setHeaderMap(
                HashMap(r.headers).apply {
                    put("Content-Type", r.mime)
                    put("X-Content-Type-Options", "nosniff")
                })
            // Announces the full body length up front; readResponse then supplies exactly that
            // many bytes across its calls.
            responseLength.set(r.body.size)
        }

        override fun readResponse(
            dataOut: ByteArray,
            bytesToRead: Int,
            bytesRead: IntRef,
            callback: CefCallback,
        ): Boolean {
            val body = response?.body ?: return false // no response, or cancelled
            if (pos >= body.size) {
                bytesRead.set(0)
                return false // done
            }
            // Copies at most bytesToRead per call. A 10000-byte body read with 4096-byte buffers
            // goes out as 4096, 4096 and 1808, and the fourth call returns false at pos == 10000.
            val n = minOf(bytesToRead, body.size - pos)
            System.arraycopy(body, pos, dataOut, 0, n)
            pos += n
            bytesRead.set(n)
            return true
        }

        override fun cancel() {
            // Clearing the response makes any later readResponse return false at once and
            // getResponseHeaders fall back to its 500.
            response = null
        }
    }

    /**
     * The request body of a POST, copied out into owned memory. Only as many bytes as
     * [CefPostDataElement.getBytes] reports having written are kept for each element.
     */
    private fun postBytes(request: CefRequest): ByteArray? {
        // No post data gives null, as opposed to an empty array when the elements carry no bytes.
        val postData = request.postData ?: return null
        val elements = Vector<CefPostDataElement>()
        postData.getElements(elements)
        val out = ByteArrayOutputStream()
        for (e in elements) {
            val n = e.bytesCount
            // Elements that report no bytes are skipped and add nothing to the output.
            if (n <= 0) continue
            val buf = ByteArray(n)
            val got = e.getBytes(n, buf)
            // Writes got rather than n, so a short copy does not pad the body with zeros.
            out.write(buf, 0, got)
        }
        return out.toByteArray()
    }
}
