/*
 * Reads at most the first 4 MiB of a file and chooses a decoder by its leading signature bytes.
 * NumPy .npy and NetCDF-3 headers are parsed into a text summary, while the HDF5 and zip
 * signatures only produce a fixed message. describe turns any exception into a message and
 * isReadable turns it into false, so neither throws to its caller. The NetCDF-3 path walks one
 * big-endian ByteBuffer whose position is shared and advanced by name and skipAttrs, so their
 * calls must follow the on-disk order: dimensions, global attributes, then variables.
 */
package zovo.science

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pure-JVM parsing of the formats whose header is decoded natively: NetCDF-3
 * (classic / 64-bit offset), NumPy .npy, plus plain file identification for
 * HDF5 / NetCDF-4 / .npz.
 *
 * HDF5 is not decoded here; identification is all this does.
 * No IDE or AWT imports.
 */
object HeaderParser {

    /**
     * Cap on bytes read; a header that extends past it fails a bounds check or buffer read, and
     * the caller's catch branch handles the result.
     */
    private const val MAX_HEADER = 4 * 1024 * 1024

    /** A human-readable description of the file's structure. Never throws. */
    fun describe(file: File): String = try {
        val head = readHead(file, MAX_HEADER)
        when {
            // Signature checks run in order, each guarded by a minimum length, so very short files
            // fall through to the unknown-format message instead of being indexed out of range.
            head.size >= 6 && head[0] == 0x93.toByte() &&
                String(head, 1, 5, Charsets.US_ASCII) == "NUMPY" -> npy(head)
            head.size >= 4 && head[0] == 'C'.code.toByte() && head[1] == 'D'.code.toByte() &&
                head[2] == 'F'.code.toByte() -> netcdf3(head)
            head.size >= 8 && head[0] == 0x89.toByte() && head[1] == 0x48.toByte() &&
                head[2] == 0x44.toByte() && head[3] == 0x46.toByte() ->
                "HDF5 / NetCDF-4 file. Groups and variables are shown in the full viewer, " +
                    "which needs JCEF."
            head.size >= 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte() ->
                "NPZ archive (zip). The array list is shown in the full viewer, " +
                    "which needs JCEF."
            else -> "Unknown format (no NetCDF, HDF5 or NumPy signature in the first bytes)."
        }
    } catch (e: Exception) {
        "Could not read the header: " + (e.message ?: e.javaClass.simpleName)
    }

    /** True when the file looks like a format this backend can describe. */
    fun isReadable(file: File): Boolean = try {
        // Files that are not regular files or are shorter than 8 bytes are rejected before being
        // opened.
        if (!file.isFile || file.length() < 8) false else {
            // minOf(4 MiB, 65536) is 65536, so only 64 KiB are read; an .npy whose dict ends past
            // that fails npy's require and returns false through the catch.
            val head = readHead(file, minOf(MAX_HEADER, 65536))
            when {
                head.size >= 10 && head[0] == 0x93.toByte() &&
                    String(head, 1, 5, Charsets.US_ASCII) == "NUMPY" -> { npy(head); true }
                // Versions 1, 2 and 5 count as readable, although netcdf3 only reports that
                // version 5 is not supported.
                head.size >= 8 && head[0] == 'C'.code.toByte() && head[1] == 'D'.code.toByte() &&
                    head[2] == 'F'.code.toByte() -> head[3].toInt() in 1..2 || head[3].toInt() == 5
                else -> (head.size >= 8 && head[0] == 0x89.toByte() && head[1] == 0x48.toByte() &&
                    head[2] == 0x44.toByte() && head[3] == 0x46.toByte()) ||
                    (head.size >= 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte())
            }
        }
    } catch (e: Exception) {
        false
    }

    /**
     * Reads min(file length, max) bytes from offset 0; readFully throws EOFException if fewer
     * bytes arrive.
     */
    private fun readHead(file: File, max: Int): ByteArray =
        RandomAccessFile(file, "r").use { raf ->
            val n = minOf(raf.length(), max.toLong()).toInt()
            ByteArray(n).also { raf.readFully(it) }
        }

    // ---- NumPy .npy ---------------------------------------------------------------

