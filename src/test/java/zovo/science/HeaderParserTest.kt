/*
 * Checks HeaderParser.describe and isReadable on files written into a temporary folder: .npy files
 * from NpyFiles, NetCDF-3 headers built byte by byte, bare signatures and cut-off headers.
 * describe returns text even for errors. The tests expect isReadable to be false where that text
 * reports a failure or an unknown format, and true for the recognised signatures, even the
 * unsupported CDF-5.
 */
package zovo.science

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HeaderParserTest(@TempDir private val dir: File) {
    private fun file(bytes: ByteArray): File =
        Files.createTempFile(dir.toPath(), "hp", ".bin").toFile().apply { writeBytes(bytes) }

    /** time(UNLIMITED) and x(3), one global attribute, float t(time, x) with one attribute. */
    private fun netcdf3(version: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        // Writes a name as its length, its bytes, then zero bytes up to a multiple of four: time
        // needs none, x needs three, and units needs three.
        fun name(s: String) { out.writeInt(s.length); out.write(s.toByteArray()); repeat((4 - s.length % 4) % 4) { out.write(0) } }
        out.write("CDF".toByteArray()); out.write(version)
        out.writeInt(2)                                          // numrecs
        out.writeInt(10); out.writeInt(2)                        // dimensions
        // A dimension size of 0 marks the unlimited one. The expected text shows it as UNLIMITED
        // with the record count 2 written above.
        name("time"); out.writeInt(0)
        name("x"); out.writeInt(3)
        out.writeInt(12); out.writeInt(1)                        // global attributes
        name("title"); out.writeInt(2); out.writeInt(5); out.write("hello".toByteArray()); out.write(ByteArray(3))
        out.writeInt(11); out.writeInt(1)                        // variables
        name("t"); out.writeInt(2); out.writeInt(0); out.writeInt(1)
        out.writeInt(12); out.writeInt(1)
        name("units"); out.writeInt(3); out.writeInt(3); out.write(ByteArray(8))
        out.writeInt(5); out.writeInt(12)                        // float, vsize
        // The trailing begin offset is 4 bytes for version 1 and 8 bytes for version 2. describe
        // must follow the version to name the file classic or 64-bit offset.
        if (version == 1) out.writeInt(200) else out.writeLong(200)
        return bytes.toByteArray()
    }

    @Test
    fun describesNpyVersion1() {
        val f = file(NpyFiles.v1("{'descr': '<i4', 'fortran_order': True, 'shape': (2, 3), }"))
        assertEquals("NumPy .npy version 1\ndtype: <i4\nshape: (2, 3)\nfortran_order: True", HeaderParser.describe(f))
        assertTrue(HeaderParser.isReadable(f))
    }

    @Test
    fun describesNetcdf3ClassicAnd64BitOffset() {
        val body = "\nrecords: 2\n\nDimensions\n  time = UNLIMITED (2)\n  x = 3\n\nVariables\n  float t(time, x)"
        val classic = file(netcdf3(1))
        assertEquals("NetCDF-3 classic$body", HeaderParser.describe(classic))
        assertTrue(HeaderParser.isReadable(classic))
        assertEquals("NetCDF-3 64-bit offset$body", HeaderParser.describe(file(netcdf3(2))))
    }

    @Test
    fun identifiesSignaturesAndRejectsOthers() {
        val hdf5 = file(byteArrayOf(0x89.toByte(), 'H'.code.toByte(), 'D'.code.toByte(), 'F'.code.toByte(), 13, 10, 26, 10))
        assertTrue(HeaderParser.describe(hdf5).startsWith("HDF5 / NetCDF-4 file."))
        assertTrue(HeaderParser.isReadable(hdf5))
        // Four signature bytes padded to eight. A bare PK is rejected below.
        val zip = file("PK\u0003\u0004\u0000\u0000\u0000\u0000".toByteArray())
        assertTrue(HeaderParser.describe(zip).startsWith("NPZ archive (zip)."))
        assertTrue(HeaderParser.isReadable(zip))
        val cdf5 = file("CDF\u0005\u0000\u0000\u0000\u0000".toByteArray())
        assertEquals("NetCDF-3 CDF-5 (64-bit data). Not supported yet.", HeaderParser.describe(cdf5))
        assertTrue(HeaderParser.isReadable(cdf5))
        val cdf9 = file("CDF\u0009\u0000\u0000\u0000\u0000".toByteArray())
        assertEquals("Could not read the header: unknown NetCDF version 9", HeaderParser.describe(cdf9))
        assertFalse(HeaderParser.isReadable(cdf9))
        val unknown = file("hello world".toByteArray())
        assertTrue(HeaderParser.describe(unknown).startsWith("Unknown format"))
        assertFalse(HeaderParser.isReadable(unknown))
        assertFalse(HeaderParser.isReadable(file("PK".toByteArray())))
    }

    @Test
    fun truncatedHeadersAreReportedNotThrown() {
        val npy = NpyFiles.v1("{'descr': '<f8', 'fortran_order': False, 'shape': (3,), }")
        // The .npy preamble is 10 bytes, so 20 bytes keep only 10 bytes of the declared header.
        // This gives the too-long message instead of an exception.
        val cut = file(npy.copyOf(20))
        assertEquals("Could not read the header: header longer than the file", HeaderParser.describe(cut))
        assertFalse(HeaderParser.isReadable(cut))
        // 30 bytes end 2 bytes into the x dimension: 4 for the magic, 4 for the record count, 8
        // for the list tag and count, 8 for the name time and 4 for its size.
        assertTrue(HeaderParser.describe(file(netcdf3(1).copyOf(30))).startsWith("Could not read the header"))
    }
}
