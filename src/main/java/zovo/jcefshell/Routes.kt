/*
 * Answers the viewer's requests under http://zovo-science/t/<token>/<path> for the entries that
 * ShellEditor registers: the page template, bundled assets, byte ranges of the entry's file, and
 * the copy, open and save actions handed to the entry's HostActions. An unknown token or route
 * gets a 404.
 */
package zovo.jcefshell

import java.io.RandomAccessFile
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Routes {
    /**
     * Keyed by each entry's token. handle looks the token up on every request, so from the next
     * request on, a removed token gets 404.
     */
    private val entries = ConcurrentHashMap<String, ViewerEntry>()

    private val MIME = mapOf(
        "html" to "text/html; charset=utf-8",
        "js" to "text/javascript; charset=utf-8",
        "css" to "text/css; charset=utf-8",
        "json" to "application/json; charset=utf-8",
        "svg" to "image/svg+xml",
        "png" to "image/png",
    )

    /**
     * A random UUID with its dashes removed: 32 hex characters, which fit as one path segment
     * after /t/.
     */
    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    fun register(entry: ViewerEntry) {
        entries[entry.token] = entry
    }

    fun unregister(token: String) {
        entries.remove(token)
    }

    /**
     * Splits the raw path: for /t/abc/range the token is abc and the route is range. A path that
     * ends right after the token, like /t/abc, has no trailing slash for the prefix to match, so
     * the route stays /t/abc and falls to the resource lookup. The route is not URL-decoded; only
     * query keys and values are.
     */
    fun handle(method: String, url: String, body: ByteArray?, resource: (String) -> ByteArray?): Response {
        val uri = URI(url)
        val path = uri.rawPath ?: ""
        if (!path.startsWith("/t/")) return notFound()
        val token = path.removePrefix("/t/").substringBefore('/')
        val route = path.removePrefix("/t/$token/")
        val entry = entries[token] ?: return notFound()
        // A pair without '=' gets an empty value. When a key repeats, associate keeps the last
        // one, so ?a=1&a=2 gives a to 2.
        val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        // Checked top to bottom, so view.html and range are matched before the catch-all GET that
        // serves bundled resources by name. Moving that branch up would hand out the raw template.
        return when {
            method == "GET" && route == "view.html" -> view(entry, resource)
            method == "GET" && route == "range" -> range(entry, query)
            method == "GET" -> resource(route)?.let { Response(200, mimeOf(route), it) } ?: notFound()
            method == "POST" && route == "copy" -> ok { entry.host.copy(text(body)) }
            method == "POST" && route == "open" -> ok { entry.host.openUrl(text(body)) }
            method == "POST" && route == "save" -> save(entry, query, body)
            else -> notFound()
        }
    }

    /**
     * Fills the template's placeholders from the entry. Only the name is HTML-escaped; the other
     * values go in as given. A missing template gives 404.
     */
    private fun view(entry: ViewerEntry, resource: (String) -> ByteArray?): Response {
        val template = resource("view.html") ?: return notFound()
        val html = String(template, Charsets.UTF_8)
            .replace("{{name}}", escape(entry.name))
            .replace("{{kind}}", entry.kind)
            .replace("{{bodyClass}}", entry.bodyClass())
            .replace("{{themeCss}}", entry.themeCss())
            .replace("{{footer}}", entry.footerHtml)
        return Response.text(200, html, MIME.getValue("html"))
    }

    /** Up to `length` bytes from `offset`, clipped at the end; Content-Range gives the total size. */
    private fun range(entry: ViewerEntry, query: Map<String, String>): Response {
        val size = entry.file.length()
        val offset = query["offset"]?.toLongOrNull()
        val length = query["length"]?.toIntOrNull()
        // Missing or non-numeric values, negatives, and an offset at or past the end all give 416
        // with the total size. An empty file therefore always gets 416.
        if (offset == null || length == null || offset < 0 || length < 0 || offset >= size) {
            return Response(416, "text/plain", ByteArray(0), mapOf("Content-Range" to "bytes */$size"))
        }
        // Clipped to the bytes left: size 10, offset 6 and length 100 give 4 bytes, 6 through 9.
        // The minimum is at most length, which is an Int, so toInt cannot overflow.
        val r = ByteRange(offset, minOf(length.toLong(), size - offset).toInt())
        val bytes = ByteArray(r.length)
        RandomAccessFile(entry.file, "r").use {
            it.seek(r.offset)
            it.readFully(bytes)
        }
        val last = r.offset + r.length - 1
        return Response(200, "application/octet-stream", bytes, mapOf("Content-Range" to "bytes ${r.offset}-$last/$size"))
    }

    /**
     * A null target from chooseSaveTarget counts as cancel: nothing is written and onExportSaved
     * is not called. The extension defaults to csv and the name to export.<ext>. A missing body
     * writes an empty file.
     */
    private fun save(entry: ViewerEntry, query: Map<String, String>, body: ByteArray?): Response {
        val ext = query["ext"] ?: "csv"
        val target = entry.host.chooseSaveTarget(query["name"] ?: "export.$ext", listOf(ext))
            ?: return Response.json(200, """{"saved":false}""")
        target.writeBytes(body ?: ByteArray(0))
        entry.host.onExportSaved(listOf(ext))
        return Response.json(200, """{"saved":true}""")
    }

    /**
     * The action runs before the reply is built, so an exception from it leaves handle without a
     * response.
     */
    private fun ok(action: () -> Unit): Response {
        action()
        return Response.json(200, """{"ok":true}""")
    }

    private fun text(body: ByteArray?) = String(body ?: ByteArray(0), Charsets.UTF_8)

    /**
     * Looks up the text after the last dot, lowercased, so VIEW.JS gives text/javascript. A name
     * without a dot is looked up whole and usually falls to octet-stream.
     */
    private fun mimeOf(name: String) = MIME[name.substringAfterLast('.').lowercase()] ?: "application/octet-stream"

    private fun notFound() = Response.text(404, "not found")

    /**
     * & is replaced first so that the entities added by the later replacements are not escaped
     * again.
     */
    private fun escape(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