    fun npy(b: ByteArray): String {
        // Byte 6 is the major version; the minor version at byte 7 is not used.
        val major = b[6].toInt()
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        // Version 1 stores the dict length as an unsigned 16-bit little-endian value at offset 8,
        // with the dict starting at 10; other versions use a 32-bit length and start at 12. E.g.
        // bytes 0x76 0x00 at offsets 8 and 9 give len 118, so the dict spans offsets 10 to 127.
        val (len, start) = if (major == 1) (bb.getShort(8).toInt() and 0xffff) to 10
        else bb.getInt(8) to 12
        require(start + len <= b.size) { "header longer than the file" }
        val dict = String(b, start, len, Charsets.ISO_8859_1).trim()

        // The dict is matched with regexes, not parsed; a list-valued descr has no quoted string
        // right after the colon, so it falls back to "(structured)".
        val descr = Regex("'descr'\\s*:\\s*'([^']*)'").find(dict)?.groupValues?.get(1) ?: "(structured)"
        val fortran = Regex("'fortran_order'\\s*:\\s*(True|False)").find(dict)?.groupValues?.get(1) ?: "?"
        // A shape of "3," splits into "3" and "", and the empty piece is dropped, leaving one
        // entry; "()" yields an empty list for a scalar.
        val shape = Regex("'shape'\\s*:\\s*\\(([^)]*)\\)").find(dict)?.groupValues?.get(1)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        // A one-element shape gets a trailing comma so it prints as (3,), like a Python tuple.
        return "NumPy .npy version $major\n" +
            "dtype: $descr\n" +
            "shape: (" + shape.joinToString(", ") + (if (shape.size == 1) "," else "") + ")\n" +
            "fortran_order: $fortran"
    }

    // ---- NetCDF-3 classic / 64-bit offset -----------------------------------------

    // netCDF type id -> (name, bytes per element)
    private val NC_TYPES = mapOf(
        1 to ("byte" to 1), 2 to ("char" to 1), 3 to ("short" to 2),
        4 to ("int" to 4), 5 to ("float" to 4), 6 to ("double" to 8)
    )

    /**
     * Each header list starts with a tag int and a count int; a zero tag means the list is absent,
     * and only those two ints are consumed.
     */
    fun netcdf3(b: ByteArray): String {
        val version = b[3].toInt()
        if (version == 5) return "NetCDF-3 CDF-5 (64-bit data). Not supported yet."
        require(version == 1 || version == 2) { "unknown NetCDF version $version" }
        val bb = ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN)
        bb.position(4)
        // The current record count also serves as the printed size of the unlimited dimension.
        val numrecs = bb.getInt()
        val out = StringBuilder(
            if (version == 1) "NetCDF-3 classic" else "NetCDF-3 64-bit offset"
        ).append("\nrecords: $numrecs\n\nDimensions\n")

        val dims = ArrayList<Pair<String, Int>>()
        var tag = bb.getInt(); var n = bb.getInt()
        // Dimensions are kept in declaration order because variables refer to them by index; a
        // length of 0 marks the record dimension.
        if (tag != 0) repeat(n) {
            val nm = name(bb, b); val len = bb.getInt()
            dims.add(nm to len)
            out.append("  ").append(nm).append(" = ")
                .append(if (len == 0) "UNLIMITED ($numrecs)" else len.toString()).append('\n')
        }
        // Global attributes are not printed, but they must be stepped over to reach the variable
        // list.
        skipAttrs(bb, b)

        out.append("\nVariables\n")
        tag = bb.getInt(); n = bb.getInt()
        if (tag != 0) repeat(n) {
            val nm = name(bb, b)
            val nd = bb.getInt()
            // Each id indexes into dims; an out-of-range id prints "?".
            val ids = IntArray(nd) { bb.getInt() }
            skipAttrs(bb, b)
            val type = NC_TYPES[bb.getInt()]?.first ?: "?"
            bb.getInt()                                       // vsize
            // The begin offset is 4 bytes in the classic format and 8 in the 64-bit offset format;
            // it is read only to advance the buffer.
            if (version == 1) bb.getInt() else bb.getLong()   // begin
            out.append("  ").append(type).append(' ').append(nm).append('(')
                .append(ids.joinToString(", ") { dims.getOrNull(it)?.first ?: "?" })
                .append(")\n")
        }
        // trimEnd drops the newline after the last entry.
        return out.toString().trimEnd()
    }

    /**
     * Reads a length-prefixed name, then skips padding to a 4-byte boundary; e.g. n=5 moves 8
     * bytes past the length. A length beyond the array throws.
     */
    private fun name(bb: ByteBuffer, b: ByteArray): String {
        val n = bb.getInt()
        val s = String(b, bb.position(), n, Charsets.UTF_8)
        bb.position(bb.position() + ((n + 3) / 4) * 4)
        return s
    }

    /**
     * Each attribute is a name, a type id, an element count and values padded to 4 bytes; e.g. 3
     * shorts take 6 bytes, rounded up to 8. Unknown type ids are sized as 1 byte per element.
     */
    private fun skipAttrs(bb: ByteBuffer, b: ByteArray) {
        val tag = bb.getInt(); val n = bb.getInt()
        if (tag == 0) return
        repeat(n) {
            name(bb, b)
            val t = NC_TYPES[bb.getInt()]?.second ?: 1
            val cnt = bb.getInt()
            bb.position(bb.position() + ((cnt * t + 3) / 4) * 4)
        }
    }

}
