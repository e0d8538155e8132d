/*
 * Drives Routes.handle end to end for one registered entry. The entry's file holds the 10 bytes 0
 * to 9 and has angle brackets in its name, and its HostActions records each call in lists. Each
 * request is built from the entry's base URL and reads templates and assets through
 * ShellScheme::resource. The entry is registered when the test instance is built and unregistered
 * after each test. JUnit makes a fresh instance per test by default, so each test gets its own
 * token and empty lists.
 */
package zovo.jcefshell

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RoutesTest(@TempDir private val dir: File) {
    /**
     * Each byte equals its offset, so a range body can be checked against its offsets directly.
     * The brackets in the name test escaping in the view page.
     */
    private val data = dir.resolve("a<b>.nc").apply { writeBytes(ByteArray(10) { it.toByte() }) }
    private val copied = mutableListOf<String>()
    private val opened = mutableListOf<String>()
    private val exported = mutableListOf<List<String>>()
    /**
     * Returned by chooseSaveTarget as is. Left null, it acts as a cancelled dialog.
     */
    private var saveTarget: File? = null
    private val token = Routes.newToken()
    private val base = "http://zovo-science/t/$token/"

    private val host = object : HostActions {
        override fun copy(text: String) { copied += text }
        override fun chooseSaveTarget(suggestedName: String, extensions: List<String>) = saveTarget
        override fun openUrl(url: String) { opened += url }
        override fun onExportSaved(extensions: List<String>) { exported += extensions }
    }

    init {
        // The view test expects dark, :root{} and the footer HTML given here to show up in the
        // page.
        Routes.register(ViewerEntry(token, data, data.name, "netcdf", { "dark" }, { ":root{}" }, "<p>foot</p>", host))
    }

    @AfterEach
    fun unregister() = Routes.unregister(token)

    private fun get(route: String) = Routes.handle("GET", base + route, null, ShellScheme::resource)
    private fun post(route: String, body: String) =
        Routes.handle("POST", base + route, body.toByteArray(), ShellScheme::resource)

    @Test
    fun viewPageIsFilledFromTheEntry() {
        val r = get("view.html")
        assertEquals(200, r.status)
        assertEquals("text/html; charset=utf-8", r.mime)
        val html = String(r.body)
        assertTrue(html.contains("a&lt;b&gt;.nc"))
        assertTrue(html.contains(":root{}") && html.contains("<p>foot</p>") && html.contains("dark"))
        // Every placeholder must have been replaced.
        assertFalse(html.contains("{{"))
    }

    @Test
    fun assetsAreServedWithTheirMimeType() {
        assertEquals("text/javascript; charset=utf-8", get("view.js").mime)
        assertEquals("text/css; charset=utf-8", get("view.css").mime)
        assertTrue(get("hdf5.js").body.isNotEmpty())
        assertEquals(404, get("missing.js").status)
    }

    @Test
    fun rangeIsClippedAtTheEndAndBadRangesGive416() {
        val r = get("range?offset=6&length=100")
        assertEquals(200, r.status)
        assertEquals(listOf<Byte>(6, 7, 8, 9), r.body.toList())
        assertEquals("bytes 6-9/10", r.headers["Content-Range"])
        // An offset equal to the size, a negative offset, a non-number, and a missing length.
        for (q in listOf("offset=10&length=1", "offset=-1&length=1", "offset=x&length=1", "offset=0")) {
            val bad = get("range?$q")
            assertEquals(416, bad.status, q)
            assertEquals("bytes */10", bad.headers["Content-Range"])
        }
    }

    @Test
    fun copyAndOpenGoToTheHost() {
        assertEquals("""{"ok":true}""", String(post("copy", "1\t2").body))
        assertEquals("""{"ok":true}""", String(post("open", "https://example.org/").body))
        assertEquals(listOf("1\t2"), copied)
        assertEquals(listOf("https://example.org/"), opened)
    }

    @Test
    fun saveWritesTheBodyOrReportsCancel() {
        assertEquals("""{"saved":false}""", String(post("save?name=t.csv&ext=csv", "a,b").body))
        assertTrue(exported.isEmpty())
        saveTarget = dir.resolve("out.csv")
        assertEquals("""{"saved":true}""", String(post("save?name=t.csv&ext=csv", "a,b").body))
        assertEquals("a,b", saveTarget!!.readText())
        assertEquals(listOf(listOf("csv")), exported)
    }

    @Test
    fun unknownTokenOrRouteGives404() {
        assertEquals(404, Routes.handle("GET", "http://zovo-science/t/nope/view.html", null, ShellScheme::resource).status)
        assertEquals(404, Routes.handle("GET", "http://zovo-science/other", null, ShellScheme::resource).status)
        assertEquals(404, post("delete", "").status)
        // Unregistering here makes the next request miss. The unregister in AfterEach then removes
        // nothing, which is harmless.
        Routes.unregister(token)
        assertEquals(404, get("view.html").status)
    }
}
