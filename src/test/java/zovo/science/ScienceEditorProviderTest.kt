/*
 * Covers ScienceEditorProvider against the stub Project and VirtualFile. kindOf maps extensions,
 * in any case, to netcdf or tensor, and gives null for other extensions or for null. accept takes
 * data files but refuses a directory with a data extension. In the tests' environment,
 * createEditor yields a ShellEditor with no token whose component holds the parsed .npy header as
 * text.
 */
package zovo.science

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import zovo.jcefshell.ShellEditor

class ScienceEditorProviderTest {
    private val provider = ScienceEditorProvider()

    @Test
    fun kindOfEachExtension() {
        for (ext in listOf("nc", "nc4", "cdf", "netcdf", "h5", "hdf5", "he5", "hdf", "NC4")) {
            assertEquals("netcdf", ScienceEditorProvider.kindOf(ext), ext)
        }
        assertEquals("tensor", ScienceEditorProvider.kindOf("npy"))
        assertEquals("tensor", ScienceEditorProvider.kindOf("NPZ"))
        assertNull(ScienceEditorProvider.kindOf("txt"))
        assertNull(ScienceEditorProvider.kindOf(null))
    }

    @Test
    fun acceptsDataFilesButNotDirectoriesOrOtherFiles(@TempDir dir: File) {
        val nc = dir.resolve("a.nc").apply { writeBytes(ByteArray(8)) }
        // A directory named like a data file, which accept must refuse even though its extension
        // matches.
        val ncDir = dir.resolve("b.nc").apply { mkdir() }
        val txt = dir.resolve("c.txt").apply { writeText("x") }
        assertTrue(provider.accept(Project(), VirtualFile(nc)))
        assertFalse(provider.accept(Project(), VirtualFile(ncDir)))
        assertFalse(provider.accept(Project(), VirtualFile(txt)))
    }

    @Test
    fun createEditorFallsBackToHeaderTextWithoutJcef(@TempDir dir: File) {
        val npy = dir.resolve("a.npy")
        npy.writeBytes(NpyFiles.v1("{'descr': '<f8', 'fortran_order': False, 'shape': (3,), }"))
        val editor = provider.createEditor(Project(), VirtualFile(npy)) as ShellEditor
        assertNull(editor.getToken())
        val text = texts(editor.getComponent())
        assertTrue(text.any { it.startsWith("NumPy .npy version 1\ndtype: <f8") }, text.toString())
        editor.dispose()
    }

    /**
     * Collects the text of every text component in the tree, depth first, so the header text is
     * found however the fallback nests it.
     */
    private fun texts(c: java.awt.Component): List<String> = when (c) {
        is javax.swing.text.JTextComponent -> listOf(c.text)
        is java.awt.Container -> c.components.flatMap { texts(it) }
        else -> emptyList()
    }
}
