/*
 * Holds an HTTP reply as raw body bytes. Companion helpers build text and JSON replies from
 * strings.
 */
package zovo.jcefshell

/** HTTP response value: status, MIME type, body and extra headers. */
class Response(
    val status: Int,
    val mime: String,
    val body: ByteArray,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        /**
         * Encodes the string as UTF-8 to match the charset in the default MIME type. json only
         * swaps in the JSON MIME type.
         */
        fun text(status: Int, s: String, mime: String = "text/plain; charset=utf-8") =
            Response(status, mime, s.toByteArray(Charsets.UTF_8))

        fun json(status: Int, s: String) =
            text(status, s, "application/json; charset=utf-8")
    }
}
