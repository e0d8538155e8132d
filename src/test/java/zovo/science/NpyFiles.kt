package zovo.science

/** Builds tiny .npy version 1 files for the tests. */
object NpyFiles {
    fun v1(dict: String): ByteArray {
        val header = dict.toByteArray(Charsets.ISO_8859_1)
        return byteArrayOf(0x93.toByte()) + "NUMPY".toByteArray() + byteArrayOf(1, 0,
            (header.size and 0xff).toByte(), (header.size shr 8).toByte()) + header + ByteArray(24)
    }
}
